/*
 * Body of toggleNotifications: the user and device token to switch, and whether notifications are
 * enabled.
 */
package io.pelrovex.sdk.model;

public class ToggleNotificationRequest {
    private final String userId;
    private final String deviceToken;
    private final boolean enabled;

    public ToggleNotificationRequest(String userId, String deviceToken, boolean enabled) {
        this.userId = userId;
        this.deviceToken = deviceToken;
        this.enabled = enabled;
    }
}
