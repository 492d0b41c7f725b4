// Stand-in for the host gateway's result of a custom API: what the controllers return.
package kd.bos.openapi.common.result;

import lombok.Data;

@Data
public class CustomApiResult<T> {

    private boolean status;

    private String errorCode;

    private String message;

    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setStatus(true);
        result.setErrorCode("0");
        result.setData(data);
        return result;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }
}
