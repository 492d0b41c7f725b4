// Stand-in for the host's answer of a remote open API, as OpenApiSdkUtil returns it.
package kd.bos.openapi.common.result;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OpenApiResult {

    private boolean status;

    private String message;

    private Object data;
}
