/*
 * Gson fills both fields by name from the payload, and any field missing from the JSON stays null.
 */
package io.pelrovex.sdk.model.push;

/**
 * The push payload, JSON under the intent's "com.parse.Data" extra.
 */
public class PushDataReceiveModel {
    private String campaignId;
    private String campaignName;

    public String getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }
}
