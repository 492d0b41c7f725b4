/*
 * Tests the chat controller against saved ai_agent records. It covers replies, message history in
 * order, agent info, and the rejection of requests that lack a required key.
 */
package kd.odc.tf.webapi.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

class CommonChatControllerTest {

    private final CommonChatController controller = new CommonChatController();

    /**
     * Saves a new agent named Planner and returns its id, so each test talks to a fresh agent.
     */
    private static String agent() {
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("ai_agent");
        agent.set("name", "Planner");
        SaveServiceHelper.save(new DynamicObject[] {agent});
        return agent.getString("id");
    }

    @Test
    void chatRepliesWithAgentNameAndMessage() {
        Map<String, Object> reply = controller.chat(Map.of("agentId", agent(), "status", "open", "content", "hi")).getData();
        assertEquals("Planner received: hi", reply.get("content"));
    }

    @Test
    void historyKeepsMessagesInOrder() {
        String agentId = agent();
        controller.chat(Map.of("agentId", agentId, "status", "open", "content", "one"));
        controller.chat(Map.of("agentId", agentId, "status", "open", "content", "two"));
        List<Map<String, Object>> history = controller.chatHistory(Map.of("agentId", agentId)).getData();
        // The history is expected to list each message followed by its reply, oldest first.
        assertEquals(List.of("one", "Planner received: one", "two", "Planner received: two"),
            history.stream().map(message -> message.get("content")).toList());
    }

    @Test
    void aiInfoReturnsAgentAndFailsForUnknownOne() {
        String agentId = agent();
        assertEquals("Planner", controller.getAiInfo(Map.of("agentId", agentId)).getData().get("name"));
        // An unknown agent id is expected to surface as an IllegalStateException rather than as an
        // error code.
        assertThrows(IllegalStateException.class, () -> controller.getAiInfo(Map.of("agentId", "0")));
    }

    @Test
    void missingKeyFailsWithoutCall() {
        String agentId = agent();
        // Without a status, the chat call is expected to fail with error code -1, and so is the
        // info call without an agentId; the empty history shows the chat was never sent.
        assertEquals("-1", controller.chat(Map.of("agentId", agentId, "content", "hi")).getErrorCode());
        assertEquals("-1", controller.getAiInfo(Map.of()).getErrorCode());
        assertEquals(List.of(), controller.chatHistory(Map.of("agentId", agentId)).getData());
    }
}
