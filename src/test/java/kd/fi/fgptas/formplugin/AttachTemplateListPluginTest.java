/*
 * Tests the attachment template list against data in the HostFixture store. The checks cover the
 * element-names column, the CVP controls, the CVP sync operation, the CVP test flow, the
 * test-record list, delete with its confirm and result reporting, and the filling of empty group
 * names when the list opens. Each test resets the store, and most arrange data with store,
 * template and serving before opening the list. ocrSystem("CVP") selects the CVP service; the
 * tests expect the CVP controls and operations to appear or act only after that call.
 */
package kd.fi.fgptas.formplugin;

import static kd.fi.fgptas.formplugin.HostFixture.ocrSystem;
import static kd.fi.fgptas.formplugin.HostFixture.store;
import static kd.fi.fgptas.formplugin.HostFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The attachment template list: element names column, CVP sync and test, test records, delete, group names. */
class AttachTemplateListPluginTest {

    private static final String LIST = "fgptas_attachtemplate";

    @BeforeEach
    void setUp() {
        HostFixture.reset();
    }

    /** A template whose rows carry the given element names (a String or a language map each). */
    private static DynamicObject template(String number, Object... names) {
        DynamicObject template = new DynamicObject(EntityMetadataCache.getDataEntityType(LIST));
        template.set("number", number);
        // Rows follow the argument order, and the column keeps that order, e.g. 发票 then 合同 shows
        // as 发票,合同.
        for (Object name : names) {
            template.getDynamicObjectCollection("entryentity").addNew().set("auditelementname", name);
        }
        SaveServiceHelper.save(new DynamicObject[] {template});
        return template;
    }

    /** An enabled template serving the given bill types. */
    private static DynamicObject serving(DynamicObject... billTypes) {
        // Every serving template is numbered T1, which syncsTheServedBillTypes expects to find in
        // the templates field.
        DynamicObject template = store(LIST, "number", "T1", "enable", "1");
        for (DynamicObject billType : billTypes) {
            template.getDynamicObjectCollection("billtype").addNew().set("fbasedataid", billType);
        }
        SaveServiceHelper.save(new DynamicObject[] {template});
        return template;
    }

    private static DynamicObject billType(String number, String name) {
        // The bill type's id equals its number, so picking row id ap_bill in the CVP test lookup
        // selects the bill type numbered ap_bill.
        return store("bos_entityobject", "id", number, "number", number, "name", name);
    }

    private static String shown(FormView view, DynamicObject template) {
        // Finds the list row by primary key and returns its auditelementshow text, or null when
        // the template is not listed.
        for (DynamicObject row : ((BillList) view.getControl("billlistap")).getRows()) {
            if (row.getPkValue().equals(template.getPkValue())) {
                return row.getString("auditelementshow");
            }
        }
        return null;
    }

