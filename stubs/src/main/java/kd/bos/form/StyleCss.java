/* Stand-in of the host platform's StyleCss, written from what this project calls: the stand-in draws no window. */
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
