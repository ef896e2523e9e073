/* Stand-in of the host platform's Control, written from what this project calls: a control of an open form, by key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private final String key;

    private final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }
}
