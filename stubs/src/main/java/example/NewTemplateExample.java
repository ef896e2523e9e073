/*
 * Example for the stand-in host: stores one template group, opens fgptas_attachtemplate as a new
 * template in the stand-in host and prints the tree and grid the form shows.
 */
package example;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NewTemplateExample {

    public static void main(String[] args) {
        DynamicObject group = new DynamicObject(EntityMetadataCache.getDataEntityType("fgptas_attachtemplategroup"));
        group.set("number", "invoice");
        group.set("name", "发票附件");
        SaveServiceHelper.save(new DynamicObject[] {group});

        FormView view = FormView.openNew("fgptas_attachtemplate", Collections.singletonMap("group", group.getPkValue()));
        TreeView tree = view.getControl("treeviewap");
        System.out.println("Tree (focused: " + tree.getTreeState().getFocusNode().get("id") + "):");
        tree.getRoots().forEach(root -> root.getChildren().forEach(node -> print(node, "  ")));
        System.out.println("Grid:");
        view.getModel().getEntryEntity("entryentity").forEach(row -> System.out.println("  " + row.getString("auditelementno")
                + " | " + row.getString("auditelementname") + " | " + row.getString("auditelementgroupno")));
        System.out.println("  (" + view.getModel().getEntryRowCount("entryentity") + " rows)");
    }

    private static void print(TreeNode node, String indent) {
        System.out.println(indent + node.getId() + " - " + node.getText());
        node.getChildren().forEach(child -> print(child, indent + "  "));
    }
}
