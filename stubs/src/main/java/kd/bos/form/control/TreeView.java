/* Stand-in of the host platform's TreeView, written from what this project calls: its nodes, focus and click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    private TreeNode focus;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    /** Adds the node under the node its parentid names, else as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
        if (parent == null) {
            roots.add(node);
        } else {
            parent.getChildren().add(node);
        }
    }

    public void deleteNode(String id) {
        remove(roots, id);
        if (focus != null && id.equals(focus.getId())) {
            focus = null;
        }
    }

    private static void remove(List<TreeNode> nodes, String id) {
        nodes.removeIf(node -> id.equals(node.getId()));
        nodes.forEach(node -> remove(node.getChildren(), id));
    }

    public void deleteAllNodes() {
        roots.clear();
        focus = null;
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public void expand(String id) {
        // the stand-in draws no tree
    }

    public void setRootVisible(boolean rootVisible) {
        // the stand-in draws no tree
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode find(String id) {
        return find(roots, id);
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (TreeNode node : nodes) {
            TreeNode found = id.equals(node.getId()) ? node : find(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    public class TreeState {

        /** The focused node as {id, text, parentid}, or null. */
        public Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            Map<String, Object> node = new HashMap<>();
            node.put("id", focus.getId());
            node.put("text", focus.getText());
            node.put("parentid", focus.getParentid());
            return node;
        }

        public List<Object> getSelectedNodeId() {
            return focus == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(focus.getId()));
        }
    }
}
