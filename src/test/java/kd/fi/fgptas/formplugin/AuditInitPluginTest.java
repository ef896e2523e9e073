/*
 * Tests the audit settings form by opening it through FormView and then driving it as the host
 * would: setting values, invoking operations, firing confirmation callbacks and opening F7
 * lookups. Each test first seeds records with the fixture's store and ocrSystem, then asserts on
 * the model, combo items, control visibility, notifications and the records left in DataStore. The
 * form reads that data when the view opens, so records stored after open only count if the view is
 * opened again. Every test starts from an empty store and a fresh RequestContext, and the tests
 * check that the same context object is in place after licence checks run.
 */
package kd.fi.fgptas.formplugin;

import static kd.fi.fgptas.formplugin.HostFixture.ocrSystem;
import static kd.fi.fgptas.formplugin.HostFixture.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.DataStore;

/** The audit settings form, fgptas_audit_init, driven as the host drives it. */
class AuditInitPluginTest {

    /**
     * Used both to open the form and to load its own stored records, so tests can check whether a
     * save wrote anything.
     */
    private static final String FORM = "fgptas_audit_init";

    /**
     * Id of a gai_prompt record that the llm_change confirmation updates along with the selected
     * prompts; until a record with this id exists, the callback reports an error naming it.
     */
    private static final long PRESET_PROMPT = 1929681412017891328L;

    private static final String NO_USER = "error: 未选择许可验证用户。";

    /**
     * Only the start of the message, so tests compare it with startsWith.
     */
    private static final String NO_PRIVACY = "error: 许可验证用户没有签订";

    private static final String NO_LICENCE = "error: 许可验证用户没有“智能审核助手”许可，请联系管理员。";

    @BeforeEach
    void setUp() {
        // Clears stored records and installs a new RequestContext so no state leaks from one test
        // to the next.
        HostFixture.reset();
    }

    /**
     * No parameters are passed, so the data in the store decides whether the view edits a saved
     * record or starts a new one with pk 0.
     */
    private static FormView open() {
        return FormView.openNew(FORM, Collections.emptyMap());
    }

