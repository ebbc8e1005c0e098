/*
 * Declares the Retrofit endpoints that Injector turns into calls. Every method takes its absolute
 * URL from Config, so the base URL never applies. Single methods emit a body decoded by Gson,
 * Completable ones report only success or failure, and Response<ResponseBody> ones hand back the
 * raw response.
 */
package io.pelrovex.sdk.controller;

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
import io.pelrovex.sdk.model.landingpages.LandingPageResponse;
import io.pelrovex.sdk.model.push.RecordStatusRequestBody;
import io.pelrovex.sdk.model.smartlinks.SmartDeepLinkResponse;

import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The backend calls, each on a full URL built by Config.
 */
interface PelrovexApi {
    @GET
    Single<SDKKeys> getCredentials(@Url String url);

    @POST
    Single<InitUserResponse> initUser(@Url String url, @Body InitUserRequestBody body);

    /**
     * Because of the Response wrapper, a non-2xx status still arrives as a value carrying its code
     * instead of as an error, and the body is left undecoded.
     */
    @POST
    Single<Response<ResponseBody>> updateUser(@Url String url, @Body Map<String, String> userInfo);

    /**
     * The two query parameters are appended to the given full URL as userId and isFirstRun.
     */
    @GET
    Single<DeferredDeepLinkingResponse> smartLinkMatch(@Url String url, @Query("userId") String userId, @Query("isFirstRun") boolean isFirstRun);

    /**
     * A Completable only reports whether the call succeeded, and any reply body is ignored.
     */
    @POST
    Completable updateMatchingData(@Url String url, @Body Map<String, String> matchingData);

    /**
     * This is a POST with no body, and the user id travels as a query parameter.
     */
    @POST
    Single<UserDataResponse> getUserInfo(@Url String url, @Query("userId") String userId);

    @POST
    Single<SmartDeepLinkResponse> createSmartLink(@Url String url, @Body SmartDeepLinkCreator smartLink);

    @POST
    Single<LandingPageResponse> createLandingPage(@Url String url, @Body LandingPage landingPage);

    @POST
    Single<BaseResponse> fireAutomator(@Url String url, @Body Map<String, String> customParams);

    /**
     * Sends a DELETE to the automator URL built from the project, the automator name and the user
     * id.
     */
    @DELETE
    Single<BaseResponse> cancelAutomator(@Url String url);

    @POST
    Single<BaseResponse> logEvent(@Url String url, @Body LogEventRequestBody event);

    @POST
    Single<Response<ResponseBody>> logPurchase(@Url String url, @Body Map<String, String> purchase);

    @POST
    Completable recordPushStatus(@Url String url, @Body RecordStatusRequestBody status);

    @POST
    Completable toggleNotifications(@Url String url, @Body ToggleNotificationRequest request);

    @POST
    Single<Response<ResponseBody>> initNotifications(@Url String url, @Body InitNotificationRequestBody request);

    @POST
    Completable updateUserId(@Url String url, @Body UpdateUserIdRequestBody request);
}
