/* Replacement of the AI platform's AiccService, which cannot be had here: the language models are the stored ai_llm records. */
package kd.bos.servicehelper.dispatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class AiccService {

    private AiccService() {
    }

    public static List<Map<String, Object>> getLlmList() {
        return DataStore.load("ai_llm", null).stream().map(AiccService::toMap).collect(Collectors.toList());
    }

    public static Map<String, Object> getService(String number) {
        List<DynamicObject> found = DataStore.load("ai_llm", new QFilter[] {new QFilter("number", "=", number)});
        return found.isEmpty() ? null : toMap(found.get(0));
    }

    private static Map<String, Object> toMap(DynamicObject llm) {
        Map<String, Object> service = new HashMap<>();
        service.put("number", llm.getString("number"));
        service.put("name", llm.getString("name"));
        service.put("active", llm.get("active"));
        return service;
    }
}
