/* Stand-in of the host platform's TreeNodeClickListener, written from what this project calls. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent event);
}
