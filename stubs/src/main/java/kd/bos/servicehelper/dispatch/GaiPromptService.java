/* Replacement of the AI platform's GaiPromptService, which cannot be had here: sets the model of a stored gai_prompt record. */
package kd.bos.servicehelper.dispatch;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class GaiPromptService {

    private GaiPromptService() {
    }

    public static String updatePrompt(String requiredParams, String bizParams) {
        JSONObject biz = JSONObject.parseObject(bizParams);
        String llmNumber = biz.getString("llmNumber");
        DynamicObject prompt = DataStore.loadByPk("gai_prompt", biz.get("promptId"));
        JSONObject result = new JSONObject();
        if (prompt == null) {
            return result.fluentPut("status", false).fluentPut("errMsg", String.format("提示词%s不存在。", biz.get("promptId"))).toJSONString();
        }
        if (AiccService.getService(llmNumber) == null) {
            return result.fluentPut("status", false).fluentPut("errMsg", String.format("语言模型%s不存在。", llmNumber)).toJSONString();
        }
        prompt.set("llm", llmNumber);
        DataStore.save(prompt);
        return result.fluentPut("status", true).toJSONString();
    }
}
