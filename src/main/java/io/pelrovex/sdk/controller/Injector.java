/*
 * Builds a Retrofit PelrovexApi whose OkHttp client adds identifying headers to every request.
 * Every instance derives from one shared OkHttpClient through newBuilder. Each API method takes a
 * full @Url, so the base URL only meets Retrofit's requirement that one be set.
 */
package io.pelrovex.sdk.controller;

import io.pelrovex.sdk.util.Config;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Hands out the backend API. Every request carries the user agent and the app's id and api key;
 * matching requests also carry the advertising id and the device id.
 */
class Injector {
    private static final OkHttpClient client = new OkHttpClient();

    static PelrovexApi pelrovexApi(String userAgent) {
        return pelrovexApi(userAgent, null, null);
    }

    static PelrovexApi pelrovexApi(String userAgent, String adId, String deviceId) {
        // The app id and api key are read inside the interceptor, so each request uses the values
        // current when it runs. userAgent, adId and deviceId are fixed when the API is built.
        OkHttpClient headersClient = client.newBuilder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder()
                    .header("User-Agent", userAgent)
                    .header("X-App-Id", Pelrovex.getProjectID())
                    .header("X-Api-Key", Pelrovex.getApiKey());
            // A null id adds no header. header() replaces any header of the same name that is
            // already present.
            if (adId != null)
                request.header("X-Ad-Id", adId);
            if (deviceId != null)
                request.header("X-Device-Id", deviceId);
            return chain.proceed(request.build());
        }).build();

        return new Retrofit.Builder()
                .baseUrl(Config.API_URL(Config.API_SUBDOMAIN))
                .client(headersClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PelrovexApi.class);
    }
}
