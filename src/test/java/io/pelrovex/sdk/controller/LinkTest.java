/*
 * Checks deferred deep linking against the local backend. A smart link is created, opened over
 * HTTP as this device's browser, and then matched. Its id and params must then reach the profile,
 * later events and notification channel records.
 */
package io.pelrovex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.pelrovex.example.Callback;
import io.pelrovex.sdk.model.LandingPage;
import io.pelrovex.sdk.model.SmartDeepLinkCreator;
import io.pelrovex.sdk.model.deferredlinking.DeferredDeepLinkingResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

public class LinkTest extends PelrovexTestBase {

    @Test
    public void tappedSmartLinkIsMatchedAndItsParamsTravelWithEvents() throws Exception {
        initialize();
        Callback<String> created = new Callback<>();
        DeferredDeepLinkingResponse match = matchTappedLink(new SmartDeepLinkCreator("sale", "shop://sale", Collections.singletonMap("campaign", "spring")), created).data;

        // Only one link was created, so the first key of the backend's link map is its id.
        String linkId = backend.links().keySet().iterator().next();
        String linkUrl = (String) backend.links().get(linkId).get("url");
        // The SDK's link must be the backend url plus a query keyed by the link id, with a
        // four-character alphanumeric value; Pattern.quote keeps the url literal.
        assertTrue(created.data, created.data.matches(Pattern.quote(linkUrl + "?" + linkId + "=") + "[A-Za-z0-9]{4}"));
        assertEquals(linkId, match.getSmartLinkId());
        assertEquals(linkUrl, match.getSmartLinkUrl());
        assertEquals(Collections.singletonList(Collections.singletonMap("campaign", "spring")), match.getExtraData().getParams());
        assertEquals(linkId, profile().get("smartlink_id"));

        // An event with no bundle still carries the stored matching params.
        Callback<Void> event = new Callback<>();
        Pelrovex.logEvent("view", "View", null, event);
        assertNull(event.await().error);
        List<Map<String, Object>> events = backend.events();
        // The newest stored event is this view, so its params show whether the campaign survived.
        assertEquals("spring", ((Map<?, ?>) events.get(events.size() - 1).get("params")).get("campaign"));
    }

    @Test
    public void matchWithoutTapIsOrganic() {
        initialize();
        Callback<DeferredDeepLinkingResponse> match = new Callback<>();
        // No tap was stored, so the backend answers 404, yet the SDK must still succeed with empty
        // link fields.
        Pelrovex.matchLink(match);

        assertNull(match.await().error);
        assertNull(match.data.getSmartLinkId());
        assertNull(match.data.getExtraData());

        Callback<Void> channel = new Callback<>();
        Pelrovex.createNotificationChannel("News", "news", channel);
        assertNull(channel.await().error);
        Map<String, Object> stored = backend.channels().get(0);
        // With no match, channels carry the literal id organic.
        assertEquals("organic", stored.get("smartLinkId"));
        assertEquals("news", stored.get("channelId"));
        assertEquals(Pelrovex.getUserId(), stored.get("userId"));
    }

    @Test
    public void createLandingPageGivesPageLink() {
        initialize();
        Callback<String> page = new Callback<>();
        Pelrovex.createLandingPage(new LandingPage("Spring sale", "shop://sale"), page);
        page.await();

        // The single stored page; its link is the backend-built url that the SDK must return.
        Map<String, Object> stored = backend.pages().values().iterator().next();
        assertEquals(stored.get("link"), page.data);
        assertEquals("Spring sale", stored.get("title"));
    }
}
