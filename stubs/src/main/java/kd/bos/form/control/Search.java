/* Stand-in of the host platform's Search, written from what this project calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search(String key, IFormView view) {
        super(key, view);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return listeners;
    }
}
