/*
 * Reply of createSmartLink, and Gson fills smartDeepLink by name.
 */
package io.pelrovex.sdk.model.smartlinks;

public class SmartDeepLinkResponse {
    private String smartDeepLink;

    public String getSmartDeepLink() {
        return smartDeepLink;
    }
}
