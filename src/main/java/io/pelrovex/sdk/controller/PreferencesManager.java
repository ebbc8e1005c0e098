/*
 * Typed getters and setters over the private "pelrovex" SharedPreferences file, one key per value.
 * Gson turns the credentials and the matching data into JSON strings. Every write goes through
 * apply, so it reaches the in-memory preferences at once and the disk later. Each construction
 * bumps the usage counter, so building more than one per app start would overcount.
 */
package io.pelrovex.sdk.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.pelrovex.sdk.model.SDKKeys;
import io.pelrovex.sdk.model.deferredlinking.ExtraData;

/**
 * The SDK's local state in SharedPreferences. It is created once per app start, which the usage
 * counter counts.
 */
class PreferencesManager {
    /**
     * These are the key names in the file, and renaming one loses the value already stored under
     * the old name.
     */
    private static final String PROJECT_ID = "projectId";
    private static final String API_KEY = "apiKey";
    private static final String USER_ID = "userId";
    private static final String SUB_DOMAIN = "subDomain";
    private static final String CREDENTIALS = "credentials";
    private static final String EXTRA_MATCHING_DATA = "extraMatchingData";
    private static final String SMART_LINK_ID = "smartLinkId";
    private static final String SDL = "sdl";
    private static final String FIRST_RUN = "firstRun";
    private static final String RETURNING_USER = "returningUser";
    private static final String TRACK_ADVERTISING_ID = "trackAdvertisingId";
    private static final String USAGE_COUNT = "usageCount";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    PreferencesManager(Context context) {
        preferences = context.getSharedPreferences("pelrovex", Context.MODE_PRIVATE);
        // Reads the old count before writing it back, so a fresh install goes from 0 to 1 and the
        // next start goes to 2, as InitializeTest expects.
        preferences.edit().putInt(USAGE_COUNT, getUsageCount() + 1).apply();
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key, including the usage counter. Afterwards isFirstRun is true again and the
     * counter restarts at the next construction.
     */
    void clear() {
        preferences.edit().clear().apply();
    }

    String getAppId() {
        // String values default to "" instead of null when they were never saved.
        return preferences.getString(PROJECT_ID, "");
    }

    void saveProjectId(String projectId) {
        putString(PROJECT_ID, projectId);
    }

    String getApiKey() {
        return preferences.getString(API_KEY, "");
    }

    void saveApiKey(String apiKey) {
        putString(API_KEY, apiKey);
    }

    String getUserId() {
        return preferences.getString(USER_ID, "");
    }

    void saveUserId(String userId) {
        putString(USER_ID, userId);
    }

    String getSubDomain() {
        return preferences.getString(SUB_DOMAIN, "");
    }

    void saveSubDomain(String subDomain) {
        putString(SUB_DOMAIN, subDomain);
    }

    SDKKeys getPelrovexCredentials() {
        // Returns null when no credentials were saved, because Gson gives null for a null string.
        return gson.fromJson(preferences.getString(CREDENTIALS, null), SDKKeys.class);
    }

    void savePelrovexCredentials(SDKKeys credentials) {
        putString(CREDENTIALS, gson.toJson(credentials));
    }

    ExtraData getExtraMatchingData() {
        ExtraData extraData = gson.fromJson(preferences.getString(EXTRA_MATCHING_DATA, null), ExtraData.class);
        // Never returns null: a missing value becomes an empty ExtraData, whose params list is
        // still null.
        return extraData != null ? extraData : new ExtraData();
    }

    void saveExtraMatchingData(ExtraData extraData) {
        putString(EXTRA_MATCHING_DATA, gson.toJson(extraData));
    }

    String getSmartLinkId() {
        return preferences.getString(SMART_LINK_ID, "");
    }

    void saveSmartLinkId(String smartLinkId) {
        putString(SMART_LINK_ID, smartLinkId);
    }

    void saveSDL(String sdl) {
        putString(SDL, sdl);
    }

    boolean isFirstRun() {
        // Defaults to true, so a fresh or cleared install counts as a first run until
        // setFirstRun(false) is called.
        return preferences.getBoolean(FIRST_RUN, true);
    }

    void setFirstRun(boolean firstRun) {
        putBoolean(FIRST_RUN, firstRun);
    }

    boolean isReturningUser() {
        return preferences.getBoolean(RETURNING_USER, false);
    }

    void setReturningUser(boolean returningUser) {
        putBoolean(RETURNING_USER, returningUser);
    }

    boolean isTrackingAdvertisingId() {
        // Advertising id tracking stays on unless it was turned off.
        return preferences.getBoolean(TRACK_ADVERTISING_ID, true);
    }

    void setTrackAdvertisingId(boolean trackAdvertisingId) {
        putBoolean(TRACK_ADVERTISING_ID, trackAdvertisingId);
    }

    int getUsageCount() {
        return preferences.getInt(USAGE_COUNT, 0);
    }
}
