/*
 * Decoded by Gson from the smartLinkMatch reply. extraData holds the matched link's params, and
 * smartLinkId and smartLinkUrl identify the link.
 */
package io.pelrovex.sdk.model.deferredlinking;

/**
 * The smart link matched to this install. All fields stay null when nothing matched.
 */
public class DeferredDeepLinkingResponse {
    private ExtraData extraData;
    private String smartLinkId;
    private String smartLinkUrl;

    public ExtraData getExtraData() {
        return extraData;
    }

    public String getSmartLinkId() {
        return smartLinkId;
    }

    public String getSmartLinkUrl() {
        return smartLinkUrl;
    }
}
