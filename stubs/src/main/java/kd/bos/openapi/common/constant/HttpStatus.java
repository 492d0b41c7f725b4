// Stand-in for the host gateway's HTTP status constants: the one the controllers use.
package kd.bos.openapi.common.constant;

public enum HttpStatus {
    BAD_REQUEST(400);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
