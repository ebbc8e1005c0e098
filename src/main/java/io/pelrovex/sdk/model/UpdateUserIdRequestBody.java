/*
 * Body of updateUserId. Gson sends the user id, the identifier and the api key under those field
 * names.
 */
package io.pelrovex.sdk.model;

public class UpdateUserIdRequestBody {
    private final String userId;
    private final String identifier;
    private final String apiKey;

    public UpdateUserIdRequestBody(String userId, String identifier, String apiKey) {
        this.userId = userId;
        this.identifier = identifier;
        this.apiKey = apiKey;
    }
}
