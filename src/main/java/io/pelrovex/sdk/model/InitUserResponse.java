/*
 * Decoded from the initUser reply by Gson, which fills the private fields by name. result is null
 * if the reply lacks it, and returningUser defaults to false.
 */
package io.pelrovex.sdk.model;

/**
 * Parse's cloud function answer: {"result": {"userId": ..., "returningUser": ...}}.
 */
public class InitUserResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String userId;
        private boolean returningUser;

        public String getUserId() {
            return userId;
        }

        public boolean isReturningUser() {
            return returningUser;
        }
    }
}
