/* Stand-in of the host platform's BeforeF7SelectListener, written from what this project calls. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
