/*
 * Reply of createLandingPage, and link is the only field Gson fills.
 */
package io.pelrovex.sdk.model.landingpages;

public class LandingPageResponse {
    private String link;

    public String getLink() {
        return link;
    }
}