    private static String last(FormView view) {
        List<String> notifications = view.getNotifications();
        // Notifications are compared as text prefixed with their kind, such as "tip: " or "error:
        // "; the result is null when none was shown.
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    private static FormShowParameter lastForm(FormView view) {
        List<FormShowParameter> forms = view.getShownForms();
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    private static void chooseBillType(FormView view, String number) {
        // cvp_test opens a bos_entityobject lookup, which is then closed with the given bill type
        // as the one selected row.
        view.invokeOperation("cvp_test");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(number));
        view.closeShownForm(rows);
    }

    private static void delete(FormView view, Object... pks) {
        ((BillList) view.getControl("billlistap")).select(pks);
        // Delete runs as donothing_delete and acts only once its confirm is answered Yes.
        view.invokeOperation("donothing_delete");
        view.answerConfirm(MessageBoxResult.Yes);
    }

    @Test
    void showsTheSavedElementNames() {
        DynamicObject template = template("T1", "发票", "合同");
        assertEquals("发票,合同", shown(FormView.openList(LIST), template));
    }

    @Test
    void prefersTheCurrentLanguageAndCutsAt47() {
        // Going by the expected 发票, zh_CN is the current language here. The second row has only
        // en_US and shows Contract.
        DynamicObject both = template("T1", values("en_US", "Invoice", "zh_CN", "发票"), values("en_US", "Contract"));
        // 47 characters is the cut-off: a 47-character text shows unchanged, and a 48-character
        // one shows its first 47 characters followed by "...".
        String text47 = String.join("", Collections.nCopies(47, "a"));
        DynamicObject exact = template("T2", text47);
        DynamicObject longer = template("T3", text47 + "b");
        FormView view = FormView.openList(LIST);
        assertEquals("发票,Contract", shown(view, both));
        assertEquals(text47, shown(view, exact));
        assertEquals(text47 + "...", shown(view, longer));
    }

    @Test
    void showsTheCvpControlsOnlyForCvp() {
        FormView plain = FormView.openList(LIST);
        // Without CVP the sync button, the tip, the test button and the isneedsync column are all
        // hidden.
        assertFalse(plain.isVisible("sync_cvp") || plain.isVisible("listtips") || plain.isVisible("cvp_test"));
        assertFalse(plain.isVisible("isneedsync"));
        ocrSystem("CVP");
        FormView cvp = FormView.openList(LIST);
        assertTrue(cvp.isVisible("sync_cvp") && cvp.isVisible("listtips") && cvp.isVisible("cvp_test"));
        assertTrue(cvp.isVisible("isneedsync"));
    }

    @Test
    void syncsTheServedBillTypes() {
        ocrSystem("CVP");
        // The extraction way is read from this init record; sync refuses to run without it.
        store("fgptas_audit_init", "cvp_extract_way", "ocr");
        serving(billType("ap_bill", "应付单"));
        FormView view = FormView.openList(LIST);
        view.invokeOperation("synccvp");
        // Sync asks for confirmation first and acts on the Yes answer.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 同步成功。", last(view));
        DynamicObject clsInfo = BusinessDataServiceHelper.loadSingle("cvp_cls_info", "id",
                new QFilter[] {new QFilter("number", "=", "IDI_ap_bill")});
        // The name comes from the bill type, the status is C, templates is the serving template T1
        // and extractway comes from the init record.
        assertEquals(Arrays.asList("应付单", "C", "T1", "ocr"), Arrays.asList(clsInfo.getString("name"),
                clsInfo.getString("status"), clsInfo.getString("templates"), clsInfo.getString("extractway")));
    }

    @Test
    void syncRefusesWithoutCvpOrExtractWayAndListsFailedSaves() {
        // Three served bill types, two of them with an empty name; going by the result, those two
        // saves fail and ap_bill succeeds.
        serving(billType("ap_bill", "应付单"), billType("ar_bill", ""), billType("gl_voucher", ""));
        FormView view = FormView.openList(LIST);
        view.invokeOperation("synccvp");
        // Without CVP the operation only gives a tip and asks nothing.
        assertTrue(last(view).startsWith("tip: "));
        assertNull(view.getMessageBox());

        ocrSystem("CVP");
        view.invokeOperation("synccvp");
        // With CVP but no fgptas_audit_init record, the result is an error.
        assertTrue(last(view).startsWith("error: "));
        DynamicObject init = store("fgptas_audit_init", "cvp_extract_way", "");
        view.invokeOperation("synccvp");
        // An init record with an empty extraction way is refused in the same way; that makes three
        // notifications, one per attempt.
        assertEquals(3, view.getNotifications().size());
        assertTrue(last(view).startsWith("error: "));
        assertNull(view.getMessageBox());

        init.set("cvp_extract_way", "ocr");
        SaveServiceHelper.save(new DynamicObject[] {init});
        view.invokeOperation("synccvp");
        // The sync now runs, and because saves fail it shows the operation result form.
        view.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter result = lastForm(view);
        assertEquals("bos_operationresult", result.getFormId());
        // The title counts the failed saves, and each errorMsg line is number：message, in the
        // order the bill types were served.
        assertEquals("同步失败2条。", result.getCustomParam("title"));
        List<?> lines = (List<?>) result.getCustomParam("errorMsg");
        assertEquals(2, lines.size());
        assertTrue(((String) lines.get(0)).startsWith("IDI_ar_bill："));
        assertTrue(((String) lines.get(1)).startsWith("IDI_gl_voucher："));
    }

    @Test
    void cvpTestLogsAndOpensTheClassifier() {
        ocrSystem("CVP");
        serving(billType("ap_bill", "应付单"));
        // An existing classification with status C for the served bill type.
        DynamicObject clsInfo = store("cvp_cls_info", "number", "IDI_ap_bill", "name", "应付单", "status", "C");
        FormView view = FormView.openList(LIST);
        view.invokeOperation("cvp_test");
        // cvp_test first opens a lookup of bill types.
        assertEquals("bos_entityobject", ((ListShowParameter) lastForm(view)).getBillFormId());
        chooseBillType(view, "ap_bill");
        DynamicObject log = QueryServiceHelper.queryOne("bos_operationlog", "object,description", null);
        assertEquals(LIST, log.getString("object"));
        // Choosing a served, enabled bill type writes one operation log that names the list and
        // the classification number, and opens the classifier.
        assertTrue(log.getString("description").contains("IDI_ap_bill"));
        assertEquals("cvp_classifier", lastForm(view).getFormId());
        // The classifier receives the classification's primary key as a string.
        assertEquals(String.valueOf(clsInfo.getPkValue()), lastForm(view).getCustomParam("bill_classifier_id"));
    }

    @Test
    void cvpTestRefusesUntestableBillTypes() {
        FormView view = FormView.openList(LIST);
        view.invokeOperation("cvp_test");
        assertTrue(last(view).startsWith("tip: "));
        // Without CVP there is a tip and no lookup.
        assertTrue(view.getShownForms().isEmpty());

        ocrSystem("CVP");
        serving(billType("ap_bill", "应付单"));
        billType("ar_bill", "应收单");
        chooseBillType(view, "ar_bill");
        // ar_bill is not linked by any enabled template, so it is refused as not linked.
        assertTrue(last(view).contains("未被关联"));
        chooseBillType(view, "ap_bill");
        // ap_bill is served but has no cvp_cls_info record yet, and the refusal names IDI_ap_bill.
        assertTrue(last(view).contains("IDI_ap_bill"));
        store("cvp_cls_info", "number", "IDI_ap_bill", "name", "应付单", "status", "D");
        chooseBillType(view, "ap_bill");
        // A stored classification with status D is refused as disabled.
        assertTrue(last(view).contains("已禁用"));
        // One tip plus three refusals; after each refusal the lookup is still the last form shown,
        // and no log is written.
        assertEquals(4, view.getNotifications().size());
        assertEquals("bos_entityobject", ((ListShowParameter) lastForm(view)).getBillFormId());
        assertNull(QueryServiceHelper.queryOne("bos_operationlog", "id", null));
    }

    @Test
    void opensTheTestRecordsOfIdiClassifications() {
        DynamicObject idi = store("cvp_cls_info", "number", "IDI_ap_bill", "name", "应付单");
        DynamicObject other = store("cvp_cls_info", "number", "ap_bill", "name", "应付单");
        // Only a test history row of an IDI_ classification should pass the list filter: kept
        // qualifies, the next row is not a test, and the third belongs to a classification without
        // the prefix.
        DynamicObject kept = store("cvp_cls_history", "clsinfo", idi, "istest", true);
        store("cvp_cls_history", "clsinfo", idi, "istest", false);
        store("cvp_cls_history", "clsinfo", other, "istest", true);
        FormView view = FormView.openList(LIST);
        view.invokeOperation("cvptest_record");
        ListShowParameter shown = (ListShowParameter) lastForm(view);
        assertEquals("cvp_cls_history", shown.getBillFormId());
        // Runs the shown list's own filters against the store to see which rows it would list.
        List<DynamicObject> rows = QueryServiceHelper.query("cvp_cls_history", "id",
                shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null);
        assertEquals(1, rows.size());
        assertEquals(kept.getPkValue(), rows.get(0).get("id"));
    }

    @Test
    void deletesTheSelectedTemplates() {
        DynamicObject first = template("T1");
        DynamicObject second = template("T2");
        FormView view = FormView.openList(LIST);
        view.invokeOperation("donothing_delete");
        // With nothing selected, delete gives a tip and asks nothing.
        assertTrue(last(view).startsWith("tip: "));
        assertNull(view.getMessageBox());

        BillList list = view.getControl("billlistap");
        list.select(first.getPkValue(), second.getPkValue());
        view.invokeOperation("donothing_delete");
        // The confirm message carries the number of selected templates.
        assertTrue(view.getMessageBox().message.contains("2"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 删除成功。", last(view));
        assertTrue(list.getRows().isEmpty());
        // Deleted templates leave both the rows and the selection.
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void deleteShowsOneErrorAsNotificationAndSeveralInTheResultForm() {
        ocrSystem("CVP");
        DynamicObject used = template("T1");
        DynamicObject free = template("T2");
        // A test_templateuser record that refers to T1 makes T1 count as in use.
        store("test_templateuser", "template", used);
        FormView view = FormView.openList(LIST);
        ((BillList) view.getControl("billlistap")).select(used.getPkValue(), free.getPkValue());
        view.invokeOperation("donothing_delete");
        // Under CVP the confirm detail adds a note about syncing to the visual recognition
        // service.
        assertTrue(view.getMessageBox().detail.contains("同步至视觉识别服务"));
        view.answerConfirm(MessageBoxResult.Yes);
        // With one failure the error comes as a single notification, and the free template is
        // still deleted, leaving one row.
        assertEquals("error: “T1”已被引用，不能删除。", last(view));
        assertEquals(1, ((BillList) view.getControl("billlistap")).getRows().size());

        DynamicObject used2 = template("T3");
        DynamicObject free2 = template("T4");
        store("test_templateuser", "template", used2);
        // Second round: T1 once more, T3 in use and T4 free. The two failures go to the operation
        // result form and only T4 is deleted.
        delete(view, used.getPkValue(), used2.getPkValue(), free2.getPkValue());
        FormShowParameter result = lastForm(view);
        assertEquals("成功数量：1，失败数量：2", result.getCustomParam("title"));
        assertEquals(new HashSet<>(Arrays.asList("“T1”已被引用，不能删除。", "“T3”已被引用，不能删除。")),
                new HashSet<>((List<?>) result.getCustomParam("errorMsg")));
        assertEquals(2, ((BillList) view.getControl("billlistap")).getRows().size());
    }

    @Test
    void openingFillsEmptyGroupNamesFromTheGroups() {
        DynamicObject group = store("fgptas_auditelement_group", "number", "G1", "name", "发票信息");
        DynamicObject template = template("T1", "发票号码", "金额");
        // Only the first row has an empty group name.
        template.getDynamicObjectCollection("entryentity").get(0).set("auditelementgroupid", group.getPkValue());
        DynamicObject named = template.getDynamicObjectCollection("entryentity").get(1);
        named.set("auditelementgroupid", group.getPkValue());
        named.set("auditelementgroupname", "旧名称");
        SaveServiceHelper.save(new DynamicObject[] {template});
        // Opening the list on its own must store the filled name, as the reload shows, while the
        // second row keeps its own 旧名称.
        FormView.openList(LIST);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(template.getPkValue(), LIST);
        assertEquals("发票信息", saved.getDynamicObjectCollection("entryentity").get(0).getString("auditelementgroupname"));
        assertEquals("旧名称", saved.getDynamicObjectCollection("entryentity").get(1).getString("auditelementgroupname"));
    }
}