    /**
     * Returns the items of a ComboEdit control, as locale captions when captions is true and as
     * item values otherwise; the cast assumes the key names a combo.
     */
    private static List<String> items(FormView view, String key, boolean captions) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream()
                .map(i -> captions ? i.getCaption().getLocaleValue() : i.getValue()).collect(Collectors.toList());
    }

    /**
     * Returns null when nothing was notified, so callers can read the message from the latest
     * step.
     */
    private static String last(FormView view) {
        List<String> notifications = view.getNotifications();
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    /**
     * Seeds CVP as the OCR system, with two extraction ways and three models, each tagged with an
     * extractway and a kind; the tests below show which kind goes to which model combo.
     */
    private static void cvpData() {
        ocrSystem("CVP");
        store("cvp_extract_way", "number", "multi_model_extract", "name", "多模态");
        store("cvp_extract_way", "number", "llm_extract", "name", "OCR+文本");
        store("cvp_model", "extractway", "multi_model_extract", "kind", "mutilModel", "number", "qwen_vl", "name", "QwenVL");
        store("cvp_model", "extractway", "llm_extract", "kind", "docExtractModel", "number", "doc1", "name", "Doc");
        store("cvp_model", "extractway", "llm_extract", "kind", "LLMModel", "number", "text1", "name", "Text");
    }

    @Test
    void openEditsTheStoredRecordAndFillsTheCombos() {
        store("ai_llm", "number", "gpt", "name", "GPT", "active", true);
        store("ai_llm", "number", "local", "name", "Local", "active", false);
        cvpData();
        // Because this record already exists, the view opens it for editing, as the pk comparison
        // below confirms.
        DynamicObject saved = store(FORM, "llm", "gpt", "cvp_extract_way", "multi_model_extract");
        FormView view = open();
        assertEquals(saved.getPkValue(), view.getModel().getDataEntity().getPkValue());
        assertEquals("gpt", view.getModel().getValue("llm"));
        // The caption suffix follows each model's active flag: GPT is active and Local is not.
        assertEquals(Arrays.asList("GPT（实例已配置）", "Local（实例未配置）"), items(view, "llm", true));
        assertEquals(Arrays.asList("multi_model_extract", "llm_extract"), items(view, "cvp_extract_way", false));
        assertEquals(Collections.singletonList("qwen_vl"), items(view, "cvp_multi_model", false));
        assertTrue(view.isVisible("cvp_config"));
        // With multi_model_extract saved, only the multimodal model field is shown.
        assertFalse(view.isVisible("cvp_text_model"));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    void newRecordHidesCvpOrShowsTheOcrServiceError() {
        FormView view = open();
        // A pk of 0 marks a new, unsaved record when nothing is stored.
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
        assertFalse(view.isVisible("cvp_config"));
        ocrSystem("CVP");
        // Reopening is needed because the OCR system setting is read when the view opens.
        view = open();
        assertTrue(view.isVisible("cvp_config"));
        // CVP is set but no extraction ways are stored, so the section is shown and opening
        // reports the loading error.
        assertEquals(Collections.singletonList(
                "error: 获取视觉识别服务附件类型判断及内容提取方式异常：未配置附件类型判断及内容提取方式。。"),
                view.getNotifications());
    }

    @Test
    void extractWaySwapsTheModelFields() {
        cvpData();
        FormView view = open();
        // setValue runs the form's change handling, which switches the visible model fields and
        // refills their combos.
        view.getModel().setValue("cvp_extract_way", "llm_extract");
        assertFalse(view.isVisible("cvp_multi_model"));
        assertTrue(view.isVisible("cvp_docparse_model") && view.isVisible("cvp_text_model"));
        assertEquals(Collections.singletonList("doc1"), items(view, "cvp_docparse_model", false));
        assertEquals(Collections.singletonList("text1"), items(view, "cvp_text_model", false));
        view.getModel().setValue("cvp_extract_way", "multi_model_extract");
        assertTrue(view.isVisible("cvp_multi_model"));
        assertFalse(view.isVisible("cvp_docparse_model") || view.isVisible("cvp_text_model"));
        assertEquals(Collections.singletonList("qwen_vl"), items(view, "cvp_multi_model", false));
    }

    /** The privacy service is asked for the licence user, not for the current one (user 1). */
    @Test
    void saveIsRefusedByTheFirstFailingCheck() {
        DynamicObject user = store("bos_user", "number", "u1", "name", "Licence user");
        FormView view = open();
        RequestContext caller = RequestContext.get();
        // No fgptasuser is set yet, so the first check refuses the save.
        view.invokeOperation("save");
        assertEquals(NO_USER, last(view));
        view.getModel().setValue("fgptasuser", user.getPkValue());
        // The agreement belongs to the current user rather than the licence user, so the privacy
        // check still fails.
        store("gai_privacy_agree", "user", caller.getCurrUserId());
        view.invokeOperation("save");
        assertTrue(last(view).startsWith(NO_PRIVACY));
        // With the licence user's agreement stored, the privacy check passes and the licence check
        // refuses next.
        store("gai_privacy_agree", "user", user.getPkValue());
        view.invokeOperation("save");
        assertEquals(NO_LICENCE, last(view));
        assertSame(caller, RequestContext.get());
        // Each refused save adds exactly one notification.
        assertEquals(3, view.getNotifications().size());
        assertTrue(DataStore.load(FORM, null).isEmpty());
    }

    @Test
    void llmChangeUpdatesPromptsAndCvpBehindTheChecks() {
        ocrSystem("CVP");
        store("ai_llm", "number", "gpt", "name", "GPT", "active", true);
        DynamicObject user = store("bos_user", "number", "u1", "name", "Licence user");
        store("gai_privacy_agree", "user", user.getPkValue());
        DynamicObject prompt = store("gai_prompt", "number", "p1", "name", "Image");
        DynamicObject cls = store("cvp_cls_info", "number", "IDI_bill", "name", "Bill", "extractway", "llm_extract");
        FormView view = open();
        view.getModel().setValue("fgptasuser", user.getPkValue());
        view.getModel().setValue("llm", "gpt");
        view.getModel().setValue("prompt_img", prompt.getPkValue());
        view.getModel().setValue("cvp_extract_way", "multi_model_extract");
        view.getModel().setValue("cvp_multi_model", "qwen_vl");
        // The operation stops at the licence check and opens no confirmation box.
        view.invokeOperation("llm_change");
        assertEquals(NO_LICENCE, last(view));
        assertNull(view.getMessageBox());

        RequestContext caller = RequestContext.get();
        // Firing Yes directly runs the confirmed update; it stops at the missing preset prompt and
        // leaves llm_change_time unset.
        view.fireConfirmCallBack("llm_change", MessageBoxResult.Yes);
        assertEquals("error: 提示词" + PRESET_PROMPT + "不存在。", last(view));
        assertNull(view.getModel().getValue("llm_change_time"));

        store("gai_prompt", "id", PRESET_PROMPT, "number", "preset", "name", "Preset");
        view.fireConfirmCallBack("llm_change", MessageBoxResult.Yes);
        // Both the selected image prompt and the preset prompt now carry the model number and its
        // name from ai_llm.
        for (Object pk : Arrays.asList(prompt.getPkValue(), PRESET_PROMPT)) {
            DynamicObject stored = DataStore.loadByPk("gai_prompt", pk);
            assertEquals("gpt", stored.getString("llm"));
            assertEquals("GPT", stored.getString("service_name"));
        }
        DynamicObject synced = DataStore.loadByPk("cvp_cls_info", cls.getPkValue());
        // The classification record picks up the form's extraction way and multimodal model.
        assertEquals("multi_model_extract", synced.getString("extractway"));
        assertEquals("qwen_vl", synced.getString("multimodel"));
        assertTrue(view.getNotifications().contains("success: 同步成功。"));
        assertNotNull(view.getModel().getValue("llm_change_time"));
        // the save it invokes passes through the checks again and ends at the licence refusal
        assertEquals(NO_LICENCE, last(view));
        assertSame(caller, RequestContext.get());

        // a model that is no longer served fails the update, and the caller's context is back
        view.getModel().setValue("llm", "removed");
        // No ai_llm record has this number, so the callback throws instead of notifying.
        assertThrows(RuntimeException.class, () -> view.fireConfirmCallBack("llm_change", MessageBoxResult.Yes));
        assertSame(caller, RequestContext.get());
    }

    @Test
    void promptF7NeedsALicenceUserWithTheAiLicence() {
        DynamicObject user = store("bos_user", "number", "u1", "name", "Licence user");
        FormView view = open();
        // Without a licence user the lookup returns null and reports the missing user.
        assertNull(view.openF7("prompt_img"));
        assertEquals(NO_USER, last(view));
        view.getModel().setValue("fgptasuser", user.getPkValue());
        assertNull(view.openF7("prompt_risk"));
        // The F7 check reports a different licence message from the one the save check gives.
        assertEquals("error: 许可验证用户没有大模型服务许可，请联系管理员。", last(view));
        assertTrue(view.getShownForms().isEmpty());
    }
}
