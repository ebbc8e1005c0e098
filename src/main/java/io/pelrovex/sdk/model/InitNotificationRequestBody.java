/*
 * Body of the initNotifications call. Gson serializes the four private fields under their own
 * names, so renaming a field changes the JSON the backend receives.
 */
package io.pelrovex.sdk.model;

public class InitNotificationRequestBody {
    private final String userId;
    private final String channelName;
    private final String channelId;
    private final String smartLinkId;

    public InitNotificationRequestBody(String userId, String channelName, String channelId, String smartLinkId) {
        this.userId = userId;
        this.channelName = channelName;
        this.channelId = channelId;
        this.smartLinkId = smartLinkId;
    }
}
