/*
 * Drives the single audit initialization settings form. On open it loads the one existing
 * fgptas_audit_init record, fills the language model combo from the AI service list and, only when
 * the OCR system parameter is CVP, fills the CVP extraction-way and model combos. Saving and the
 * llm_change operation both pass through check(), which validates the license user, the privacy
 * agreement, the license and the required CVP fields. After llm_change is confirmed,
 * confirmCallBack runs under the license user's request context, pushes the chosen model into
 * every selected prompt and into the CVP config, restores the context, stamps the change time and
 * saves.
 */
package kd.fi.fgptas.formplugin.fileanalysis.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.cvp.CvpSyncHelper;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpLlmConfig;
import kd.fi.fgptas.business.audit.helper.RequestContextHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.common.utils.LicenseCheckUtil;

/**
 * Registers itself as the F7 listener of the five prompt fields, so choosing any prompt first
 * requires a selected license user whose AI license checks out.
 */
public class AuditInitPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this form, so all
     * user messages resolve from the same bundle.
     */
    private static final String RESOURCE = "fi-fgptas-formplugin";

    private static final Log log = LogFactory.getLog(AuditInitPlugin.class);

    /**
     * Value that the ocr_system parameter must equal for enableCvp to return true and for the CVP
     * section to be shown, validated and synced.
     */
    private static final String KD_CVP_SYSTEM = "CVP";

    /**
     * errorCode that the CVP OcrService replies with on success; any other value, including a
     * missing code, is treated as failure.
     */
    private static final String ERROR_CODE_SUCCESS = "0";

    /**
     * 多模态大模型的提取方式
     */
    private static final String EXTRACT_WAY_MULTI_MODEL = "multi_model_extract";

    /**
     * ocr+文本提取的提取方式
     */
    private static final String EXTRACT_WAY_TEXT_MODEL = "llm_extract";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks are routed to this plugin; the five prompt fields below all share the
        // same beforeF7Select gate.
        addItemClickListeners("tbmain");
        BasedataEdit imgClarifyPrompt = this.getControl("prompt_img_clarify");
        BasedataEdit textClarifyPrompt = this.getControl("prompt_text_clarify");
        BasedataEdit extractImgPrompt = this.getControl("prompt_img");
        BasedataEdit extractTextPrompt = this.getControl("prompt_text");
        BasedataEdit riskPrompt = this.getControl("prompt_risk");
        imgClarifyPrompt.addBeforeF7SelectListener(this);
        textClarifyPrompt.addBeforeF7SelectListener(this);
        extractImgPrompt.addBeforeF7SelectListener(this);
        extractTextPrompt.addBeforeF7SelectListener(this);
        riskPrompt.addBeforeF7SelectListener(this);
    }

    /**
     * The form edits one settings record rather than creating new ones: if any fgptas_audit_init
     * row exists, its id is used to load the full entity, which replaces the blank new data. With
     * no row, the platform's default new entity stays and the first save creates the record.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject queryObject =
                QueryServiceHelper.queryOne("fgptas_audit_init", "id", null);
        if (queryObject != null) {
            long id = queryObject.getLong("id");
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(id,
                    "fgptas_audit_init");
            e.setDataEntity(dataEntity);
        }
    }

    /**
     * Combo items are not stored with the record, so they are rebuilt on every bind; promptInit
     * also refreshes the page cache that afterDoOperation later reads.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        promptInit();
        cvpInit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the CVP extraction way reacts; the new value is read back from the model and used
        // to refetch the model list and swap which model fields are visible.
        if ("cvp_extract_way".equals(propertyName)) {
            String cvpExtractWay = (String) this.getModel().getValue("cvp_extract_way");
            setCvpVisibleAndModelCombo(cvpExtractWay);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // A failing check cancels the save; check has already shown its own error notification, so
        // nothing else is reported here.
        if (source instanceof Save) {
            boolean checkResult = check();
            if (!checkResult) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // llm_change only validates and asks for confirmation here; the prompt and CVP updates run
        // later in confirmCallBack once the user answers.
        if ("llm_change".equals(operateKey)) {
            boolean checkResult = check();
            if (!checkResult) {
                return;
            }
            boolean dataChanged = this.getModel().getDataChanged();
            boolean enableCvp = enableCvp();
            Object llm = this.getModel().getValue("llm");
            // The llm field holds a service number; the cached combo list from promptInit maps it
            // to the caption the user saw, e.g. a number becomes "name（实例已配置）". If the cache is
            // empty or no item matches, the raw number is shown in the message.
            String comboCache = getPageCache().get("comboCache");
            if (StringUtils.isNotEmpty(comboCache)) {
                List<ComboItem> comboItems =
                        SerializationUtils.fromJsonStringToList(comboCache, ComboItem.class);
                for (ComboItem comboItem : comboItems) {
                    if (comboItem.getValue().equals(llm)) {
                        // 使用comboItem的caption作为展示值
                        llm = comboItem.getCaption().getLocaleValue();
                        break;
                    }
                }
            }
            // With unsaved edits, the dirty header fields are listed by display name, because
            // confirming also saves them along with the model change.
            if (dataChanged) {
                List<String> names = new ArrayList<>();
                this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties()
                        .iterator().forEachRemaining(p -> {
                            if (p != null && p.getDisplayName() != null) {
                                names.add(p.getDisplayName().toString());
                            }
                        });
                String confirmMsg;
                if (enableCvp) {
                    confirmMsg = String.format(ResManager.loadKDString(
                            "检测到您有更改内容，是否保存并将当前界面的【语言模型：%1$s】更新至已选择的提示词中，"
                                    + "视觉识别服务配置更新至文档分类和文档信息提取中？",
                            "AuditInitPlugin_1", RESOURCE), llm);
                } else {
                    confirmMsg = String.format(ResManager.loadKDString(
                            "检测到您有更改内容，是否保存并将当前界面的【语言模型：%1$s】更新至已选择的提示词中？",
                            "AuditInitPlugin_12", RESOURCE), llm);
                }
                // Each dirty field adds one "单据头变动字段：name" line joined by newline; two fields A
                // and B give a detail text of two such lines.
                String changeFieldTips = "";
                for (String s : names) {
                    changeFieldTips = String.join("\n", changeFieldTips,
                            String.format(ResManager.loadKDString("单据头变动字段：%1$s",
                                    "AuditInitPlugin_13", RESOURCE, new Object[0]), s));
                }
                // Both confirm variants use the callback id llm_change, which is what
                // confirmCallBack matches before doing any work.
                this.getView()
                        .showConfirm(confirmMsg, changeFieldTips, MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, new ConfirmCallBackListener("llm_change"));
            } else {
                String confirmMsg;
                if (enableCvp) {
                    confirmMsg = String.format(ResManager.loadKDString(
                            "语言模型替换会将当前界面的【语言模型：%1$s】更新至已选择的提示词中，"
                                    + "视觉识别服务配置更新至文档分类和文档信息提取中，是否继续进行？",
                            "AuditInitPlugin_11", RESOURCE), llm);
                } else {
                    confirmMsg = String.format(ResManager.loadKDString(
                            "语言模型替换会将当前界面的【语言模型：%1$s】更新至已选择的提示词中，是否继续进行？",
                            "AuditInitPlugin_0", RESOURCE), llm);
                }
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("llm_change"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The caller's context is captured before the swap so it can be put back on both the error
        // path and the success path.
        RequestContext requestContext = RequestContext.get();
        if ("llm_change".equals(callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The service calls below run as the license user: a copy of the current context keyed
            // by that user's id string becomes the thread's context.
            RequestContext mserviceContext = RequestContextHelper.copy(RequestContext.get(),
                    getModel().getValue("fgptasuser_id") + "");
            RequestContext.set(mserviceContext);
            try {
                // Prompts are updated before CVP; if a prompt update throws, CVP is not synced,
                // and prompts updated earlier in the loop keep their new model because each update
                // is its own service call.
                replacePromptLlm();
                replaceCvpLlm();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                RequestContext.set(requestContext);
            }
            // The change time is set before invoking save, so it is persisted together with the
            // form; save again passes through beforeDoOperation and check.
            this.getModel().setValue("llm_change_time", new Date());
            this.getView().invokeOperation("save");
        }
    }

    /**
     * Gate for every prompt F7: without a license user the selection is cancelled with a message;
     * otherwise the AI license of that user must return an empty error string.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        DynamicObject user = (DynamicObject) getModel().getValue("fgptasuser");
        if (user == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未选择许可验证用户。",
                    "AuditInitPlugin_4", RESOURCE, new Object[0]));
            event.setCancel(true);
            return;
        }
        String errorMsg = LicenseCheckUtil.checkAILicense(user.getLong("id"));
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            event.setCancel(true);
        }
    }

    /**
     * Builds the language model combo from the AI service list: each entry's number becomes the
     * value and its name the caption, suffixed as configured only when active is exactly
     * Boolean.TRUE; null or any other value counts as not configured.
     */
    private void promptInit() {
        List<Map<String, Object>> serviceList = (List<Map<String, Object>>) DispatchServiceHelper
                .invokeBizService("ai", "aicc", "AiccService", "getLlmList", new Object[0]);
        List<ComboItem> list = new ArrayList<>(serviceList.size());

        for (Map<String, Object> service : serviceList) {
            ComboItem comboItem = new ComboItem();
            if (Boolean.TRUE.equals(service.get("active"))) {
                comboItem.setCaption(new LocaleString(
                        ResManager.loadKDString("%1$s（实例已配置）", "AuditInitPlugin_2",
                                RESOURCE, service.get("name"))));
            } else {
                comboItem.setCaption(new LocaleString(
                        ResManager.loadKDString("%1$s（实例未配置）", "AuditInitPlugin_3",
                                RESOURCE, service.get("name"))));
            }

            comboItem.setValue((String) service.get("number"));
            list.add(comboItem);
        }

        ComboEdit llm = this.getView().getControl("llm");
        llm.setComboItems(list);
        // The items are cached as JSON because afterDoOperation runs in a later request and needs
        // the captions to build its confirmation text.
        getPageCache().put("comboCache", SerializationUtils.toJsonString(list));
    }

    /**
     * Shows and fills the CVP section only when the OCR system is CVP; otherwise the whole
     * cvp_config panel is hidden and nothing is queried.
     */
    private void cvpInit() {
        // 仅当视觉识别系统为CVP时才显示CVP配置
        if (!enableCvp()) {
            this.getView().setVisible(false, "cvp_config");
            return;
        }
        try {
            String extractWayResultJson = (String) DispatchServiceHelper.invokeBizService("ai",
                    "cvp", "OcrService", "queryIePlanExtractWay", new Object[0]);
            // The remote reply is a JSON string with errorCode, description and data.extractWay,
            // an array of value and desc pairs.
            log.info("获取视觉识别服务的提取方式结果：" + extractWayResultJson);
            JSONObject extractWay = JSONObject.parseObject(extractWayResultJson);
            // 错误码，走通为0，其他为异常
            String errorCode = extractWay.getString("errorCode");
            if (!ERROR_CODE_SUCCESS.equals(errorCode)) {
                throw new KDBizException(extractWay.getString("description"));
            }
            // 提取方式列表
            JSONArray extractWayList = extractWay.getJSONObject("data").getJSONArray("extractWay");
            List<ComboItem> comboItems = new ArrayList<>(extractWayList.size());
            for (int i = 0; i < extractWayList.size(); i++) {
                JSONObject item = extractWayList.getJSONObject(i);
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(item.getString("value"));
                comboItem.setCaption(new LocaleString(item.getString("desc")));
                comboItems.add(comboItem);
            }
            ComboEdit comboEdit = this.getView().getControl("cvp_extract_way");
            comboEdit.setComboItems(comboItems);
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("获取视觉识别服务附件类型判断及内容提取方式异常：%1$s。",
                            "AuditInitPlugin_6", RESOURCE, new Object[0]),
                    e.getMessage()));
            return;
        }
        // Hiding the other model group first keeps the layout right even when
        // setCvpVisibleAndModelCombo returns early because the model list cannot be fetched.
        String cvpExtractWay = (String) this.getModel().getValue("cvp_extract_way");
        if (EXTRACT_WAY_MULTI_MODEL.equals(cvpExtractWay)) {
            this.getView().setVisible(false, "cvp_docparse_model", "cvp_text_model");
        } else if (EXTRACT_WAY_TEXT_MODEL.equals(cvpExtractWay)) {
            this.getView().setVisible(false, "cvp_multi_model");
        }
        setCvpVisibleAndModelCombo(cvpExtractWay);
    }

    /**
     * Shows the model fields matching the extraction way and fills their combos from the remote
     * model list. An empty way, an empty reply or a non-zero errorCode returns silently and leaves
     * visibility as it was; a way other than the two known ones changes nothing.
     */
    private void setCvpVisibleAndModelCombo(String extractWay) {
        if (StringUtils.isEmpty(extractWay)) {
            return;
        }
        String modelListResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp",
                "OcrService", "queryIePlanModelList", new Object[] {extractWay});
        if (StringUtils.isEmpty(modelListResult)) {
            return;
        }
        log.info("获取视觉识别服务" + extractWay + "的模型列表结果：" + modelListResult);
        JSONObject result = JSONObject.parseObject(modelListResult);
        // 错误码，走通为0，其他为异常
        if (!ERROR_CODE_SUCCESS.equals(result.getString("errorCode"))) {
            return;
        }
        // The multi-model way uses one combo; the OCR plus text way needs two, a document parse
        // model and a text model, both filled from the same reply.
        if (EXTRACT_WAY_MULTI_MODEL.equals(extractWay)) {
            // 多模态大模型
            this.getView().setVisible(false, "cvp_docparse_model", "cvp_text_model");
            this.getView().setVisible(true, "cvp_multi_model");
            buildCvpModelCombo("cvp_multi_model", result);
        } else if (EXTRACT_WAY_TEXT_MODEL.equals(extractWay)) {
            // ocr + 文本大模型
            this.getView().setVisible(true, "cvp_docparse_model", "cvp_text_model");
            this.getView().setVisible(false, "cvp_multi_model");
            buildCvpModelCombo("cvp_docparse_model", result);
            buildCvpModelCombo("cvp_text_model", result);
        }
    }

    /**
     * Picks the array key in the reply's data: if the reply's own extractWay is the multi-model
     * way the key is mutilModel whatever the combo; otherwise the combo decides, docExtractModel
     * for cvp_docparse_model and LLMModel for cvp_text_model.
     */
    private void buildCvpModelCombo(String comboKey, JSONObject modelResult) {
        String extractWay = modelResult.getJSONObject("data").getString("extractWay");
        String resultKey = "";
        if (EXTRACT_WAY_MULTI_MODEL.equals(extractWay)) {
            resultKey = "mutilModel";
        } else if ("cvp_docparse_model".equals(comboKey)) {
            resultKey = "docExtractModel";
        } else if ("cvp_text_model".equals(comboKey)) {
            resultKey = "LLMModel";
        }
        JSONArray extractWayList = modelResult.getJSONObject("data").getJSONArray(resultKey);
        List<ComboItem> comboItems = new ArrayList<>(extractWayList.size());
        // Each model entry's value is stored and its name shown as caption; the items replace
        // whatever the combo held before.
        for (int i = 0; i < extractWayList.size(); i++) {
            JSONObject item = extractWayList.getJSONObject(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(item.getString("value"));
            comboItem.setCaption(new LocaleString(item.getString("name")));
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getView().getControl(comboKey);
        comboEdit.setComboItems(comboItems);
    }

    private void replacePromptLlm() {
        // 获取界面上已选择的提示词id
        List<String> promptTags = Arrays.asList("prompt_img_clarify_id", "prompt_text_clarify_id",
                "prompt_img_id", "prompt_text_id", "prompt_risk_id");
        // Unselected prompt fields read as null and are dropped, so only chosen prompts are
        // updated.
        List<Object> values = promptTags.stream().map(p -> this.getModel().getValue(p))
                .filter(Objects::nonNull).collect(Collectors.toList());
        Set<Object> promptPks = new HashSet<>(8);
        // 去重，确保不会重复设置
        promptPks.addAll(values);
        // 预置提示词
        promptPks.add(1929681412017891328L);
        // One request id is shared by every updatePrompt call of this run, so all log lines of one
        // model switch can be matched.
        UUID uuid = UUID.randomUUID();
        String serviceNumber = (String) getModel().getValue("llm");
        // The service record is fetched once to obtain its display name, which is written into
        // each local prompt record below.
        Map<String, Object> serviceMap = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("ai", "aicc", "AiccService", "getService", serviceNumber);
        Object serviceName = serviceMap.get("name");
        log.info("语言模型替换为" + serviceNumber + ", requestId：" + uuid);
        for (Object promptPk : promptPks) {
            JSONObject requiredParamsJo = new JSONObject();
            requiredParamsJo.put("requestId", uuid.toString());
            JSONObject bizParamsJo = new JSONObject();
            bizParamsJo.put("promptId", promptPk);
            bizParamsJo.put("llmNumber", serviceNumber);
            // updatePrompt takes two JSON strings, the required params carrying the request id and
            // the business params carrying prompt id and model number.
            String result = (String) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiPromptService", "updatePrompt",
                    new Object[] {requiredParamsJo.toJSONString(), bizParamsJo.toJSONString()});
            JSONObject resultObject = JSONObject.parseObject(result);
            // getBooleanValue yields false when status is missing, so an unexpected reply also
            // aborts the loop with its errMsg, leaving later prompts unchanged.
            final boolean status = resultObject.getBooleanValue("status");
            if (!status) {
                throw new KDBizException(resultObject.getString("errMsg"));
            }
            // After a successful remote update the local gai_prompt record gets the new service
            // name; a prompt id with no local record is skipped without error.
            QFilter qFilter = new QFilter("id", "=", promptPk);
            DynamicObject serviceObject =
                    BusinessDataServiceHelper.loadSingle("gai_prompt",
                            "number,name,service_name", new QFilter[] {qFilter});
            if (serviceObject != null) {
                serviceObject.set("service_name", serviceName);
                SaveServiceHelper.save(new DynamicObject[] {serviceObject});
            }
            log.info(String.format(
                    "语言模型替换：%s，promptId：%s，requestId：%s，结果：%s",
                    serviceName, promptPk, uuid, result));
        }
    }

    /**
     * 同步CVP模型配置
     */
    private void replaceCvpLlm() {
        // Nothing to sync when the OCR system is not CVP, so confirmCallBack can always call this
        // after the prompt update.
        if (!enableCvp()) {
            return;
        }

        // The config carries all four CVP fields as they stand on the form, including those of the
        // extraction way that is not selected.
        CvpLlmConfig cvpLlmConfig = new CvpLlmConfig();
        cvpLlmConfig.setExtractWay((String) this.getModel().getValue("cvp_extract_way"));
        cvpLlmConfig.setMultiModel((String) this.getModel().getValue("cvp_multi_model"));
        cvpLlmConfig.setDocParseModel((String) this.getModel().getValue("cvp_docparse_model"));
        cvpLlmConfig.setTextModel((String) this.getModel().getValue("cvp_text_model"));

        Map<String, Object> syncResult = CvpSyncHelper.syncCvp(true, cvpLlmConfig);
        boolean success = (boolean) syncResult.get("success");
        if (success) {
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
                    "AttachTemplateListPlugin_18", RESOURCE, new Object[0]));
        } else {
            // A non-empty errorMsg is shown directly; otherwise the per-item failures in detail
            // are listed instead.
            String errorMsg = (String) syncResult.get("errorMsg");
            if (StringUtils.isNotEmpty(errorMsg)) {
                this.getView().showErrorNotification(errorMsg);
            } else {
                // Each failed entry becomes a "key：value" line shown in the modal operation result
                // form; with three entries, for instance, the title reads as three failures.
                Map<String, String> detailMap = (Map<String, String>) syncResult.get("detail");
                List<String> results = new ArrayList<>(detailMap.size());

                for (Map.Entry<String, String> entry : detailMap.entrySet()) {
                    results.add(String.format("%s：%s", entry.getKey(), entry.getValue()));
                }

                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("bos_operationresult");
                parameters.setShowTitle(false);
                parameters.setCustomParam("title",
                        String.format(ResManager.loadKDString("同步失败%1$s条。",
                                "AttachTemplateListPlugin_19", RESOURCE, new Object[0]),
                                detailMap.size()));
                parameters.setCustomParam("errorMsg", results);
                this.getView().showForm(parameters);
            }
        }
    }

    /**
     * 校验许可验证用户、隐私协议、许可及CVP配置
     *
     * @return 校验通过返回true
     */
    private boolean check() {
        // 校验许可验证用户
        DynamicObject user = (DynamicObject) getModel().getValue("fgptasuser");
        // Without a license user nothing else can be verified, since the privacy and license
        // checks both depend on that user.
        if (user == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未选择许可验证用户。",
                    "AuditInitPlugin_4", RESOURCE, new Object[0]));
            return false;
        }
        // The privacy service answers for the thread's user, so it is asked under the license
        // user's context and the caller's context is put back right after.
        RequestContext callerContext = RequestContext.get();
        RequestContext.set(RequestContextHelper.copy(RequestContext.get(), String.valueOf(user.getLong("id"))));
        Boolean isUserAgree;
        try {
            isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiPrivacyService", "isUserAgree", new Object[0]);
        } finally {
            RequestContext.set(callerContext);
        }
        // A null reply from the privacy service is treated the same as not agreed.
        if (isUserAgree == null || !isUserAgree) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("许可验证用户没有签订《金蝶苍穹大模型隐私政策》协议，请登录"
                            + "许可验证用户，通过点击右上角的“苍穹助手”查看隐私政策，并签订协议。",
                            "AuditInitPlugin_5", RESOURCE, new Object[0]));
            return false;
        }
        // The license check returns an error message, or an empty one when the user's license is
        // valid.
        String errorMsg = LicenseCheckUtil.checkFgptasLicense(user.getLong("id"));
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        // With CVP active the extraction way is required; the multi-model way then needs its
        // model, the OCR plus text way needs both the parse and text models, and any other way
        // value passes without model checks.
        if (enableCvp()) {
            // 若开启CVP提取系统，则CVP的提取方式、模型必填
            String cvpExtractWay = (String) this.getModel().getValue("cvp_extract_way");
            if (StringUtils.isEmpty(cvpExtractWay)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“附件类型判断及内容提取方式”。",
                        "AuditInitPlugin_7", RESOURCE, new Object[0]));
                return false;
            }
            if (EXTRACT_WAY_MULTI_MODEL.equals(cvpExtractWay)) {
                String multiModel = (String) this.getModel().getValue("cvp_multi_model");
                if (StringUtils.isEmpty(multiModel)) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("请选择“多模态大模型”。", "AuditInitPlugin_8", RESOURCE, new Object[0]));
                    return false;
                }
            } else if (EXTRACT_WAY_TEXT_MODEL.equals(cvpExtractWay)) {
                String docParseModel = (String) this.getModel().getValue("cvp_docparse_model");
                if (StringUtils.isEmpty(docParseModel)) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("请选择“文档解析模型”。", "AuditInitPlugin_9", RESOURCE, new Object[0]));
                    return false;
                }
                String textModel = (String) this.getModel().getValue("cvp_text_model");
                if (StringUtils.isEmpty(textModel)) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("请选择“文本大模型”。", "AuditInitPlugin_10", RESOURCE, new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 视觉识别系统参数是否为CVP
     *
     * @return 为CVP时返回true
     */
    private boolean enableCvp() {
        // The parameter is read on every call, so toggling the OCR system takes effect on the next
        // bind, check or sync without reopening the form.
        String ocrSystem = ParameterConfig.getParameterValue("ocr_system");
        return KD_CVP_SYSTEM.equals(ocrSystem);
    }

}
