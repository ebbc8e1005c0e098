/*
 * Shared helpers for the controller: callback dispatch that tolerates null, lazy Rx sources for
 * the advertising id and the FCM token, device and app facts read from Android, a formatted
 * timestamp and random strings. The Rx helpers do their work only on subscription, on whatever
 * thread subscribes. The other helpers run at once on the caller's thread.
 */
package io.pelrovex.sdk.controller;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import io.pelrovex.sdk.interfaces.PelrovexDataCallback;
import io.pelrovex.sdk.model.BaseResponse;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.Single;

class Utils {
    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A null callback is allowed and simply drops the result, as the push receiver's status call
     * does.
     */
    static <T> void notifySuccessListeners(PelrovexDataCallback<T> callback, T data) {
        if (callback != null)
            callback.onSuccess(data);
    }

    static void notifyFailureListeners(PelrovexDataCallback<?> callback, BaseResponse error) {
        if (callback != null)
            callback.onFailure(error);
    }

    /**
     * Read when subscribed. Gives "" when the app turned tracking off or no id can be had.
     */
    static Single<String> getAdvertisingId(Context context) {
        return Single.fromCallable(() -> {
            // Without a PreferencesManager the tracking setting can't be read, so the id is
            // fetched anyway.
            PreferencesManager preferencesManager = Pelrovex.getPreferencesManager();
            if (preferencesManager != null && !preferencesManager.isTrackingAdvertisingId())
                return "";
            try {
                String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                return id != null ? id : "";
            } catch (Exception e) {
                Logger.logError(e);
                return "";
            }
        });
    }

    /**
     * Read when subscribed; waits for the token, so it must not be subscribed on the main thread.
     */
    static Single<String> getFCMToken() {
        // Tasks.await rethrows a failed token task as an exception, which ends the Single with an
        // error.
        return Single.fromCallable(() -> Tasks.await(FirebaseMessaging.getInstance().getToken()));
    }

    static String getAndroidID() {
        // Reads through Pelrovex.getContext, so the SDK's context must already be set.
        return Settings.Secure.getString(Pelrovex.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static String getAppVersion(Context context) {
        // Any failure in the lookup is logged and yields "".
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.logError(e);
            return "";
        }
    }

    static String getAppLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    static String getUserOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // When there is no telephony service the result is "".
        return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    static String getDate() {
        // Formats the current time in the default time zone. Locale.US keeps the digits in ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String createRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        return builder.toString();
    }
}
