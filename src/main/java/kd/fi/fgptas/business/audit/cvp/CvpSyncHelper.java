/*
 * Rebuilds or refreshes the visual-recognition document classifications, the cvp_cls_info records
 * whose number carries the IDI_ prefix, and reports the outcome in a result map. syncCvp first
 * settles the model configuration, either the one passed in or the one readConfig takes from
 * fgptas_audit_init, and stops with errorMsg when no extraction way is set. It then loads every
 * existing IDI_ classification and picks what to save for the chosen mode. It stamps the
 * configuration on each record and saves the records one by one, so one failed save does not stop
 * the others.
 */
package kd.fi.fgptas.business.audit.cvp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpLlmConfig;

/**
 * 同步视觉识别服务的文档分类（cvp_cls_info）
 * <p>
 * 结果：success（Boolean）、errorMsg（整体错误）、detail（分类编号 -> 保存失败信息）
 */
public class CvpSyncHelper {

    /**
     * The entity that holds the document classifications; this code touches only its records whose
     * number starts with the IDI_ prefix.
     */
    private static final String CLS_INFO = "cvp_cls_info";

    private CvpSyncHelper() {
    }

    /**
     * @param isLlmChange 为true时只把模型配置写入所有文档分类，否则按启用的附件模板重建文档分类
     * @param config      模型配置，为空时读取AI附件检查配置
     */
    public static Map<String, Object> syncCvp(boolean isLlmChange, CvpLlmConfig config) {
        // detail is put in the result first, so callers find it even on the early
        // configuration-error return, as an empty map.
        Map<String, Object> result = new HashMap<>(4);
        Map<String, String> detail = new LinkedHashMap<>(8);
        result.put("detail", detail);
        CvpLlmConfig llmConfig = config == null ? readConfig() : config;
        // An empty extraction way counts as unconfigured, whether the configuration came from the
        // caller or from readConfig.
        if (llmConfig == null || StringUtils.isEmpty(llmConfig.getExtractWay())) {
            result.put("success", false);
            result.put("errorMsg", ResManager.loadKDString("请先完成【AI附件检查配置】中的视觉识别服务配置后再操作。",
                    "CvpSyncHelper_0", "fi-fgptas-business"));
            return result;
        }
        Map<String, DynamicObject> clsInfoMap = new LinkedHashMap<>(8);
        // Keyed by number so the rebuild branch can match bill types to existing records and treat
        // whatever is left over as no longer served.
        for (DynamicObject clsInfo : BusinessDataServiceHelper.load(CLS_INFO, "id,number,name,status", new QFilter[] {
                new QFilter("number", "like", CvpDocClassifyHelper.CLASSIFY_PREFIX + "%")})) {
            clsInfoMap.put(clsInfo.getString("number"), clsInfo);
        }
        List<DynamicObject> toSave = new ArrayList<>(clsInfoMap.size());
        if (isLlmChange) {
            // In the model-change mode every existing IDI_ classification is saved again with the
            // new models, and its name, status and templates stay as they were.
            toSave.addAll(clsInfoMap.values());
        } else {
            // 启用的附件模板所关联的单据类型，及关联它的模板编号
            Map<String, DynamicObject> billTypes = new LinkedHashMap<>(8);
            Map<String, List<String>> templateNumbers = new HashMap<>(8);
            for (DynamicObject template : BusinessDataServiceHelper.load("fgptas_attachtemplate", "number,billtype",
                    new QFilter[] {new QFilter("enable", "=", "1")})) {
                for (DynamicObject row : template.getDynamicObjectCollection("billtype")) {
                    DynamicObject billType = row.getDynamicObject("fbasedataid");
                    billTypes.put(billType.getString("number"), billType);
                    // A bill type linked by several templates collects each template number, e.g.
                    // ap_bill in T1 and T2 ends up with templates "T1,T2".
                    templateNumbers.computeIfAbsent(billType.getString("number"), k -> new ArrayList<>())
                            .add(template.getString("number"));
                }
            }
            for (Map.Entry<String, DynamicObject> billType : billTypes.entrySet()) {
                String number = CvpDocClassifyHelper.CLASSIFY_PREFIX + billType.getKey();
                // remove rather than get: each matched record leaves clsInfoMap, so only unmatched
                // records reach the disabling loop below.
                DynamicObject clsInfo = clsInfoMap.remove(number);
                if (clsInfo == null) {
                    // A new record gets only its number here; name, status, templates and the
                    // model fields are set on it in the next steps, just as on an existing one.
                    clsInfo = new DynamicObject(EntityMetadataCache.getDataEntityType(CLS_INFO));
                    clsInfo.set("number", number);
                }
                clsInfo.set("name", billType.getValue().get("name"));
                // C is the status for classifications that are still served, against D set for the
                // rest below.
                clsInfo.set("status", "C");
                clsInfo.set("templates", String.join(",", templateNumbers.get(billType.getKey())));
                toSave.add(clsInfo);
            }
            // 不再被启用模板关联的分类置为禁用
            for (DynamicObject clsInfo : clsInfoMap.values()) {
                clsInfo.set("status", "D");
                toSave.add(clsInfo);
            }
        }
        // Each record is saved on its own. A KDBizException only adds number -> message to detail,
        // and any other exception leaves the loop and the method.
        for (DynamicObject clsInfo : toSave) {
            clsInfo.set("extractway", llmConfig.getExtractWay());
            clsInfo.set("multimodel", llmConfig.getMultiModel());
            clsInfo.set("docparsemodel", llmConfig.getDocParseModel());
            clsInfo.set("textmodel", llmConfig.getTextModel());
            try {
                SaveServiceHelper.save(new DynamicObject[] {clsInfo});
            } catch (KDBizException e) {
                detail.put(clsInfo.getString("number"), e.getMessage());
            }
        }
        // success is true only when no save failed, which includes the case where nothing was
        // saved at all.
        result.put("success", detail.isEmpty());
        return result;
    }

    /**
     * Reads the first fgptas_audit_init row with no filter and returns null when there is none,
     * which syncCvp reports as missing configuration.
     */
    private static CvpLlmConfig readConfig() {
        DynamicObject initInfo = QueryServiceHelper.queryOne("fgptas_audit_init",
                "cvp_extract_way,cvp_multi_model,cvp_docparse_model,cvp_text_model", null);
        if (initInfo == null) {
            return null;
        }
        CvpLlmConfig config = new CvpLlmConfig();
        config.setExtractWay(initInfo.getString("cvp_extract_way"));
        config.setMultiModel(initInfo.getString("cvp_multi_model"));
        config.setDocParseModel(initInfo.getString("cvp_docparse_model"));
        config.setTextModel(initInfo.getString("cvp_text_model"));
        return config;
    }
}
