/* Stand-in of the host platform's IListView, written from what this project calls. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    void refresh();
}
