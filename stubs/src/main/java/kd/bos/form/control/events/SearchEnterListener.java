/* Stand-in of the host platform's SearchEnterListener, written from what this project calls. */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}
