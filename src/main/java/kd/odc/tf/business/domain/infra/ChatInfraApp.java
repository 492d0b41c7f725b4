/*
 * Calls the AI agent OpenAPI paths for chat, history and agent info, and returns each result's
 * data cast to the shape its caller expects.
 */
package kd.odc.tf.business.domain.infra;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

/**
 * 对话：把请求交给 AI 助手服务，返回其数据；服务答复失败时抛出其消息
 */
public class ChatInfraApp {

    public Map<String, Object> chat(Map<String, Object> param) {
        return (Map<String, Object>) invoke("/v2/ai/agent/chat", param);
    }

    public List<Map<String, Object>> getHistory(String agentId) {
        return (List<Map<String, Object>>) invoke("/v2/ai/agent/history", Map.of("agentId", agentId));
    }

    public Map<String, Object> getAIInfo(String agentId) {
        return (Map<String, Object>) invoke("/v2/ai/agent/info", Map.of("agentId", agentId));
    }

    /**
     * A result whose status is false becomes an IllegalStateException carrying its message;
     * otherwise the data is returned as is.
     */
    private static Object invoke(String path, Map<String, Object> params) {
        OpenApiResult result = OpenApiSdkUtil.invoke(path, params);
        if (!result.isStatus()) {
            throw new IllegalStateException(result.getMessage());
        }
        return result.getData();
    }
}
