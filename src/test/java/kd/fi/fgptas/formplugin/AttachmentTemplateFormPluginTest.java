/*
 * Tests the attachment template form. The checks cover its tree of audit element groups (root with
 * header and entry, and the seal group sealentry under entry) and the element grid that holds only
 * the focused group's rows. They also cover group add, edit, delete and search, save and close,
 * the seal page options, field type outputs, the OCR system settings, copy and import. setUp
 * stores the template group invoice. newTemplate opens a new template in it, and storedTemplate
 * saves one with four linked groups and two rows. The template group decides much of what the form
 * shows: nocheck hides the tree and the recognition settings, and ocrSystem("CVP") swaps the seal
 * and OCR fields for the CVP ones.
 */
package kd.fi.fgptas.formplugin;

import static kd.fi.fgptas.formplugin.HostFixture.store;
import static kd.fi.fgptas.formplugin.HostFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.common.enums.SealPageOption;

/** The attachment template form: its tree of groups, their rows, the seal and OCR settings, copy and import. */
class AttachmentTemplateFormPluginTest {

    private static final String TEMPLATE = "fgptas_attachtemplate";

    private static final String GROUP = "fgptas_auditelement_group";

    private DynamicObject invoice;

    /**
     * header and g1 are set only once storedTemplate has run, so tests can compare primary keys
     * with the stored groups.
     */
    private DynamicObject header;

