/*
 * Carries a single message and serves both as the error passed to onFailure and as a decoded reply
 * body.
 */
package io.pelrovex.sdk.model;

public class BaseResponse {
    private String message;

    public BaseResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
