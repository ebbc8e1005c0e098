/*
 * Static URL builders for every backend call. API endpoints start from API_URL, which puts a
 * subdomain into the one mutable pattern. Parse cloud functions are appended to the server URL
 * that comes with the stored credentials. The pattern is read each time a URL is built, so
 * setApiUrlPattern affects every URL built afterwards, including Injector's base URL.
 */
package io.pelrovex.sdk.util;

/**
 * Builds every URL the SDK calls. API hosts come from one pattern with the subdomain in it; the
 * app's Parse server URL comes with the credentials.
 */
public class Config {
    public static final String API_SUBDOMAIN = "api";

    /**
     * A second %s would make String.format throw for lack of an argument, and a pattern with no %s
     * yields the same host for every subdomain.
     */
    private static String apiUrlPattern = "https://%s.pelrovex.io/";

    /**
     * Points the SDK at another backend: a URL with %s where the subdomain goes.
     */
    public static void setApiUrlPattern(String pattern) {
        apiUrlPattern = pattern;
    }

    /**
     * The API host for a subdomain; an empty one means API_SUBDOMAIN.
     */
    public static String API_URL(String subDomain) {
        // For example, the subdomain "shop" goes where %s stands, while null and "" both fall back
        // to "api".
        return String.format(apiUrlPattern, subDomain == null || subDomain.isEmpty() ? API_SUBDOMAIN : subDomain);
    }

    private static String parseFunction(String parseServerUrl, String name) {
        // Plain concatenation adds no slash, so the server URL must end with one. A URL ending in
        // "parse/" gives "parse/functions/initUser".
        return parseServerUrl + "functions/" + name;
    }

    public static String CREDENTIALS_URL(String projectId, String subDomain) {
        return API_URL(subDomain) + "projects/" + projectId + "/credentials";
    }

    public static String CREDENTIALS_URL(String projectId) {
        // The one-argument form always targets API_SUBDOMAIN.
        return CREDENTIALS_URL(projectId, API_SUBDOMAIN);
    }

    public static String SMART_LINK_MATCH(String appSubDomainName) {
        // Matching goes to the app's own subdomain, unlike link creation, automators and push
        // status, which always use API_SUBDOMAIN.
        return API_URL(appSubDomainName) + "smartLinkMatch";
    }

    public static String SMART_LINK_CREATE(String projectId) {
        return API_URL(API_SUBDOMAIN) + "projects/" + projectId + "/smartlinks";
    }

    public static String LANDING_PAGE_CREATE(String projectId) {
        return API_URL(API_SUBDOMAIN) + "projects/" + projectId + "/landingpages";
    }

    public static String AUTOMATOR(String projectId, String automatorName, String userId) {
        return API_URL(API_SUBDOMAIN) + "projects/" + projectId + "/automators/" + automatorName + "/users/" + userId;
    }

    public static String LOG_EVENT(String projectId, String userId, String subDomain) {
        // Events go to the given subdomain, and a null or empty one falls back to the API host.
        return API_URL(subDomain) + "projects/" + projectId + "/users/" + userId + "/events";
    }

    public static String RECORD_PUSH_STATUS(String projectId) {
        return API_URL(API_SUBDOMAIN) + "projects/" + projectId + "/push/status";
    }

    public static String INIT_USER(String parseServerUrl) {
        return parseFunction(parseServerUrl, "initUser");
    }

    public static String UPDATE_USER_INFO(String parseServerUrl) {
        return parseFunction(parseServerUrl, "updateUser");
    }

    public static String UPDATE_MATCHING_DATA(String parseServerUrl) {
        return parseFunction(parseServerUrl, "updateMatchingData");
    }

    public static String GET_USER_INFO(String parseServerUrl) {
        return parseFunction(parseServerUrl, "getUserInfo");
    }

    public static String LOG_PURCHASE(String parseServerUrl) {
        return parseFunction(parseServerUrl, "logPurchase");
    }

    public static String TOGGLE_NOTIFICATIONS(String parseServerUrl) {
        return parseFunction(parseServerUrl, "toggleNotifications");
    }

    public static String NOTIFICATION_INIT(String parseServerUrl) {
        return parseFunction(parseServerUrl, "initNotifications");
    }

    public static String UPDATE_USER_ID(String parseServerUrl) {
        return parseFunction(parseServerUrl, "updateUserId");
    }
}
