/*
 * Checks pushes end to end. An open is recorded before the SDK initializes, and a purchase made in
 * the foreground becomes that push's conversion while a backgrounded one does not. Explicit
 * statuses and notification settings must also reach the backend.
 */
package io.pelrovex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import io.pelrovex.example.Callback;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PushTest extends PelrovexTestBase {

    /**
     * JSON for the com.parse.Data extra, carrying the campaign id and name the receiver reads.
     */
    private static final String PAYLOAD = "{\"campaignId\":\"c-42\",\"campaignName\":\"Spring\"}";

    @Test
    public void openedPushIsRecordedAndForegroundPurchaseIsItsConversion() throws Exception {
        initialize();
        String userId = Pelrovex.getUserId();
        // Drops in-memory state but keeps stored state, so the receiver runs as on a cold start
        // and the status must still name the earlier user.
        newAppStart();

        // The push opens the app: Android calls the receiver before the app initializes.
        new PelrovexPushReceiver().onReceive(app, new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", PAYLOAD));
        // The receiver reports with no callback, so the test polls the backend until a status
        // arrives.
        Callback.waitFor(() -> !backend.pushStatuses().isEmpty());
        Map<String, Object> opened = backend.pushStatuses().get(0);
        assertEquals("opened", opened.get("action"));
        assertEquals("c-42", opened.get("campaignId"));
        assertEquals(userId, opened.get("userId"));
        assertEquals("Spring", PelrovexPushReceiver.getCampaignName());

        initialize();
        Pelrovex.onAppForegrounded();
        Callback<Void> purchase = new Callback<>();
        Pelrovex.logPurchase("shoes", 49.5f, "EUR", purchase);
        assertNull(purchase.await().error);
        List<Map<String, Object>> statuses = backend.pushStatuses();
        assertEquals(2, statuses.size());
        assertEquals("conversion", statuses.get(1).get("action"));
        // 49.5f widens to exactly 49.5, and Gson reads JSON numbers into a Map as Double, so the
        // values compare equal.
        assertEquals(49.5, statuses.get(1).get("value"));

        Pelrovex.onAppBackgrounded();
        Callback<Void> later = new Callback<>();
        Pelrovex.logPurchase("socks", 5f, "EUR", later);
        assertNull(later.await().error);
        // The backgrounded purchase adds no status, and the receiver no longer holds a campaign
        // id.
        assertEquals(2, backend.pushStatuses().size());
        assertNull(PelrovexPushReceiver.getCampaignId());
    }

    @Test
    public void recordPushStatusStoresExplicitStatusAndRefusesIntentWithoutPayload() {
        initialize();
        Callback<Void> dismissed = new Callback<>();
        Pelrovex.recordPushStatus("dismissed", 0f, "c-7", dismissed);
        assertNull(dismissed.await().error);
        assertEquals("dismissed", backend.pushStatuses().get(0).get("action"));
        assertEquals("c-7", backend.pushStatuses().get(0).get("campaignId"));

        Callback<Void> noPayload = new Callback<>();
        Pelrovex.recordPushStatus("opened", new Intent("com.parse.push.intent.OPEN"), noPayload);
        // Without com.parse.Data the call fails, and the backend still holds only the dismissed
        // status.
        assertNotNull(noPayload.await().error);
        assertEquals(1, backend.pushStatuses().size());
    }

    @Test
    public void enableNotificationsStoresTokenAndState() {
        initialize();
        Callback<Void> enabled = new Callback<>();
        Pelrovex.enableNotifications(true, "token-1", enabled);
        assertNull(enabled.await().error);
        assertEquals("token-1", profile().get("deviceToken"));
        assertEquals(true, profile().get("notificationsEnabled"));

        Callback<Void> disabled = new Callback<>();
        Pelrovex.enableNotifications(false, "token-1", disabled);
        assertNull(disabled.await().error);
        assertEquals(false, profile().get("notificationsEnabled"));
    }
}
