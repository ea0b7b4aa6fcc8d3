// Stand-in for the install-attribution library's properties (an ad service): keeps what is set.
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties instance = new AppsFlyerProperties();
    private final Map<String, Object> values = new HashMap<>();

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public void set(String key, boolean value) {
        values.put(key, value);
    }
}
