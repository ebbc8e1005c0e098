/*
 * STAND-IN for Google Play services' advertising id client, which needs Play services on the
 * device and cannot run here. It plays a device whose advertising id is fixed for the process.
 * Only the members the SDK's Utils calls.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info deviceInfo = new Info(UUID.randomUUID().toString());

    /**
     * Never fails, unlike Play services, which can throw when unavailable.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return deviceInfo;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
