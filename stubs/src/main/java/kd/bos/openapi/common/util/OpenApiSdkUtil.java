// Stand-in for the host's open API client. The remote APIs it reaches are stand-ins too, run in
// process on the store: the talent match service's batchMatchResult, answered from tsm_matchtask
// records, and the AI agent service, which is no model: it replies with the agent's name and what
// it was told, and keeps each agent's messages.
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenApiSdkUtil {

    private static final Map<String, List<Map<String, Object>>> HISTORY = new HashMap<>();

    public static OpenApiResult invoke(String path, Map<String, Object> params) {
        if ("/v2/tsm/openapi/position/batchMatchResult".equals(path)) {
            List<Map<String, Object>> tasks = new ArrayList<>();
            for (Object id : (List<?>) params.get("idList")) {
                DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "tsm_matchtask");
                if (task != null) {
                    tasks.add(Map.of("mainTaskId", task.getString("id"), "taskStatus", task.getString("taskStatus"),
                        "resultList", task.get("resultList")));
                }
            }
            return new OpenApiResult(true, null, tasks);
        }
        if (!path.startsWith("/v2/ai/agent/")) {
            return new OpenApiResult(false, "unknown API: " + path, null);
        }
        String agentId = String.valueOf(params.get("agentId"));
        DynamicObject agent = BusinessDataServiceHelper.loadSingle(agentId, "ai_agent");
        if (agent == null) {
            return new OpenApiResult(false, "unknown agent: " + agentId, null);
        }
        List<Map<String, Object>> history = HISTORY.computeIfAbsent(agentId, id -> new ArrayList<>());
        switch (path.substring("/v2/ai/agent/".length())) {
            case "chat":
                String reply = agent.getString("name") + " received: " + params.get("content");
                history.add(Map.of("role", "user", "content", String.valueOf(params.get("content"))));
                history.add(Map.of("role", "assistant", "content", reply));
                return new OpenApiResult(true, null, Map.of("agentId", agentId, "status", params.get("status"), "content", reply));
            case "history":
                return new OpenApiResult(true, null, new ArrayList<>(history));
            case "info":
                return new OpenApiResult(true, null, new LinkedHashMap<>(agent.getValues()));
            default:
                return new OpenApiResult(false, "unknown API: " + path, null);
        }
    }
}
