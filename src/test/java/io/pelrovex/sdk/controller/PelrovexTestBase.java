/*
 * Gives each test a fresh local backend, points the SDK's API url pattern at it and fixes the
 * Android id. newAppStart wipes the SDK's static in-memory fields by reflection, so only stored
 * state carries a user across starts. The helpers initialize, read the current user's profile, or
 * create, tap and match a smart link.
 */
package io.pelrovex.sdk.controller;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;
import android.webkit.WebView;

import io.pelrovex.example.Callback;
import io.pelrovex.sdk.model.SmartDeepLinkCreator;
import io.pelrovex.sdk.model.deferredlinking.DeferredDeepLinkingResponse;
import io.pelrovex.sdk.util.Config;
import io.pelrovex.stubs.server.BackendStandIn;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in backend for each test and gives the SDK a fresh app start on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PelrovexTestBase {
    static final String PROJECT = "app-1";
    static final String KEY = "key-1";
    static final String LINK_SUBDOMAIN = "shop";

    BackendStandIn backend;
    Application app;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the OS choose a free port; baseUrl reads the bound one back.
        backend = new BackendStandIn(0);
        backend.addProject(PROJECT, KEY, LINK_SUBDOMAIN);
        backend.start();
        Config.setApiUrlPattern(backend.apiUrlPattern());
        app = RuntimeEnvironment.getApplication();
        // A fixed Android id, so each start in a test presents the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        newAppStart();
        Pelrovex.onAppBackgrounded();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The SDK's in-memory state goes, as when the app's process starts again; stored state stays. */
    static void newAppStart() throws Exception {
        // Each name must match a static field of Pelrovex, or getDeclaredField throws
        // NoSuchFieldException.
        for (String name : new String[]{"context", "preferencesManager", "sdkKeys"}) {
            Field field = Pelrovex.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    Callback<Void> initialize(String appKey) {
        Callback<Void> callback = new Callback<>();
        Pelrovex.initialize(app, PROJECT, appKey, null, true, callback);
        return callback.await();
    }

    void initialize() {
        Callback<Void> result = initialize(KEY);
        // The callback's toString becomes the failure message.
        assertNull(result.toString(), result.error);
    }

    Map<String, Object> profile() {
        return backend.users().get(Pelrovex.getUserId());
    }

    /** Creates a smart link, taps it as a browser on this device would, and matches it. */
    Callback<DeferredDeepLinkingResponse> matchTappedLink(SmartDeepLinkCreator smartLink, Callback<String> created) throws Exception {
        Pelrovex.createSmartLink(smartLink, created);
        HttpURLConnection browser = (HttpURLConnection) new URL(created.await().data).openConnection();
        // The backend matches a tap by IP and User-Agent, so this agent must equal the one on the
        // SDK's match request.
        browser.setRequestProperty("User-Agent", new WebView(app).getSettings().getUserAgentString());
        // getResponseCode sends the request; without it no tap is stored.
        browser.getResponseCode();
        Callback<DeferredDeepLinkingResponse> match = new Callback<>();
        Pelrovex.matchLink(match);
        return match.await();
    }
}