    private DynamicObject g1;

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        // Tests reassign invoice to another template group, e.g. nocheck, before calling
        // newTemplate, because newTemplate always opens in invoice.
        invoice = store("fgptas_attachtemplategroup", "number", "invoice", "name", "发票");
    }

    private FormView newTemplate() {
        // A new template gets group and number as initial values.
        return FormView.openNew(TEMPLATE, values("group", invoice.getPkValue(), "number", "T1"));
    }

    /** A stored template linking header, sealentry, g1 and g2, with one header row and one g1 row. */
    private Object storedTemplate() {
        header = group("header", "数据头分组");
        g1 = group("g1", "Group one");
        DynamicObject template = new DynamicObject(EntityMetadataCache.getDataEntityType(TEMPLATE));
        template.set("number", "T1");
        template.set("group", invoice);
        // sealentry and g2 are linked but get no rows, so in edit mode the entry node shows only
        // g1.
        for (DynamicObject group : Arrays.asList(header, group("sealentry", "印章分录"), g1, group("g2", "Unused"))) {
            template.getDynamicObjectCollection("auditelementgroup").addNew().set("fbasedataid", group);
        }
        row(template, "amount", header);
        row(template, "date", g1);
        SaveServiceHelper.save(new DynamicObject[] {template});
        return template.getPkValue();
    }

    private static DynamicObject group(String number, String name) {
        return store(GROUP, "number", number, "name", name);
    }

    private static void row(DynamicObject template, String number, DynamicObject group) {
        DynamicObject row = template.getDynamicObjectCollection("entryentity").addNew();
        row.set("auditelementno", number);
        row.set("auditelementname", number + " name");
        // A row refers to its group by number, id and name, and the tests check each of these.
        row.set("auditelementgroupno", group.getString("number"));
        row.set("auditelementgroupid", group.getPkValue());
        row.set("auditelementgroupname", group.get("name"));
        // Field type "1" is TEXT in AuditElementFieldType.
        row.set("fieldtype", "1");
    }

    private static FormView edit(Object pk) {
        return FormView.open(TEMPLATE, pk, OperationStatus.EDIT);
    }

    /** The user adds a group through the group form, which stored it. */
    private static Object addGroup(FormView view, String number) {
        // The entry node is focused first, because add on any other node only gives a tip.
        view.clickTreeNode("treeviewap", "entry");
        view.click("tree_add");
        DynamicObject group = group(number, number + " name");
        // The group is stored first and its id, number and name come back as the close value of
        // the form that tree_add opened.
        view.closeShownForm(values("id", group.getPkValue(), "number", number, "name", group.get("name")));
        return group.getPkValue();
    }

    private static List<String> grid(FormView view) {
        // Element numbers of the rows the model now holds, which are only those of the focused
        // group.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("auditelementno")).collect(Collectors.toList());
    }

    private static TreeView tree(FormView view) {
        return view.getControl("treeviewap");
    }

    private static List<String> children(FormView view, String nodeId) {
        return tree(view).find(nodeId).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static String focus(FormView view) {
        Map<String, Object> node = tree(view).getTreeState().getFocusNode();
        // Id of the focused tree node, or null when there is none.
        return node == null ? null : (String) node.get("id");
    }

    private static String lastNotification(FormView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    private static boolean stored(Object groupId) {
        return BusinessDataServiceHelper.loadSingle(groupId, GROUP) != null;
    }

    private static List<String> storedRows(Object templateId) {
        // Rows as number@groupnumber, sorted so the stored order does not matter.
        return BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("auditelementno") + "@" + r.getString("auditelementgroupno")).sorted().collect(Collectors.toList());
    }

    @Test
    void newTemplateSavesDefaultGroupsAndShowsTheSealRowsLocked() {
        FormView view = newTemplate();
        List<Object> linked = view.getModel().getDataEntity().getDynamicObjectCollection("auditelementgroup").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // Two groups are linked, and stored, as soon as the form opens, before any save.
        assertEquals(2, linked.size());
        assertTrue(linked.stream().allMatch(AttachmentTemplateFormPluginTest::stored));
        assertEquals(Arrays.asList("header", "entry"), children(view, "root"));
        assertEquals(Arrays.asList("sealentry"), children(view, "entry"));
        // The grid starts on header, which has no rows yet.
        assertTrue(grid(view).isEmpty());
        view.clickTreeNode("treeviewap", "sealentry");
        // sealentry comes with two preset rows, seal and other, and its grid cannot be edited.
        assertEquals(Arrays.asList("seal", "other"), grid(view));
        assertFalse(view.isEnabled("entryentity"));
    }

    @Test
    void noCheckGroupAndCvpChangeWhatTheFormShows() {
        invoice = store("fgptas_attachtemplategroup", "number", "nocheck", "name", "免核查");
        FormView noCheck = newTemplate();
        // A nocheck template group hides the OCR system, page options and seal settings, and shows
        // no tree.
        assertFalse(noCheck.isVisible("ocrsys") || noCheck.isVisible("pageoptions") || noCheck.isVisible("fs_seal"));
        assertTrue(tree(noCheck).getRoots().isEmpty());
        HostFixture.ocrSystem("CVP");
        invoice = store("fgptas_attachtemplategroup", "number", "invoice2", "name", "发票");
        FormView cvp = newTemplate();
        // Under CVP the CVP field set and the PDF page scope show, and the seal and OCR settings
        // stay hidden.
        assertTrue(cvp.isVisible("fs_cvp") && cvp.isVisible("pdfpagescope"));
        assertFalse(cvp.isVisible("fs_seal") || cvp.isVisible("ocrsys") || cvp.isVisible("transplugin"));
    }

    @Test
    void storedTemplateShowsUsedGroupsAndTheHeaderRows() {
        FormView view = edit(storedTemplate());
        // The number is locked on a stored template, whereas a copy leaves it editable.
        assertFalse(view.isEnabled("number"));
        // Only groups that have rows appear under entry; g2 and sealentry are linked without rows.
        assertEquals(Arrays.asList("g1"), children(view, "entry"));
        assertEquals(Arrays.asList("amount"), grid(view));
    }

    @Test
    void clickingNodesSwitchesTheGridAndKeepsEdits() {
        FormView view = edit(storedTemplate());
        view.clickTreeNode("treeviewap", "g1");
        assertEquals(Arrays.asList("date"), grid(view));
        view.getModel().setValue("auditelementdesc", "due date", 0);
        view.clickTreeNode("treeviewap", "header");
        view.clickTreeNode("treeviewap", "g1");
        // An edit survives switching to another group and back, so switching must not drop the
        // other groups' row edits.
        assertEquals("due date", view.getModel().getValue("auditelementdesc", 0));
    }

    @Test
    void addGroupLinksTheReturnedGroup() {
        FormView view = newTemplate();
        view.clickTreeNode("treeviewap", "entry");
        view.click("tree_add");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(GROUP, shown.getFormId());
        // The group form receives every node id, including root and entry, and every node name.
        assertTrue(((Set<?>) shown.getCustomParam("nodeIdSet")).containsAll(Arrays.asList("header", "sealentry", "entry", "root")));
        assertTrue(((Set<?>) shown.getCustomParam("nodeNameSet")).contains("印章分录"));
        Object id = addGroup(view, "g3");
        // The returned group is appended under entry, gets the focus with an empty grid, and is
        // linked in auditelementgroup.
        assertEquals(Arrays.asList("sealentry", "g3"), children(view, "entry"));
        assertEquals("g3", focus(view));
        assertTrue(grid(view).isEmpty());
        assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("auditelementgroup").stream()
                .anyMatch(r -> id.equals(r.getDynamicObject("fbasedataid").getPkValue())));
    }

    @Test
    void addGroupOffTheDataEntryNodeGivesATip() {
        FormView view = newTemplate();
        view.click("tree_add");
        // header has the focus by default, so add refuses; a nocheck template has no tree, so add
        // asks for a parent.
        assertEquals("tip: 请选择数据分录分组添加子节点。", lastNotification(view));
        invoice = store("fgptas_attachtemplategroup", "number", "nocheck", "name", "免核查");
        FormView noTree = newTemplate();
        noTree.click("tree_add");
        assertEquals("tip: 请先选择父节点。", lastNotification(noTree));
        // No group form opens in either case.
        assertTrue(view.getShownForms().isEmpty() && noTree.getShownForms().isEmpty());
    }

    @Test
    void editGroupRenamesNodeAndRowsAndSavesTheTemplate() {
        Object pk = storedTemplate();
        FormView view = edit(pk);
        view.clickTreeNode("treeviewap", "g1");
        view.click("tree_edit");
        // Edit opens the group form on the focused group's record.
        assertEquals(g1.getPkValue(), ((BaseShowParameter) view.getShownForms().get(0)).getPkId());
        g1.set("number", "g9");
        g1.set("name", "Group nine");
        SaveServiceHelper.save(new DynamicObject[] {g1});
        // The close value carries oldNumber, so the node and the rows filed under g1 can be found
        // and renamed.
        view.closeShownForm(values("id", g1.getPkValue(), "oldNumber", "g1", "number", "g9", "name", g1.get("name")));
        assertNull(tree(view).find("g1"));
        assertEquals("Group nine", tree(view).find("g9").getText());
        assertEquals("Group nine", view.getModel().getEntryEntity("entryentity").get(0).getString("auditelementgroupname"));
        // The rename is already stored in the template without a save operation, with date now
        // under g9.
        assertEquals(Arrays.asList("amount@header", "date@g9"), storedRows(pk));
    }

    @Test
    void defaultGroupsCannotBeEdited() {
        FormView view = newTemplate();
        // header, entry and sealentry are all default groups, and each refuses edit with a tip
        // before any form opens.
        for (String node : Arrays.asList("header", "entry", "sealentry")) {
            view.clickTreeNode("treeviewap", node);
            view.click("tree_edit");
            assertEquals("tip: 默认分组不允许编辑。", lastNotification(view));
        }
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void deleteGroupUnlinksItAfterConfirm() {
        FormView view = newTemplate();
        Object id = addGroup(view, "g3");
        view.click("tree_del");
        // After the Yes answer the node is gone, the focus returns to header and the link is
        // dropped; the group record itself stays until save.
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(tree(view).find("g3"));
        assertEquals("header", focus(view));
        assertFalse(view.getModel().getDataEntity().getDynamicObjectCollection("auditelementgroup").stream()
                .anyMatch(r -> id.equals(r.getDynamicObject("fbasedataid").getPkValue())));
    }

    @Test
    void deleteGroupIsRefusedForDefaultNodesAndGroupsWithRows() {
        FormView view = newTemplate();
        for (String node : Arrays.asList("header", "entry")) {
            view.clickTreeNode("treeviewap", node);
            view.click("tree_del");
            assertEquals("tip: 默认分组不允许删除。", lastNotification(view));
        }
        // sealentry is refused not as a default group but because its preset rows exist.
        view.clickTreeNode("treeviewap", "sealentry");
        view.click("tree_del");
        assertEquals("tip: 该分组下存在审核要素，不能删除。", lastNotification(view));
        // Both refusals come before any confirm.
        assertNull(view.getMessageBox());
    }

    @Test
    void searchIsCaseInsensitiveAndCyclesTheMatches() {
        FormView view = edit(storedTemplate());
        List<String> visited = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // E matches header and entry by node id and g1 by its name Group one; the fourth
            // search wraps back to the first match.
            view.search("searchap", "E");
            visited.add(focus(view));
        }
        assertEquals(3, visited.subList(0, 3).stream().distinct().count());
        assertTrue(visited.containsAll(Arrays.asList("header", "entry", "g1")));
        assertEquals(visited.get(0), visited.get(3));
        // Upper-case GROUP ONE still finds g1, so matching ignores case.
        view.search("searchap", "GROUP ONE");
        assertEquals("g1", focus(view));
    }

    @Test
    void newEntryTagsTheFocusedGroupAndDeletionSurvivesASwitch() {
        FormView view = edit(storedTemplate());
        view.invokeOperation("newentry");
        // newentry adds row 1 tagged with the focused header group's number, id and name.
        assertEquals("header", view.getModel().getValue("auditelementgroupno", 1));
        assertEquals(header.getPkValue(), view.getModel().getValue("auditelementgroupid", 1));
        assertEquals("数据头分组", view.getModel().getEntryEntity("entryentity").get(1).getString("auditelementgroupname"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        view.invokeOperation("deleteentry");
        view.clickTreeNode("treeviewap", "g1");
        view.clickTreeNode("treeviewap", "header");
        // After row 0 is deleted and the grid switches away and back, header shows no rows,
        // neither amount nor the blank new row.
        assertTrue(grid(view).isEmpty());
    }

    @Test
    void saveStoresEveryGroupsRowsAndDeletesUnlinkedGroups() {
        FormView view = newTemplate();
        Object g3 = addGroup(view, "g3");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Save stores the preset seal rows; g3 has no rows, so none are stored for it.
        assertEquals(Arrays.asList("other@sealentry", "seal@sealentry"), storedRows(pk));
        view.clickTreeNode("treeviewap", "g3");
        view.click("tree_del");
        view.answerConfirm(MessageBoxResult.Yes);
        // Unlinking alone keeps the group record, and the next save deletes it.
        assertTrue(stored(g3));
        view.invokeOperation("save");
        assertFalse(stored(g3));
        assertEquals(Arrays.asList("other@sealentry", "seal@sealentry"), storedRows(pk));
    }

    @Test
    void closeWithoutSavingDeletesGroupsCreatedSinceTheLastSave() {
        FormView fresh = newTemplate();
        List<Object> defaults = fresh.getModel().getDataEntity().getDynamicObjectCollection("auditelementgroup").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        fresh.close();
        // Closing a template that was never saved deletes the default groups it created.
        assertFalse(defaults.stream().anyMatch(AttachmentTemplateFormPluginTest::stored));
        FormView view = edit(storedTemplate());
        Object g3 = addGroup(view, "g3");
        view.close();
        // Closing a stored template deletes only g3, which was added since its last save; its
        // saved groups remain.
        assertFalse(stored(g3));
        assertTrue(stored(g1.getPkValue()) && stored(header.getPkValue()));
        invoice = store("fgptas_attachtemplategroup", "number", "nocheck", "name", "免核查");
        edit(storedTemplate()).close();
        // A stored template in a nocheck group keeps its groups on close as well.
        assertTrue(stored(g1.getPkValue()) && stored(header.getPkValue()));
    }

    @Test
    void sealOptionsSetPageFieldsForEachOption() {
        FormView view = newTemplate();
        // prepage 3 and lastpage 2 show which option resets which field.
        view.getModel().setValue("prepage", 3);
        view.getModel().setValue("lastpage", 2);
        view.getModel().setValue("issealocr", true);
        assertTrue(view.isVisible("pageoptions"));
        assertFalse(view.isVisible("prepage") || view.isVisible("lastpage"));
        // Turning seal OCR on shows page options, hides both page fields and resets prepage to 0.
        assertEquals(0, view.getModel().getValue("prepage"));
        view.getModel().setValue("prepage", 3);
        view.getModel().setValue("lastpage", 2);
        view.getModel().setValue("pageoptions", SealPageOption.FIRST.getCode());
        // FIRST keeps prepage at 3, zeroes lastpage and shows only prepage.
        assertEquals(Arrays.asList(3, 0), Arrays.asList(view.getModel().getValue("prepage"), view.getModel().getValue("lastpage")));
        assertTrue(view.isVisible("prepage") && !view.isVisible("lastpage"));
        view.getModel().setValue("lastpage", 2);
        view.getModel().setValue("pageoptions", SealPageOption.LAST.getCode());
        // LAST is the mirror case: prepage becomes 0 and lastpage 2 is kept.
        assertEquals(Arrays.asList(0, 2), Arrays.asList(view.getModel().getValue("prepage"), view.getModel().getValue("lastpage")));
        assertTrue(!view.isVisible("prepage") && view.isVisible("lastpage"));
        view.getModel().setValue("pageoptions", SealPageOption.FIRST_AND_LAST.getCode());
        assertTrue(view.isVisible("prepage") && view.isVisible("lastpage"));
        view.getModel().setValue("pageoptions", SealPageOption.ALL.getCode());
        // ALL hides both fields and zeroes lastpage; turning seal OCR off then clears and hides
        // the option.
        assertEquals(0, view.getModel().getValue("lastpage"));
        assertFalse(view.isVisible("prepage") || view.isVisible("lastpage"));
        view.getModel().setValue("issealocr", false);
        assertNull(view.getModel().getValue("pageoptions"));
        assertFalse(view.isVisible("pageoptions"));
    }

    @Test
    void fieldTypeSetsAndLocksTheOutputText() {
        FormView view = edit(storedTemplate());
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        List<String> outputs = new ArrayList<>();
        for (String type : Arrays.asList("2", "3", "4", "5")) {
            view.getModel().setValue("fieldtype", type, 0);
            outputs.add((String) view.getModel().getValue("output", 0));
            assertFalse(view.isEnabled("output", 0));
        }
        // Each of the types 2 to 5 fills output with its fixed hint and locks it.
        assertEquals(Arrays.asList("如果存在货币符号需要去掉货币符号， 只提取金额数字", "短日期，yyyy-MM-dd",
                "长日期，yyyy-MM-dd HH:mm:ss", "时间，HH:mm:ss"), outputs);
        view.getModel().setValue("fieldtype", "1", 0);
        assertTrue(view.isEnabled("output", 0));
        // Type 1 unlocks output and clears it.
        assertNull(view.getModel().getValue("output", 0));
    }

    @Test
    void ocrSystemFillsTheKeywordTemplateForThisTemplate() {
        DynamicObject ocr = HostFixture.store("fgptas_ocrsys_config", "number", "OCR1");
        // Each row maps a template number to a keyword template; only the row for T1, this
        // template's number, applies.
        for (String[] entry : new String[][] {{"T0", "other"}, {"T1", "tp1"}}) {
            DynamicObject row = ocr.getDynamicObjectCollection("entryentity").addNew();
            row.set("attachtemplateno", entry[0]);
            row.set("transplugin", entry[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {ocr});
        DynamicObject other = HostFixture.store("fgptas_ocrsys_config", "number", "OCR2");
        FormView view = edit(storedTemplate());
        view.getModel().setValue("ocrsys", ocr.getPkValue());
        assertEquals("tp1", view.getModel().getValue("transplugin"));
        view.getModel().setValue("ocrsys", other.getPkValue());
        // An OCR system with no row for T1 sets transplugin to the empty string, not null.
        assertEquals("", view.getModel().getValue("transplugin"));
    }

    @Test
    void ocrSystemLookupsLeaveOutCvp() {
        HostFixture.store("fgptas_ocrsys_config", "number", "CVP");
        HostFixture.store("fgptas_ocrsys_config", "number", "OCR1");
        FormView view = newTemplate();
        for (String field : Arrays.asList("ocrsys", "sealocrsys")) {
            ListShowParameter lookup = view.openF7(field);
            // Runs each lookup's own filters against the store; the record numbered CVP must be
            // filtered out for both ocrsys and sealocrsys.
            List<String> numbers = QueryServiceHelper.query(lookup.getBillFormId(), "number",
                    lookup.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null).stream()
                    .map(r -> r.getString("number")).collect(Collectors.toList());
            assertEquals(Arrays.asList("OCR1"), numbers);
        }
    }

    @Test
    void copySavesTheGroupsAgainUnderNewIds() {
        Object source = storedTemplate();
        FormView view = FormView.openCopy(TEMPLATE, source);
        assertTrue(view.isEnabled("number"));
        DynamicObject copy = view.getModel().getDataEntity();
        List<DynamicObject> groups = copy.getDynamicObjectCollection("auditelementgroup").stream()
                .map(r -> r.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        assertEquals(4, groups.size());
        // Copying stores each linked group again, so the copy links four stored groups, none of
        // them with the source's ids.
        assertFalse(groups.stream().anyMatch(g -> g.getPkValue().equals(header.getPkValue()) || g.getPkValue().equals(g1.getPkValue())));
        assertTrue(groups.stream().allMatch(g -> stored(g.getPkValue())));
        // Unlike in edit mode, the copy shows every linked group under entry, even those without
        // rows.
        assertEquals(Arrays.asList("sealentry", "g1", "g2"), children(view, "entry"));
        view.clickTreeNode("treeviewap", "g1");
        // A row's group id points to the new group, and the g1 node's long number holds that same
        // id.
        assertEquals(tree(view).find("g1").getLongNumber(), view.getModel().getValue("auditelementgroupid", 0).toString());
        assertNotEquals(g1.getPkValue(), view.getModel().getValue("auditelementgroupid", 0));
    }

    @Test
    void importRefusesBadGroupRowsAndLinksNewGroups() {
        String ok = "{'number':'IMP1','group':{'number':'invoice'},'entryentity':[{'auditelementno':'a1','auditelementname':{'zh_CN':'金额'},"
                + "'auditelementgroupno':'g5','auditelementgroupname':{'zh_CN':'组五'}}]}";
        // B1 lacks a group number, the bad() rows carry an invalid number, a missing name and a
        // stray seal element, B4 gives g7 two names and B5 gives N1 two numbers.
        String rows = "[" + ok + ",{'number':'B1','group':{'number':'invoice'},'entryentity':[{'auditelementno':'a'}]},"
                + bad("bad-no", "x", "'a'") + "," + bad("g6", null, "'a'") + ","
                + "{'number':'B4','group':{'number':'invoice'},'entryentity':[" + entry("g7", "N1", "'a'") + "," + entry("g7", "N2", "'b'") + "]},"
                + "{'number':'B5','group':{'number':'invoice'},'entryentity':[" + entry("g8", "N1", "'a'") + "," + entry("g9", "N1", "'b'") + "]},"
                + bad("sealentry", "印章分录", "'x'") + "]";
        List<String> messages = FormView.importData(TEMPLATE, JSONArray.parseArray(rows));
        // Only IMP1 is valid. Each other row fails one check and gives one message, in row order.
        assertEquals(Arrays.asList("审核要素分组编号为空。", "审核要素分组编号不符合规范，请采用英文字母、数字和下划线命名。", "审核要素分组名称为空。",
                "审核要素分组编号\"g7\"已存在，对应名称不一致。", "审核要素分组名称\"N1\"已存在，对应编号不一致。",
                "印章分录包含非预置的冗余审核要素\"x\"，系统无法识别。请删除冗余要素后重新导入。"), messages);
        DynamicObject imported = BusinessDataServiceHelper.loadSingle(TEMPLATE, "id", new QFilter[] {new QFilter("number", "=", "IMP1")});
        List<String> linked = imported.getDynamicObjectCollection("auditelementgroup").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
        // The imported template links the newly stored g5 and the default groups header and
        // sealentry.
        assertEquals(Arrays.asList("g5", "header", "sealentry"), linked);
        DynamicObject g5 = BusinessDataServiceHelper.loadSingle(GROUP, "id", new QFilter[] {new QFilter("number", "=", "g5")});
        assertEquals("组五", g5.getString("name"));
        // The imported row's group id points to the newly stored g5.
        assertEquals(g5.getPkValue(), imported.getDynamicObjectCollection("entryentity").get(0).get("auditelementgroupid"));
    }

    private static String entry(String groupNo, String name, String elementNo) {
        // elementNo arrives already quoted, and a null name leaves out auditelementgroupname.
        return "{'auditelementno':" + elementNo + ",'auditelementname':{'zh_CN':'n'},'auditelementgroupno':'" + groupNo + "'"
                + (name == null ? "" : ",'auditelementgroupname':{'zh_CN':'" + name + "'}") + "}";
    }

    private static String bad(String groupNo, String name, String elementNo) {
        // Wraps one entry in a template numbered B plus the group number, e.g. Bg6.
        return "{'number':'B" + groupNo + "','group':{'number':'invoice'},'entryentity':[" + entry(groupNo, name, elementNo) + "]}";
    }
}
