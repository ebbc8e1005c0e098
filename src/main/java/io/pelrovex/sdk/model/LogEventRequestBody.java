/*
 * Body of logEvent. params may hold values of any type, which Gson serializes as it finds them,
 * and a null map is left out.
 */
package io.pelrovex.sdk.model;

import java.util.Map;

public class LogEventRequestBody {
    private final String title;
    private final String name;
    private final Map<String, ?> params;

    public LogEventRequestBody(String title, String name, Map<String, ?> params) {
        this.title = title;
        this.name = name;
        this.params = params;
    }
}
