// Stand-in for the host gateway's request context: the response of the request in progress,
// whose HTTP status the gateway stand-in reads after the controller returns.
package kd.bos.openapi.service.context;

import lombok.Data;

public class ServiceApiContext {

    private static final ThreadLocal<Response> RESPONSE = ThreadLocal.withInitial(Response::new);

    public static Response getResponse() {
        return RESPONSE.get();
    }

    @Data
    public static class Response {
        private int httpStatus = 200;
    }
}
