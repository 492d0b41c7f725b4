/*
 * Exposes three POST endpoints that take a JSON map, check that agentId is present (and, for chat,
 * status and content too), and hand the request to a new ChatInfraApp. The controller holds no
 * state: each call builds its own ChatInfraApp, so requests share nothing here. Whatever the
 * application layer returns is wrapped unchanged in a success result. A missing key short-circuits
 * to a failure with code "-1" before any application call is made.
 */
package kd.odc.tf.webapi.infra;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.odc.tf.business.domain.infra.ChatInfraApp;

@ApiController(value = "CommonChatController", desc = "对话")
@Deprecated
public class CommonChatController {

    /**
     * 对话接口
     */
    @ApiPostMapping("/common_chat/chat")
    public CustomApiResult<@ApiResponseBody("响应结果") Map<String, Object>> chat(@ApiRequestBody("对话消息") Map<String, Object> param) {
        Object agentIdObj = param.get("agentId");
        Object statusObj = param.get("status");
        Object contentObj = param.get("content");

        // Only presence is checked: an empty string or any other non-null value passes for all
        // three keys. The whole map, extra keys included, goes on to chat.
        if (agentIdObj == null || statusObj == null || contentObj == null) {
            return CustomApiResult.fail("-1", ResManager.loadKDString("参数异常", "CommonChatController_0", "odc-tf-webapi"));
        }

        ChatInfraApp chatInfraApp = new ChatInfraApp();

        Map<String, Object> chat = chatInfraApp.chat(param);

        return CustomApiResult.success(chat);
    }

    /**
     * 获取历史消息
     */
    @ApiPostMapping("/common_chat/get_history")
    public CustomApiResult<@ApiResponseBody("响应结果") List<Map<String,Object>>> chatHistory(@ApiRequestBody("对话消息") Map<String, Object> param){

        Object agentIdObj = param.get("agentId");
        if (agentIdObj == null) {
            return CustomApiResult.fail("-1", ResManager.loadKDString("参数异常", "CommonChatController_0", "odc-tf-webapi"));
        }

        ChatInfraApp chatInfraApp = new ChatInfraApp();

        // agentId is turned into text with toString, so a number or a string in the JSON reaches
        // getHistory as the same string.
        return CustomApiResult.success(chatInfraApp.getHistory(agentIdObj.toString()));
    }

    @ApiPostMapping("/common_chat/getAIInfo")
    public CustomApiResult<@ApiResponseBody("响应结果") Map<String,Object>> getAiInfo(@ApiRequestBody("对话消息") Map<String, Object> param){

        Object agentIdObj = param.get("agentId");
        if (agentIdObj == null) {
            return CustomApiResult.fail("-1", ResManager.loadKDString("参数异常", "CommonChatController_0", "odc-tf-webapi"));
        }

        ChatInfraApp chatInfraApp = new ChatInfraApp();

        return CustomApiResult.success(chatInfraApp.getAIInfo(agentIdObj.toString()));

    }

}
