/*
 * Sent by Gson as the createSmartLink body under its field names. The reply arrives as a
 * SmartDeepLinkResponse.
 */
package io.pelrovex.sdk.model;

import java.util.Map;

/**
 * What the backend needs to make a smart link: its name, the deep link it opens in the app, and
 * the params a matched install receives.
 */
public class SmartDeepLinkCreator {
    private final String name;
    private final String deepLink;
    private final Map<String, String> params;

    public SmartDeepLinkCreator(String name, String deepLink, Map<String, String> params) {
        this.name = name;
        this.deepLink = deepLink;
        this.params = params;
    }
}
