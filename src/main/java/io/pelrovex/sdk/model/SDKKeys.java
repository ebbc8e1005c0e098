/*
 * Gson fills these fields from the credentials reply, and PreferencesManager also stores them as
 * JSON. The field names therefore fix both the wire format and the saved form.
 */
package io.pelrovex.sdk.model;

/**
 * The credentials the API hands out for a project: its id, the app's Parse server and the
 * subdomain its smart links live on.
 */
public class SDKKeys {
    private String appID;
    private String parseServerUrl;
    private String appSubDomainName;

    public String getAppID() {
        return appID;
    }

    public String getParseServerUrl() {
        return parseServerUrl;
    }

    public String getAppSubDomainName() {
        return appSubDomainName;
    }
}
