// Stand-in for Google Analytics' HitBuilders: builds the hit maps a Tracker is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static final String HIT_TYPE = "hitType";

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(HIT_TYPE, "appview");
            return hit;
        }
    }
}
