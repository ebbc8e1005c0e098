/*
 * Static entry point of an Android SDK. It stores the app id, api key and subdomain in
 * PreferencesManager, fetches server credentials, registers or reuses a user id, and sends profile
 * data, deferred link matches, events, purchases and push statuses to endpoints built by Config
 * through the client from Injector. All state lives in static fields shared by every method, and
 * most public calls fail with "not initialized" until an initialize chain has assigned sdkKeys.
 * Requests are RxJava chains on background schedulers whose outcomes reach PelrovexDataCallback
 * through Utils. Link match data is kept both in storage and in a session field that is cleared
 * when the app goes to the background.
 */
package io.pelrovex.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;

import io.pelrovex.sdk.interfaces.PelrovexDataCallback;
import io.pelrovex.sdk.model.BaseResponse;
import io.pelrovex.sdk.model.InitNotificationRequestBody;
import io.pelrovex.sdk.model.InitUserRequestBody;
import io.pelrovex.sdk.model.InitUserResponse;
import io.pelrovex.sdk.model.LandingPage;
import io.pelrovex.sdk.model.LogEventRequestBody;
import io.pelrovex.sdk.model.SDKKeys;
import io.pelrovex.sdk.model.SmartDeepLinkCreator;
import io.pelrovex.sdk.model.ToggleNotificationRequest;
import io.pelrovex.sdk.model.UpdateUserIdRequestBody;
import io.pelrovex.sdk.model.UserDataResponse;
import io.pelrovex.sdk.model.deferredlinking.DeferredDeepLinkingResponse;
import io.pelrovex.sdk.model.deferredlinking.ExtraData;
import io.pelrovex.sdk.model.landingpages.LandingPageResponse;
import io.pelrovex.sdk.model.push.PushDataReceiveModel;
import io.pelrovex.sdk.model.push.RecordStatusRequestBody;
import io.pelrovex.sdk.model.smartlinks.SmartDeepLinkResponse;
import io.pelrovex.sdk.util.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class Pelrovex {
    private static final String TAG = "Pelrovex";
    /**
     * Application context set by setContext or by the initialize methods; getPreferencesManager
     * can build its manager only once this is non-null, and isInitialized requires it.
     */
    private static Context context;
    /**
     * Lazily created by getInstance; every other member is static, so this instance carries no
     * state of its own.
     */
    private static Pelrovex pelroVex;
    /**
     * Created on first need by getPreferencesManager and then kept; it holds the app id, api key,
     * subdomain, credentials, user id, first-run flag and stored matching data read throughout
     * this class.
     */
    private static PreferencesManager preferencesManager;
    /**
     * Server credentials from setupNormalServerKeys or setupKeysOfSubdomain, assigned inside the
     * initialize chain just before initUser runs; read through getSdkKeys for server URLs, the app
     * subdomain name and the app id.
     */
    private static SDKKeys sdkKeys;
    private static ExecutorService executorService;
    /**
     * Written only by onAppForegrounded and onAppBackgrounded; recordConversion reports a purchase
     * against a push campaign only while this is true.
     */
    private static boolean appInForeground;
    /**
     * Extra data from the latest link match in this session. matchLink sets it through
     * updateMatchingData, while initialize and onAppBackgrounded set it to null; logPurchase reads
     * this copy rather than the stored one.
     */
    private static ExtraData sessionMatchingParams;
    /**
     * Passed to every API client built here. The default stays until a task posted to the main
     * thread replaces it with the WebView user agent string, so requests built before that task
     * runs carry the default.
     */
    private static String userAgent = "Pelrovex SDK";

    public static Context getContext() {
        return context;
    }

    /**
     * Only stores the reference; it neither creates the preferences manager nor fetches
     * credentials, so isInitialized stays false after this call alone.
     */
    @SuppressWarnings("WeakerAccess")
    public static void setContext(Context context) {
        Pelrovex.context = context;
    }

    /**
     * Every public call that checks this reports "Pelrovex SDK is not initialized" until sdkKeys is
     * set, and only the two initialize paths assign it, after the credentials have resolved.
     */
    private static boolean isInitialized() {
        // A null preferences manager also counts as not initialized; that is the case whenever no
        // context has been set.
        return context != null && preferencesManager != null && sdkKeys != null;
    }

    private static void validateAppData(Context context, String appID, String appKey) throws Exception {
        Validator.isNull(context, "Context ");
        Validator.isNull(appID, "appId ");
        Validator.isNull(appKey, "apiKey ");
    }

    /**
     * Returns null until a context exists. Once built, the same manager is reused even if
     * setContext later supplies another context. Callers below therefore null-check the result.
     */
    static PreferencesManager getPreferencesManager() {

        if (preferencesManager == null) {
            if (context != null) {
                preferencesManager = new PreferencesManager(context);
            }
        }
        return preferencesManager;
    }

    /**
     * Hands off to the manager's clear. If that removes the stored credentials and user id, the
     * next initialize fetches credentials again and registers a new user, because both lookups
     * check storage first.
     */
    public static void clearLocalStorage() {
        getPreferencesManager().clear();
    }


    static SDKKeys getSdkKeys() {

        // Never returns null: before the keys arrive it returns a new empty SDKKeys that is not
        // stored, so URL builders receive whatever that object's getters give by default.
        return sdkKeys != null ? sdkKeys : new SDKKeys();
    }

    static String getProjectID() {
        PreferencesManager preferencesManager = getPreferencesManager();
        // Reads the app id saved by setAppID, or an empty string when no manager exists yet.
        return preferencesManager != null ? preferencesManager.getAppId() : "";
    }

    static String getApiKey() {
        PreferencesManager preferencesManager = getPreferencesManager();
        return preferencesManager != null ? preferencesManager.getApiKey() : "";
    }

    public static void enableLog() {
        Logger.enableLog();
    }

    /**
     * Lets push handling read stored ids before or without a full initialize by setting the
     * context and building the preferences manager.
     */
    public static void initializeForPush(Context context) {
        Log.d(TAG, "is initialized " + isInitialized());
        // Skipped once the SDK is initialized, so an existing context is not replaced.
        if (!isInitialized()) {
            Pelrovex.context = context;
            getPreferencesManager();
            setupNormalServerKeys();
        }
    }

    public static void setForeground(boolean appInForeground) {
    }

    /**
     * Passes a null user id, so initUser sends none and saves whichever id the server returns.
     */
    public static void initialize(Context context, String appID, String appKey, boolean trackAdvertisingId, PelrovexDataCallback<Void> callback, String subDomain) {
        initializeWithSubdomain(context, appID, appKey, null, trackAdvertisingId, callback, subDomain);
    }

    public static void initialize(Context context, String appID, String appKey, String userId, boolean trackAdvertisingId, PelrovexDataCallback<Void> callback) {

        // Must come first, because without a context getPreferencesManager returns null and the
        // saves below would do nothing.
        setContext(context);

        // A WebView must be created on the main thread, so the user agent is read in a posted
        // task; the chain below does not wait for it.
        new Handler(Looper.getMainLooper()).post(() -> Pelrovex.userAgent = new WebView(getContext()).getSettings().getUserAgentString());

        // The app id is saved before the chain starts because setupNormalServerKeys builds the
        // credentials URL from getProjectID.
        setAppID(appID);

        setAppApiKey(appKey);

        getPreferencesManager().setTrackAdvertisingId(trackAdvertisingId);

        // Replaces the process-wide RxJava error handler, so errors with no handler, such as those
        // reaching the bare subscribe() below, are logged rather than rethrown.
        RxJavaPlugins.setErrorHandler((Throwable e) -> Log.e(TAG, e.getMessage() + " error here"));

        // Drops match params left from an earlier session so logPurchase does not attach them.
        sessionMatchingParams = null;

        // Order of the chain: credentials (stored or fetched), then sdkKeys is assigned and saved,
        // then initUser, then the profile map is built and posted with updateUser. sdkKeys is set
        // before initUser runs because getUserId returns "" and server URLs are empty until it is.
        // The callback receives success only after the profile post.
        setupNormalServerKeys().flatMapCompletable((SDKKeys keys) -> {
                    Pelrovex.sdkKeys = keys;
                    getPreferencesManager().savePelrovexCredentials(keys);
                    Log.d(TAG, "parse server is " + keys.getParseServerUrl());
                    return initUser(userId);
                }
        ).andThen(getUserProfileInfo().flatMap((Map<String, String> profileInfo) ->
                Injector.pelrovexApi(userAgent).updateUser(Config.UPDATE_USER_INFO(getSdkKeys().getParseServerUrl()), profileInfo)
                        .subscribeOn(Schedulers.newThread()))).doOnSuccess((Response<ResponseBody> response) ->
                Utils.notifySuccessListeners(callback, null)).doOnError((Throwable error) -> {
            // A failure from any step arrives here with its message; the error then continues to
            // the global handler set above.
            Utils.notifyFailureListeners(callback, new BaseResponse(error.getMessage()));
        }).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).subscribe();
    }

    public static void initializeWithSubdomain(Context context, String appID, String appKey, String userId, boolean trackAdvertisingId, PelrovexDataCallback<Void> callback, String subDomain) {

        setContext(context);


        new Handler(Looper.getMainLooper()).post(() -> Pelrovex.userAgent = new WebView(getContext()).getSettings().getUserAgentString());


        setAppID(appID);
        setAppApiKey(appKey);
        // Saved before setupKeysOfSubdomain reads it through getSubDomain; an empty value there
        // falls back to Config.API_SUBDOMAIN.
        setSubdomain(subDomain);
        getPreferencesManager().setTrackAdvertisingId(trackAdvertisingId);

        RxJavaPlugins.setErrorHandler((Throwable e) -> Log.e(TAG, e.getMessage() + " error here"));

        sessionMatchingParams = null;


        // Same chain and callback rules as in the other initialize, except credentials come from
        // setupKeysOfSubdomain.
        setupKeysOfSubdomain().flatMapCompletable((SDKKeys keys) -> {
                    Pelrovex.sdkKeys = keys;
                    getPreferencesManager().savePelrovexCredentials(keys);
                    Log.d(TAG, "parse server is " + keys.getParseServerUrl());
                    return initUser(userId);
                }
        ).andThen(getUserProfileInfo().flatMap((Map<String, String> profileInfo) ->
                Injector.pelrovexApi(userAgent).updateUser(Config.UPDATE_USER_INFO(getSdkKeys().getParseServerUrl()), profileInfo)
                        .subscribeOn(Schedulers.newThread()))).doOnSuccess((Response<ResponseBody> response) ->
                Utils.notifySuccessListeners(callback, null)).doOnError((Throwable error) -> {
            Utils.notifyFailureListeners(callback, new BaseResponse(error.getMessage()));
        }).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).subscribe();
    }

    /**
     * Stored credentials are returned without a request, so a changed app id or subdomain is not
     * picked up while credentials remain stored.
     */
    private static Single<SDKKeys> setupKeysOfSubdomain() {
        PreferencesManager preferencesManager = getPreferencesManager();
        SDKKeys credentials = preferencesManager != null ? preferencesManager.getPelrovexCredentials() : null;
        if (credentials != null) {
            return Single.just(credentials);
        }
        String subDomain = getSubDomain();

        // Example: with no subdomain saved, getSubDomain gives "" and the credentials request uses
        // Config.API_SUBDOMAIN.
        if (subDomain.isEmpty()) {
            subDomain = Config.API_SUBDOMAIN;
        }

        return Injector.pelrovexApi(userAgent).getCredentials(Config.CREDENTIALS_URL(getProjectID(), subDomain));
    }

    /**
     * Same storage-first rule as setupKeysOfSubdomain, but the credentials URL is built from the
     * project id alone.
     */
    private static Single<SDKKeys> setupNormalServerKeys() {
        PreferencesManager preferencesManager = getPreferencesManager();
        SDKKeys credentials = preferencesManager != null ? preferencesManager.getPelrovexCredentials() : null;
        if (credentials != null) {
            return Single.just(credentials);
        } else
            return Injector.pelrovexApi(userAgent).getCredentials(Config.CREDENTIALS_URL(getProjectID()));
    }

    /**
     * Turns a missing manager or a missing value into "" so callers can test isEmpty without a
     * null check.
     */
    static String getSubDomain() {
        PreferencesManager preferencesManager = getPreferencesManager();
        String subDomain = preferencesManager != null ? preferencesManager.getSubDomain() : null;
        if (subDomain == null) {
            subDomain = "";
        }
        return subDomain;
    }

    private static void setSubdomain(String subDomain) {

        PreferencesManager preferencesManager = getPreferencesManager();
        if (preferencesManager != null)
            preferencesManager.saveSubDomain(subDomain);
    }

    /**
     * Registers the device only when no user id is known; otherwise it completes at once, so a
     * later initialize with a different userId argument does not change the stored id.
     */
    private static Completable initUser(String userId) {
        if (getUserId().isEmpty()) {
            // The request carries the Android id, the caller's optional user id and the app
            // package name.
            InitUserRequestBody initUserRequest = new InitUserRequestBody(Utils.getAndroidID(), userId, Utils.getAppPackageName(context));

            return Injector.pelrovexApi(userAgent).initUser(Config.INIT_USER(getSdkKeys().getParseServerUrl()), initUserRequest)
                    .flatMapCompletable((InitUserResponse response) -> Completable.fromAction(() -> {
                        // Both values are saved before the chain moves on, because
                        // getUserProfileInfo reads the user id and the returning-user flag next.
                        saveUserId(response.getResult().getUserId());
                        setReturningUser(response.getResult().isReturningUser());
                    }));
        } else
            return Completable.fromAction(() -> {
            });
    }

    public static void matchLink(PelrovexDataCallback<DeferredDeepLinkingResponse> callback) {

        if (isInitialized()) {

            new Handler(Looper.getMainLooper()).post(() -> Pelrovex.userAgent = new WebView(getContext()).getSettings().getUserAgentString());

            String deviceId = Utils.getAndroidID();

            // The match URL uses the app subdomain name from the credentials, not the subdomain
            // saved by setSubdomain.
            String url = Config.SMART_LINK_MATCH(getSdkKeys().getAppSubDomainName());

            // The advertising id and Android id go to the API client with the match request. A
            // failed match request becomes an empty response, so updateMatchingData still runs
            // and, on a first run, records the install as "organic". Only failures of the
            // advertising id lookup or of updateMatchingData reach the failure callback.
            Utils.getAdvertisingId(Pelrovex.context)
                    .flatMapCompletable((String adId) -> Injector.pelrovexApi(userAgent, adId, deviceId)
                            .smartLinkMatch(url, getUserId(), isFirstRun())
                            .onErrorReturn((Throwable e) -> new DeferredDeepLinkingResponse())
                            .flatMapCompletable((DeferredDeepLinkingResponse response) ->
                                    updateMatchingData(response)
                                            .andThen(Completable.fromAction(() -> Utils.notifySuccessListeners(callback, response))))).doOnError((Throwable e) ->
                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void recordPushStatus(String status, Intent data, PelrovexDataCallback<Void> callback) {
        try {
            Log.d("action", status);
            Log.d("data", data.getAction());
            Validator.isNull(status, "recordPushStatus() action cannot be null ");
            Validator.isNull(data, "recordPushStatus() data cannot be null ");
            // The push payload is read as JSON from this intent extra, and only its campaign id is
            // used; the status is recorded with a conversion value of 0. Exceptions from parsing,
            // validation or a missing payload reach the failure callback.
            PushDataReceiveModel pushData = new Gson().fromJson(data.getStringExtra("com.parse.Data"), PushDataReceiveModel.class);
            recordPushStatus(status, 0, pushData.getCampaignId(), callback);

        } catch (Exception e) {
            Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
        }
    }

    /**
     * Works before initialization completes, because the user id and app id are read straight from
     * the preferences manager rather than through getUserId, which returns "" until sdkKeys is
     * set.
     */
    public static void recordPushStatus(String action, float conversionValue, String campaignId, PelrovexDataCallback<Void> callback) {
        // Passes the current context back in, so the effect is to build the preferences manager
        // when the SDK is not initialized.
        initializeForPush(Pelrovex.context);
        PreferencesManager preferencesManager = getPreferencesManager();

        String userId = preferencesManager != null ? preferencesManager.getUserId() : "";
        String appId = preferencesManager != null ? preferencesManager.getAppId() : "";
        RecordStatusRequestBody request = new RecordStatusRequestBody(userId, campaignId, new RecordStatusRequestBody.Action(action, conversionValue));

        Injector.pelrovexApi(userAgent).recordPushStatus(Config.RECORD_PUSH_STATUS(appId), request)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {
                Utils.notifySuccessListeners(callback, null);
            }

            @Override
            public void onError(Throwable e) {

                Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
            }
        });
    }

    /**
     * Like the other private setters here, this does nothing when no context has been set, because
     * getPreferencesManager then returns null.
     */
    private static void setAppID(String appID) {
        PreferencesManager preferencesManager = getPreferencesManager();
        if (preferencesManager != null)
            preferencesManager.saveProjectId(appID);
    }

    private static void setAppApiKey(String apiKey) {
        PreferencesManager preferencesManager = getPreferencesManager();
        if (preferencesManager != null)
            preferencesManager.saveApiKey(apiKey);
    }

    private static void saveUserId(String userId) {
        PreferencesManager preferencesManager = getPreferencesManager();
        if (preferencesManager != null)
            preferencesManager.saveUserId(userId);
    }

    private static String getSmartLinkId() {
        PreferencesManager preferencesManager = getPreferencesManager();
        return preferencesManager != null ? preferencesManager.getSmartLinkId() : "";
    }

    /**
     * Returns "" until isInitialized holds, even if an id is already stored; this is why the
     * initialize chain assigns sdkKeys before initUser checks this value.
     */
    public static String getUserId() {
        if (isInitialized()) {
            PreferencesManager preferencesManager = getPreferencesManager();

            return preferencesManager != null ? preferencesManager.getUserId() : "";
        }
        return "";
    }

    /**
     * false when no manager exists.
     */
    private static boolean isFirstRun() {
        PreferencesManager preferencesManager = getPreferencesManager();
        return preferencesManager != null && preferencesManager.isFirstRun();
    }

    /**
     * Uses the field directly instead of getPreferencesManager, so it has no effect until
     * something else has created the manager.
     */
    public static void setFirstRun(boolean firstRun) {
        if (preferencesManager != null)
            preferencesManager.setFirstRun(firstRun);
    }

    private static boolean isReturningUser() {
        PreferencesManager preferencesManager = getPreferencesManager();
        return preferencesManager != null && preferencesManager.isReturningUser();
    }

    private static void setReturningUser(boolean returningUser) {
        PreferencesManager preferencesManager = getPreferencesManager();
        if (preferencesManager != null)
            preferencesManager.setReturningUser(returningUser);
    }

    /**
     * Defaults to true when no manager exists, unlike isFirstRun and isReturningUser, which
     * default to false.
     */
    private static boolean isTrackingAdvertisingId() {
        PreferencesManager preferencesManager = getPreferencesManager();
        return preferencesManager == null || preferencesManager.isTrackingAdvertisingId();
    }

    /**
     * The stored count is turned into text by string concatenation; "" when no manager exists.
     */
    private static String getUsageCounter() {
        PreferencesManager preferencesManager = getPreferencesManager();
        return preferencesManager != null ? preferencesManager.getUsageCount() + "" : "";
    }

    /**
     * Stored copy of the last match extra data; unlike sessionMatchingParams, it is not cleared
     * when the app goes to the background.
     */
    private static ExtraData getMatchingParams() {

        PreferencesManager preferencesManager = getPreferencesManager();

        return preferencesManager != null ? preferencesManager.getExtraMatchingData() : new ExtraData();
    }

    /**
     * Flattens the stored list, whose elements are maps, into one map by taking only the first
     * entry of each element. Example: [{a=1}, {b=2}, {a=3}] gives {a=3, b=2}, because a later
     * duplicate key overwrites an earlier one. Empty elements and entries with a null key or value
     * are skipped, and an exception on one element is logged without stopping the loop.
     */
    private static Map<String, String> getMatchingParamsMap() {
        final Map<String, String> params = new HashMap<>();

        List<Map<String, String>> mParams = getMatchingParams().getParams();

        if (mParams != null && !mParams.isEmpty())
            for (Map<String, String> param : mParams) {
                try {

                    if (!param.entrySet().iterator().hasNext())
                        continue;
                    Map.Entry<String, String> p = param.entrySet().iterator().next();
                    if (p != null && p.getKey() != null && p.getValue() != null) {
                        params.put(p.getKey(), p.getValue());
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        return params;
    }

    /**
     * Waits for both the advertising id and the FCM token, then builds the map posted by
     * updateUser in initialize. The combining function runs only on subscription, which in
     * initialize happens after initUser has saved the user id.
     */
    private static Single<Map<String, String>> getUserProfileInfo() {

        return Single.zip(Utils.getAdvertisingId(getContext()), Utils.getFCMToken(),
                (advertisingId, fcmToken) -> {
                    Map<String, String> profileInfo = new HashMap<>();
                    profileInfo.put("fcmToken", fcmToken);
                    profileInfo.put("userId", getUserId());

                    // The advertising id keys are added only when an id was obtained.
                    if (!advertisingId.isEmpty()) {
                        profileInfo.put("madid", advertisingId);
                        profileInfo.put("madidIdtype", "advertising_id ");
                    }

                    // Only on a first run by a user the server did not mark as returning are
                    // default profile values added and a firstOpen event logged. First-run state
                    // is cleared later by updateMatchingData, not here.
                    if (isFirstRun() && !isReturningUser()) {
                        profileInfo.put("registered", "false");
                        profileInfo.put("language", "en");
                        profileInfo.put("pushEnabled", "true");
                        logFirstOpen();
                    }

                    Log.e("Date", "Date = " + Utils.getDate());
                    // The remaining fields describe the device and the app; sdk_version is a fixed
                    // string in this code.
                    profileInfo.put("usagecounter", getUsageCounter());
                    profileInfo.put("operator", Utils.getUserOperator(Pelrovex.context));
                    profileInfo.put("platform", "android");
                    profileInfo.put("sdk_version", "4.4.0");
                    profileInfo.put("devicemodel", Utils.getDeviceModel());
                    profileInfo.put("os_ver", Utils.getAndroidVersion());
                    profileInfo.put("appversion", Utils.getAppVersion(Pelrovex.context));
                    profileInfo.put("devices", Utils.getAndroidID());
                    // The Android id is sent under both "devices" and "deviceId".
                    profileInfo.put("deviceId", Utils.getAndroidID());
                    profileInfo.put("appId", Utils.getAppPackageName(context));
                    // The stored match data is sent as its toString text, not as separate keys.
                    profileInfo.put("extra_params", getMatchingParams().toString());
                    profileInfo.put("localeId", Utils.getAppLanguage(Pelrovex.context));
                    profileInfo.put("timeZone", Utils.getTimeZone());
                    profileInfo.put("appName", Utils.getAppName(Pelrovex.context));

                    return profileInfo;
                });
    }

    /**
     * Saves the match result, then sends at most one update: install attribution on a first run,
     * otherwise the flattened match params if there are any, otherwise nothing.
     */
    private static Completable updateMatchingData(DeferredDeepLinkingResponse matchDataResponse) {
        final PreferencesManager preferencesManager = getPreferencesManager();

        // Also replaces the session copy read by logPurchase; a response without extra data sets
        // it to null and saves that null.
        sessionMatchingParams = matchDataResponse.getExtraData();

        Map<String, String> params = new HashMap<>();

        if (preferencesManager != null)
            preferencesManager.saveExtraMatchingData(sessionMatchingParams);
        if (sessionMatchingParams != null) {
            List<Map<String, String>> mParams = sessionMatchingParams.getParams();

            // Same flattening as getMatchingParamsMap: first entry of each element, skipping empty
            // elements and null keys or values.
            if (mParams != null && !mParams.isEmpty())
                for (Map<String, String> param : mParams) {
                    try {
                        if (!param.entrySet().iterator().hasNext())
                            continue;
                        Map.Entry<String, String> p = param.entrySet().iterator().next();
                        if (p != null && p.getKey() != null && p.getValue() != null) {
                            params.put(p.getKey(), p.getValue());
                        }
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
        }


        // First run is cleared before the request is sent, so if the request fails the next match
        // is not treated as a first run.
        if (isFirstRun()) {
            setFirstRun(false);

            // Example: a response with no smart link id and no URL stores "organic" and "", and
            // those same values go out with the request.
            String smId = matchDataResponse.getSmartLinkId() == null ? "organic" : matchDataResponse.getSmartLinkId();
            String sdl = matchDataResponse.getSmartLinkUrl() == null ? "" : matchDataResponse.getSmartLinkUrl();

            if (preferencesManager != null) {
                preferencesManager.saveSmartLinkId(smId);
                preferencesManager.saveSDL(sdl);
            }

            params.put("userId", getUserId());
            params.put("platform", "android");
            params.put("smartlink_id", smId);
            // The boolean is sent as the text "true" or "false".
            params.put("isReturningUser", isReturningUser() + "");
            params.put("SDL", sdl);

            return Injector.pelrovexApi(userAgent).updateMatchingData(Config.UPDATE_MATCHING_DATA(getSdkKeys().getParseServerUrl()), params);

        } else if (!params.isEmpty()) {
            // Not a first run: any match params are merged into the user record, with the user id
            // added so the server knows which record to update.
            params.put("userId", getUserId());

            // ignoreElement drops the response so the result fits the Completable return type.
            return Injector.pelrovexApi(userAgent).updateUser(Config.UPDATE_USER_INFO(getSdkKeys().getParseServerUrl()), params).ignoreElement();
        }

        return Completable.complete();
    }

    public static void getUserData(PelrovexDataCallback<Map<String, Object>> callback) {

        if (isInitialized()) {
            Injector.pelrovexApi(userAgent).getUserInfo(Config.GET_USER_INFO(getSdkKeys().getParseServerUrl()), getUserId())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<UserDataResponse>() {
                @Override
                public void onSuccess(UserDataResponse data) {

                    UserDataResponse.Result result = data.getResult();

                    // A successful response counts as success only when it has a result with user
                    // info; otherwise the callback gets a failure with a fixed message.
                    if (result != null && result.getUserInfo() != null)
                        Utils.notifySuccessListeners(callback, result.getUserInfo());
                    else
                        Utils.notifyFailureListeners(callback, new BaseResponse("Could not get user data"));
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });

        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void updateUserData(Map<String, String> userData, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            if (userData == null || userData.isEmpty()) {
                Utils.notifyFailureListeners(callback, new BaseResponse("userData cannot be null or empty"));
            } else {
                // The caller's map is changed in place, so it must be mutable; these three keys
                // overwrite any values the caller put under the same names.
                userData.put("session", "true");
                userData.put("userId", getUserId());
                userData.put("platform", "android");

                Injector.pelrovexApi(userAgent).updateUser(Config.UPDATE_USER_INFO(getSdkKeys().getParseServerUrl()), userData)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Response<ResponseBody>>() {
                    @Override
                    public void onSuccess(Response<ResponseBody> data) {

                        Utils.notifySuccessListeners(callback, null);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {


                        Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                    }
                });
            }
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void createSmartLink(SmartDeepLinkCreator smartLink, PelrovexDataCallback<String> callback) {

        if (isInitialized()) {
            Injector.pelrovexApi(userAgent).createSmartLink(Config.SMART_LINK_CREATE(getProjectID()), smartLink)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<SmartDeepLinkResponse>() {

                @Override
                public void onSuccess(SmartDeepLinkResponse response) {
                    // Append a random query parameter keyed by the link's path after "s/"
                    String sdl = response.getSmartDeepLink();
                    // Example: for a link ending in "/s/abc" the key is "abc", and the callback
                    // receives the link followed by "?abc=" and four random characters. If "s/" is
                    // absent, indexOf gives -1 and the key becomes everything after the first
                    // character.
                    String key = sdl.substring(sdl.indexOf("s/") + 2);
                    key += "=" + Utils.createRandomString(4);

                    sdl = response.getSmartDeepLink() + "?" + key;

                    Utils.notifySuccessListeners(callback, sdl);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {
                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });

        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    /**
     * The automator URL is built from the project id, the automator name and the current user id;
     * no body is sent.
     */
    public static void cancelAutomator(String automatorName, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {
            Injector.pelrovexApi(userAgent).cancelAutomator(Config.AUTOMATOR(getProjectID(), automatorName, getUserId()))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {

                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {
                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    /**
     * Uses the same URL as cancelAutomator, with customParams sent as the body as given.
     */
    public static void fireAutomator(String automatorName, Map<String, String> customParams, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {
            Injector.pelrovexApi(userAgent).fireAutomator(Config.AUTOMATOR(getProjectID(), automatorName, getUserId()), customParams)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {

                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onError(Throwable e) {
                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void logScreenView(String screenName, Bundle bundle, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            String userId = getUserId();

            // Starts from the stored match params, then bundle values overwrite keys with the same
            // name; each value is sent as its toString text and null values are skipped.
            final Map<String, String> params = new HashMap<>(getMatchingParamsMap());
            // A null bundle throws here; the exception is logged and the event is still sent with
            // the match params alone.
            try{
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object obj = bundle.get(key);
                    if (obj == null)
                        continue;
                    params.put(key, obj.toString());
                }
            }catch (Exception e){
                Logger.logError(e);
            }


            // The event type is fixed as "screenView" with the screen name as the title, and the
            // stored subdomain is passed through unchanged.
            Injector.pelrovexApi(userAgent).logEvent(Config.LOG_EVENT(getProjectID(), userId, getSubDomain()),
                    new LogEventRequestBody(screenName, "screenView", params))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void logSearch(String searchQuery, Bundle bundle, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            String userId = getUserId();

            final Map<String, String> params = new HashMap<>(getMatchingParamsMap());
            try{
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object obj = bundle.get(key);
                    if (obj == null)
                        continue;
                    params.put(key, obj.toString());
                }
            }catch (Exception e){
                Logger.logError(e);
            }

            // Same flow as logScreenView, with the query as the title and "Search" as the event
            // type.
            Injector.pelrovexApi(userAgent).logEvent(Config.LOG_EVENT(getProjectID(), userId, getSubDomain()),
                    new LogEventRequestBody(searchQuery, "Search", params))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void logAddToCart(String itemName, Bundle bundle, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            String userId = getUserId();

            final Map<String, String> params = new HashMap<>(getMatchingParamsMap());
            try{
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object obj = bundle.get(key);
                    if (obj == null)
                        continue;
                    params.put(key, obj.toString());
                }
            }catch (Exception e){
                Logger.logError(e);
            }


            // Same flow as logScreenView, with the item name as the title and "Added to Cart" as
            // the event type.
            Injector.pelrovexApi(userAgent).logEvent(Config.LOG_EVENT(getProjectID(), userId, getSubDomain()),
                    new LogEventRequestBody(itemName, "Added to Cart", params))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void logInitiateCheckout(String itemName, Bundle bundle, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            String userId = getUserId();

            final Map<String, String> params = new HashMap<>(getMatchingParamsMap());
            try{
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object obj = bundle.get(key);
                    if (obj == null)
                        continue;
                    params.put(key, obj.toString());
                }
            }catch (Exception e){
                Logger.logError(e);
            }


            // Same flow as logScreenView, with the item name as the title and "Initiated Checkout"
            // as the event type.
            Injector.pelrovexApi(userAgent).logEvent(Config.LOG_EVENT(getProjectID(), userId, getSubDomain()),
                    new LogEventRequestBody(itemName, "Initiated Checkout", params))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void logCompleteRegistration(String registrationType, Bundle bundle, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            String userId = getUserId();

            final Map<String, String> params = new HashMap<>(getMatchingParamsMap());
            try{
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object obj = bundle.get(key);
                    if (obj == null)
                        continue;
                    params.put(key, obj.toString());
                }
            }catch (Exception e){
                Logger.logError(e);
            }


            // Same flow as logScreenView, with the registration type as the title and
            // "CompleteRegistration" as the event type.
            Injector.pelrovexApi(userAgent).logEvent(Config.LOG_EVENT(getProjectID(), userId, getSubDomain()),
                    new LogEventRequestBody(registrationType, "CompleteRegistration", params))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void logPurchase(String itemID, float amount, String currency, PelrovexDataCallback<Void> callback) {

        if (isInitialized()) {

            Map<String, String> logPurchaseRequest = new HashMap<>();
            logPurchaseRequest.put("userId", getUserId());
            logPurchaseRequest.put("productName", itemID);
            // The amount is sent under both "amount" and "conversion_value" as Java float text;
            // for example, 10f becomes "10.0" and 9.5f becomes "9.5".
            logPurchaseRequest.put("amount", amount + "");
            logPurchaseRequest.put("conversion_value", amount + "");
            logPurchaseRequest.put("currency", currency);
            logPurchaseRequest.put("platform", "android");

            try{
                // Reads the session copy, not the stored one, so no match params are attached
                // after onAppBackgrounded or a new initialize. Match keys are added after the base
                // keys and can overwrite them, such as userId.
                ExtraData sMatchingParams = sessionMatchingParams;

                if (sMatchingParams != null) {
                    List<Map<String, String>> mParams = sMatchingParams.getParams();

                    if (mParams != null && !mParams.isEmpty())
                        for (Map<String, String> param : mParams) {
                            try {

                                if (!param.entrySet().iterator().hasNext())
                                    continue;
                                Map.Entry<String, String> p = param.entrySet().iterator().next();
                                if (p != null && p.getKey() != null && p.getValue() != null) {
                                    logPurchaseRequest.put(p.getKey(), p.getValue());
                                }
                            } catch (Exception e) {
                                Logger.logError(e);
                            }
                        }
                }
            }catch (Exception e){
                Logger.logError(e);
            }


            // After the purchase request succeeds, recordConversion may also post a push
            // conversion, and the callback sees success only when both have finished.
            Injector.pelrovexApi(userAgent).logPurchase(Config.LOG_PURCHASE(getSdkKeys().getParseServerUrl()), logPurchaseRequest)
                    .flatMapCompletable(response -> recordConversion(amount))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onComplete() {
                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    /**
     * Posts a conversion only while the app is in the foreground and the push receiver holds a
     * campaign id; otherwise it completes without a request. Unlike recordPushStatus, the app id
     * here comes from sdkKeys.
     */
    private static Completable recordConversion(float purchaseValue) {

        String campaignId = PelrovexPushReceiver.getCampaignId();

        if (appInForeground && campaignId != null) {

            return Injector.pelrovexApi(userAgent).recordPushStatus(Config.RECORD_PUSH_STATUS(getSdkKeys().getAppID()), new RecordStatusRequestBody(getUserId(), campaignId, new RecordStatusRequestBody.Action("conversion", purchaseValue)));
        } else
            return Completable.complete();
    }

    public static void logEvent(String eventName, String eventTitle, Bundle bundle, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            String userId = getUserId();

            // A raw Map, so a Boolean can be stored under isConversion below while every other
            // value is a string.
            final Map params = new HashMap<>(getMatchingParamsMap());

            try{
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    Object obj = bundle.get(key);
                    if (obj == null)
                        continue;
                    params.put(key, obj.toString());
                }
            }catch (Exception e){
                Logger.logError(e);
            }

            try{

                // isConversion is set to true only when the params carry a conversionType equal to
                // eventName. For example, eventName "purchase" with conversionType "purchase" adds
                // it, but "signup" does not. A non-string conversionType makes the cast throw;
                // that is logged and the flag is left out.
                if (params.containsKey("conversionType")) {
                    try {
                        String conversionType = (String) params.get("conversionType");

                        if (conversionType != null && conversionType.equals(eventName))
                            params.put("isConversion", true);

                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            }catch (Exception e){
                Logger.logError(e);
            }

            String subDomain = getSubDomain();

            // Unlike the fixed-type log methods, this one falls back to Config.API_SUBDOMAIN when
            // the stored subdomain is empty.
            if(subDomain.isEmpty())
                subDomain = Config.API_SUBDOMAIN;



            Injector.pelrovexApi(userAgent).logEvent(Config.LOG_EVENT(getProjectID(), userId, subDomain),
                    new LogEventRequestBody(eventTitle, eventName, params))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });

        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    /**
     * Sends a firstOpen event with an empty title and an empty bundle, so only the stored match
     * params go with it; both outcomes are ignored, including the not-initialized failure.
     */
    private static void logFirstOpen() {
        logEvent("firstOpen", "", new Bundle(), new PelrovexDataCallback<Void>() {
            @Override
            public void onSuccess(Void data) {

            }

            @Override
            public void onFailure(BaseResponse error) {

            }
        });
    }

    /**
     * The URL is built from the project id, and on success only the response's link is passed to
     * the callback.
     */
    public static void createLandingPage(LandingPage landingPage, PelrovexDataCallback<String> callback) {
        if (isInitialized()) {

            Injector.pelrovexApi(userAgent).createLandingPage(Config.LANDING_PAGE_CREATE(getProjectID()), landingPage)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<LandingPageResponse>() {
                @Override
                public void onSuccess(LandingPageResponse response) {

                    Utils.notifySuccessListeners(callback, response.getLink());
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    /**
     * The app must call this on each move to the foreground; nothing else in this class sets the
     * flag to true.
     */
    public static void onAppForegrounded() {
        appInForeground = true;
    }

    /**
     * Ends the session: later purchases are not tied to a push campaign, because the campaign id
     * is gone and the flag is false, and logPurchase stops attaching session match params.
     */
    public static void onAppBackgrounded() {
        appInForeground = false;
        PelrovexPushReceiver.setCampaignId(null);
        PelrovexPushReceiver.setCampaignName(null);
        sessionMatchingParams = null;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * Sends the user id, the given device token and the flag; nothing is stored locally either
     * way.
     */
    public static void enableNotifications(boolean enabled, String deviceToken, PelrovexDataCallback<Void> callback) {
        if (isInitialized()) {

            Injector.pelrovexApi(userAgent).toggleNotifications(Config.TOGGLE_NOTIFICATIONS(getSdkKeys().getParseServerUrl()), new ToggleNotificationRequest(getUserId(), deviceToken, enabled)
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onComplete() {
                            Utils.notifySuccessListeners(callback, null);
                        }

                        @Override
                        public void onError(Throwable e) {

                            Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                        }
                    });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    public static void createNotificationChannel(String channelName, String channelId, PelrovexDataCallback<Void> callback) {

        if (isInitialized()) {
            // Includes the smart link id that updateMatchingData saved on the first run, such as
            // "organic" for an install that matched no link.
            InitNotificationRequestBody initNotificationRequest = new InitNotificationRequestBody(getUserId(), channelName, channelId, getSmartLinkId());

            Injector.pelrovexApi(userAgent).initNotifications(Config.NOTIFICATION_INIT(getSdkKeys().getParseServerUrl()), initNotificationRequest)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Response>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(Response response) {

                    Utils.notifySuccessListeners(callback, null);
                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });

        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    /**
     * Sends the current id, the new identifier and the stored api key so the server can link the
     * old record to the new id.
     */
    public static void updateUserId(String identifier, PelrovexDataCallback<String> callback) {

        if (isInitialized()) {

            Injector.pelrovexApi(userAgent).updateUserId(Config.UPDATE_USER_ID(getSdkKeys().getParseServerUrl()),
                    new UpdateUserIdRequestBody(getUserId(), identifier, getApiKey()))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onComplete() {

                    // Only reached on completion, so a failed request leaves the old id stored and
                    // in use.
                    saveUserId(identifier);
                    Utils.notifySuccessListeners(callback, identifier);
                }

                @Override
                public void onError(Throwable e) {

                    Utils.notifyFailureListeners(callback, new BaseResponse(e.getMessage()));
                }
            });
        } else
            Utils.notifyFailureListeners(callback, new BaseResponse("Pelrovex SDK is not initialized"));
    }

    /**
     * The pool size is the processor count at the first call, so 8 cores give 8 threads; later
     * calls return the same pool.
     */
    public static ExecutorService getExecutorService() {
        if (executorService == null)
            executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        return executorService;
    }

    /**
     * Creates the instance on first call and then returns it; because all state is static, it
     * behaves the same as calling the static methods directly.
     */
    public static Pelrovex getInstance() {
        if (pelroVex == null) {
            pelroVex = new Pelrovex();
        }
        return pelroVex;
    }
}
