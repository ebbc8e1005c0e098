/*
 * Body of createLandingPage, which Gson serializes field by field. The reply comes back as
 * LandingPageResponse.
 */
package io.pelrovex.sdk.model;

/**
 * What the backend needs to make a landing page: its title and the link it sends visitors to.
 */
public class LandingPage {
    private final String title;
    private final String targetUrl;

    public LandingPage(String title, String targetUrl) {
        this.title = title;
        this.targetUrl = targetUrl;
    }
}
