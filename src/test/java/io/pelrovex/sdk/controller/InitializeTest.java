/*
 * Exercises Pelrovex.initialize against the backend held by PelrovexTestBase. It checks what
 * reaches the backend through backend.calls, users, events and the stored profile. The cases are
 * calls before initialize, a repeat app start that must reuse the stored credentials and user,
 * initialize without ad tracking, a wrong key, and registering again after clearLocalStorage.
 */
package io.pelrovex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import io.pelrovex.example.Callback;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class InitializeTest extends PelrovexTestBase {

    private List<String> eventNames() {
        // Events arrive as maps, and their "name" values are compared to count one-time events
        // such as firstOpen.
        return backend.events().stream().map(event -> (String) event.get("name")).collect(Collectors.toList());
    }

    @Test
    public void jobsReportNotInitializedBeforeInitialize() {
        Callback<Void> event = new Callback<>();
        Pelrovex.logEvent("open", "Open", new Bundle(), event);

        // A job run before initialize fails through its callback instead of throwing, and the user
        // id stays "".
        assertEquals("Pelrovex SDK is not initialized", event.await().error.getMessage());
        assertEquals("", Pelrovex.getUserId());
    }

    @Test
    public void initializeRegistersUserWithProfileOnce() throws Exception {
        initialize();

        Map<String, Object> profile = profile();
        assertNotNull(profile);
        assertEquals("device-1", profile.get("deviceId"));
        assertFalse(((String) profile.get("madid")).isEmpty());
        assertFalse(((String) profile.get("fcmToken")).isEmpty());
        assertEquals("false", profile.get("registered"));
        // The counter reads "1" because PreferencesManager raised it from 0 on this first start.
        assertEquals("1", profile.get("usagecounter"));
        // firstOpen can arrive after initialize reports success, so the test polls for it.
        Callback.waitFor(() -> eventNames().contains("firstOpen"));

        // The next app start finds the stored credentials and user.
        newAppStart();
        initialize();

        // One call each across two starts shows that the second initialize used the saved
        // credentials and user id.
        assertEquals(1, Collections.frequency(backend.calls(), "credentials"));
        assertEquals(1, Collections.frequency(backend.calls(), "initUser"));
        assertEquals(1, backend.users().size());
        // The PreferencesManager built for the second start raised the counter to 2.
        assertEquals("2", profile().get("usagecounter"));
    }

    @Test
    public void subdomainInitializeWithoutAdTrackingSendsNoAdvertisingId() {
        Callback<Void> initialized = new Callback<>();
        // This overload is called with false for a start without ad tracking, so the profile gets
        // no madid.
        Pelrovex.initialize(app, PROJECT, KEY, false, initialized, LINK_SUBDOMAIN);

        assertNull(initialized.await().error);
        assertTrue(backend.calls().contains("credentials"));
        assertNotNull(profile().get("fcmToken"));
        assertFalse(profile().containsKey("madid"));
    }

    @Test
    public void wrongAppKeyReachesFailure() {
        assertNotNull(initialize("wrong-key").error);
        // A failed initialize saves no user id and registers no user.
        assertEquals("", Pelrovex.getUserId());
        assertTrue(backend.users().isEmpty());
    }

    @Test
    public void afterClearLocalStorageTheDeviceRegistersAgainAsReturningUser() throws Exception {
        initialize();
        String userId = Pelrovex.getUserId();
        Callback.waitFor(() -> eventNames().contains("firstOpen"));

        Pelrovex.clearLocalStorage();
        initialize();
        Callback<Void> later = new Callback<>();
        // A null bundle is accepted. Awaiting this event gives any first-run event time to reach
        // the backend before the count.
        Pelrovex.logEvent("later", "", null, later);
        later.await();

        // clearLocalStorage drops the stored user, so initUser runs again, yet the backend hands
        // back the same id.
        assertEquals(2, Collections.frequency(backend.calls(), "initUser"));
        assertEquals(userId, Pelrovex.getUserId());
        // A returning user gets no second set of first-run defaults.
        assertEquals(1, Collections.frequency(eventNames(), "firstOpen"));
    }
}
