/*
 * Body of the initUser call. Gson sends the device's Android id, the user id and the app package
 * under the field names.
 */
package io.pelrovex.sdk.model;

public class InitUserRequestBody {
    private final String androidId;
    private final String userId;
    private final String packageName;

    public InitUserRequestBody(String androidId, String userId, String packageName) {
        this.androidId = androidId;
        this.userId = userId;
        this.packageName = packageName;
    }
}
