/*
 * Decoded from a match reply and stored as JSON by PreferencesManager. toString prints the same
 * JSON, so a log shows the params as they were received.
 */
package io.pelrovex.sdk.model.deferredlinking;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * A matched link's params, one single-entry map each.
 */
public class ExtraData {
    private List<Map<String, String>> params;

    public List<Map<String, String>> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
