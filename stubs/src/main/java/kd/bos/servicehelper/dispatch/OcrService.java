/*
 * Replacement of the visual recognition service's OcrService, which cannot be had here: the extract
 * ways are the stored cvp_extract_way records (number, name), the models the cvp_model records
 * (extractway, kind: mutilModel, docExtractModel or LLMModel, number, name).
 */
package kd.bos.servicehelper.dispatch;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class OcrService {

    private OcrService() {
    }

    public static String queryIePlanExtractWay() {
        List<DynamicObject> ways = DataStore.load("cvp_extract_way", null);
        if (ways.isEmpty()) {
            return failure("未配置附件类型判断及内容提取方式。");
        }
        JSONArray extractWay = new JSONArray();
        ways.forEach(way -> extractWay.add(new JSONObject().fluentPut("value", way.getString("number")).fluentPut("desc", way.getString("name"))));
        return success(new JSONObject().fluentPut("extractWay", extractWay));
    }

    public static String queryIePlanModelList(String extractWay) {
        List<DynamicObject> models = DataStore.load("cvp_model", new QFilter[] {new QFilter("extractway", "=", extractWay)});
        if (models.isEmpty()) {
            return failure(String.format("提取方式%s没有可用的模型。", extractWay));
        }
        JSONObject data = new JSONObject().fluentPut("extractWay", extractWay)
                .fluentPut("mutilModel", new JSONArray()).fluentPut("docExtractModel", new JSONArray()).fluentPut("LLMModel", new JSONArray());
        models.forEach(model -> data.getJSONArray(model.getString("kind"))
                .add(new JSONObject().fluentPut("value", model.getString("number")).fluentPut("name", model.getString("name"))));
        return success(data);
    }

    private static String success(JSONObject data) {
        return new JSONObject().fluentPut("errorCode", "0").fluentPut("data", data).toJSONString();
    }

    private static String failure(String description) {
        return new JSONObject().fluentPut("errorCode", "1").fluentPut("description", description).toJSONString();
    }
}
