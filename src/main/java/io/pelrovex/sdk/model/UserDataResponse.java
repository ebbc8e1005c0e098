/*
 * Decoded by Gson from the getUserInfo reply. result or userInfo is null when the reply lacks it,
 * so callers must check both.
 */
package io.pelrovex.sdk.model;

import java.util.Map;

/**
 * Parse's cloud function answer: {"result": {"userInfo": {...}}}.
 */
public class UserDataResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private Map<String, Object> userInfo;

        public Map<String, Object> getUserInfo() {
            return userInfo;
        }
    }
}
