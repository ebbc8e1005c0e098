/*
 * Handles a push-open broadcast. It initializes the SDK for push with the application context,
 * reads the campaign from the intent's JSON payload into static fields, and then records the
 * "opened" status. The static fields are shared across the process, so the getters return the
 * campaign of the last push opened.
 */
package io.pelrovex.sdk.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import io.pelrovex.sdk.model.push.PushDataReceiveModel;

/**
 * Android calls this when a push is opened. It keeps the push's campaign, which a purchase in the
 * same foreground session is attributed to, and records the "opened" status.
 */
public class PelrovexPushReceiver extends BroadcastReceiver {
    private static String campaignId;
    private static String campaignName;

    public static String getCampaignId() {
        return campaignId;
    }

    public static void setCampaignId(String campaignId) {
        PelrovexPushReceiver.campaignId = campaignId;
    }

    public static String getCampaignName() {
        return campaignName;
    }

    public static void setCampaignName(String campaignName) {
        PelrovexPushReceiver.campaignName = campaignName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Pelrovex.initializeForPush(context.getApplicationContext());
        // A missing extra makes Gson return null, which leaves the stored campaign as it was. A
        // payload that lacks a field stores null for that field.
        PushDataReceiveModel pushData = new Gson().fromJson(intent.getStringExtra("com.parse.Data"), PushDataReceiveModel.class);
        if (pushData != null) {
            setCampaignId(pushData.getCampaignId());
            setCampaignName(pushData.getCampaignName());
        }
        // The status is recorded even when the payload could not be read, and no callback is
        // passed.
        Pelrovex.recordPushStatus("opened", intent, null);
    }
}
