/*
 * Drives the whole SDK flow once against a backend started in the test. It initializes, creates a
 * smart link, opens it as a browser would, matches it, logs an event, opens a push, foregrounds
 * the app, logs a purchase and reads the user data. Each SDK call gets its own Callback and is
 * awaited before the next one starts, so the steps run strictly in order and each printout shows
 * the result of that step.
 */
package io.pelrovex.example;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import io.pelrovex.sdk.controller.Pelrovex;
import io.pelrovex.sdk.controller.PelrovexPushReceiver;
import io.pelrovex.sdk.model.SmartDeepLinkCreator;
import io.pelrovex.sdk.model.deferredlinking.DeferredDeepLinkingResponse;
import io.pelrovex.sdk.util.Config;
import io.pelrovex.stubs.server.BackendStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the app's part against the stand-in backend, under Robolectric.
 * Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn(0);
        backend.addProject("demo-app", "demo-key", "shop");
        backend.start();
        // This must come before initialize, because Config builds every URL from this pattern and
        // the SDK would otherwise call the default host.
        Config.setApiUrlPattern(backend.apiUrlPattern());
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device a fixed ANDROID_ID, which Utils.getAndroidID reads back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        Callback<Void> initialized = new Callback<>();
        Pelrovex.initialize(app, "demo-app", "demo-key", null, true, initialized);
        // await returns the Callback itself, so this prints "ok: null" on success or the failure
        // message.
        System.out.println("initialize: " + initialized.await() + ", user " + Pelrovex.getUserId());

        Callback<String> link = new Callback<>();
        Pelrovex.createSmartLink(new SmartDeepLinkCreator("spring-sale", "shop://sale", Collections.singletonMap("campaign", "spring")), link);
        System.out.println("createSmartLink: " + link.await());

        // A person taps the link in a browser before the app's first run.
        HttpURLConnection browser = (HttpURLConnection) new URL(link.data).openConnection();
        // The browser request carries the WebView's user agent string instead of the default one
        // from HttpURLConnection.
        browser.setRequestProperty("User-Agent", new WebView(app).getSettings().getUserAgentString());
        // Calling getResponseCode is what actually sends the request.
        System.out.println("browser opened the link: HTTP " + browser.getResponseCode());

        Callback<DeferredDeepLinkingResponse> match = new Callback<>();
        Pelrovex.matchLink(match);
        match.await();
        // When nothing matched, all three values print as null.
        System.out.println("matchLink: " + match.data.getSmartLinkId() + " " + match.data.getSmartLinkUrl() + " " + match.data.getExtraData());

        Bundle bundle = new Bundle();
        bundle.putString("item", "shoes");
        Callback<Void> event = new Callback<>();
        Pelrovex.logEvent("viewItem", "Viewed shoes", bundle, event);
        System.out.println("logEvent: " + event.await() + ", stand-in has " + backend.events());

        // A push is opened, then the app comes to the foreground and a purchase follows.
        Intent push = new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", "{\"campaignId\":\"c-42\",\"campaignName\":\"Spring\"}");
        new PelrovexPushReceiver().onReceive(app, push);
        // Waiting until the backend holds a push status keeps the "opened" record ahead of
        // onAppForegrounded and the purchase.
        Callback.waitFor(() -> !backend.pushStatuses().isEmpty());
        Pelrovex.onAppForegrounded();

        Callback<Void> purchase = new Callback<>();
        // Logged after the push was opened and the app foregrounded, so the purchase falls in the
        // session that keeps that push's campaign.
        Pelrovex.logPurchase("shoes", 49.9f, "EUR", purchase);
        System.out.println("logPurchase: " + purchase.await() + ", stand-in has " + backend.purchases());
        System.out.println("push statuses: " + backend.pushStatuses());

        Callback<Map<String, Object>> userData = new Callback<>();
        Pelrovex.getUserData(userData);
        System.out.println("getUserData: " + userData.await());
        backend.stop();
    }
}
