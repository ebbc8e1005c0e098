/*
 * Checks how events, purchases, user data, user id changes and automators reach the backend,
 * reading what the backend stored rather than what the SDK returned. Each test initializes first,
 * which creates the user that the backend's event, purchase and automator handlers require, or
 * they answer 404.
 */
package io.pelrovex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import io.pelrovex.example.Callback;
import io.pelrovex.sdk.model.SmartDeepLinkCreator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class UserAndEventTest extends PelrovexTestBase {

    /**
     * One-entry Bundle of string extras used as event params.
     */
    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * Params of the newest stored event; the backend appends events in arrival order.
     */
    private Map<?, ?> lastEventParams() {
        List<Map<String, Object>> events = backend.events();
        return (Map<?, ?>) events.get(events.size() - 1).get("params");
    }

    @Test
    public void logEventFlagsConversionOnlyWhenTypeIsTheEventName() {
        initialize();
        Callback<Void> signup = new Callback<>();
        Pelrovex.logEvent("signup", "Signed up", bundle("conversionType", "signup"), signup);
        assertNull(signup.await().error);
        // The conversionType equals the event name, so the stored params must include isConversion
        // set to true.
        assertEquals(true, lastEventParams().get("isConversion"));

        Callback<Void> other = new Callback<>();
        Pelrovex.logEvent("share", "Shared", bundle("conversionType", "signup"), other);
        other.await();
        assertEquals("signup", lastEventParams().get("conversionType"));
        // A different event name keeps conversionType as a plain param and adds no isConversion
        // key at all.
        assertFalse(lastEventParams().containsKey("isConversion"));
    }

    @Test
    public void namedEventsAreStoredWithTitleAndBundle() {
        initialize();
        // Each call reports to its own callback, so all five are awaited separately below.
        List<Callback<Void>> callbacks = Arrays.asList(new Callback<>(), new Callback<>(), new Callback<>(), new Callback<>(), new Callback<>());
        Pelrovex.logScreenView("Home", bundle("tab", "1"), callbacks.get(0));
        Pelrovex.logSearch("shoes", bundle("tab", "1"), callbacks.get(1));
        Pelrovex.logAddToCart("sneaker", bundle("tab", "1"), callbacks.get(2));
        Pelrovex.logInitiateCheckout("cart-9", bundle("tab", "1"), callbacks.get(3));
        Pelrovex.logCompleteRegistration("email", bundle("tab", "1"), callbacks.get(4));
        callbacks.forEach(callback -> assertNull(callback.await().error));

        // Events named firstOpen are left out; toMap throws on a duplicate name, so each helper
        // must store a distinct event name.
        Map<Object, Object> titles = backend.events().stream().filter(event -> !"firstOpen".equals(event.get("name")))
                .peek(event -> assertEquals("1", ((Map<?, ?>) event.get("params")).get("tab")))
                .collect(Collectors.toMap(event -> event.get("name"), event -> event.get("title")));
        Map<Object, Object> expected = new HashMap<>();
        // The stored names differ in style per helper, and each title is the helper's first
        // argument.
        expected.put("screenView", "Home");
        expected.put("Search", "shoes");
        expected.put("Added to Cart", "sneaker");
        expected.put("Initiated Checkout", "cart-9");
        expected.put("CompleteRegistration", "email");
        assertEquals(expected, titles);
    }

    @Test
    public void logPurchaseRecordsAmountCurrencyAndSessionParams() throws Exception {
        initialize();
        // The tap and match store the campaign param, which the purchase record must then carry.
        matchTappedLink(new SmartDeepLinkCreator("sale", "shop://sale", Collections.singletonMap("campaign", "spring")), new Callback<>());
        Callback<Void> purchase = new Callback<>();
        Pelrovex.logPurchase("shoes", 9.99f, "EUR", purchase);

        assertNull(purchase.await().error);
        Map<String, Object> stored = backend.purchases().get(0);
        // The amount arrives as the string 9.99, so it is compared as text, not as a float.
        assertEquals("9.99", stored.get("amount"));
        assertEquals("EUR", stored.get("currency"));
        assertEquals("shoes", stored.get("productName"));
        assertEquals("spring", stored.get("campaign"));
        assertEquals(Pelrovex.getUserId(), stored.get("userId"));
    }

    @Test
    public void userDataIsMergedAndReadBackButNotWhenEmpty() {
        initialize();
        Map<String, String> userData = new HashMap<>();
        userData.put("plan", "gold");
        Callback<Void> updated = new Callback<>();
        Pelrovex.updateUserData(userData, updated);
        assertNull(updated.await().error);

        Callback<Map<String, Object>> read = new Callback<>();
        Pelrovex.getUserData(read);
        // getUserInfo returns the whole stored profile, so fields sent at start come back too;
        // deviceId equals the Android id set in the base class.
        assertEquals("gold", read.await().data.get("plan"));
        assertEquals("device-1", read.data.get("deviceId"));

        Callback<Void> empty = new Callback<>();
        Pelrovex.updateUserData(new HashMap<>(), empty);
        // An empty map fails with exactly this message.
        assertEquals("userData cannot be null or empty", empty.await().error.getMessage());
    }

    @Test
    public void updateUserIdRenamesTheUser() {
        initialize();
        String oldId = Pelrovex.getUserId();
        Callback<String> renamed = new Callback<>();
        Pelrovex.updateUserId("alice@example.org", renamed);

        assertEquals("alice@example.org", renamed.await().data);
        assertEquals("alice@example.org", Pelrovex.getUserId());
        // The backend moves the profile to the new key, so the old id is gone.
        assertTrue(backend.users().containsKey("alice@example.org"));
        assertFalse(backend.users().containsKey(oldId));
    }

    @Test
    public void automatorIsFiredThenCancelled() {
        initialize();
        // The backend keys fired automators by project, automator name and user id, joined with
        // slashes.
        String key = PROJECT + "/welcome/" + Pelrovex.getUserId();
        Callback<Void> fired = new Callback<>();
        Pelrovex.fireAutomator("welcome", Collections.singletonMap("coupon", "W10"), fired);
        assertNull(fired.await().error);
        assertEquals("W10", backend.automators().get(key).get("coupon"));

        Callback<Void> cancelled = new Callback<>();
        Pelrovex.cancelAutomator("welcome", cancelled);
        assertNull(cancelled.await().error);
        // Cancel removes the entry; cancelling again would get a 404 from the backend.
        assertFalse(backend.automators().containsKey(key));
    }
}
