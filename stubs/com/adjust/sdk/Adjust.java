// Plain stand-in for the Adjust SDK (outside code): keeps the started config and the global callback
// parameters; a test's own call hands an attribution to the config's listener.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Adjust {

    public static AdjustConfig config;
    public static final Map<String, String> globalCallbackParameters = new LinkedHashMap<>();

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }

    /** Only a test calls this: the started config's listener gets the attribution. */
    public static void setAttributionForTest(AdjustAttribution attribution) {
        if (config != null && config.attributionListener != null) {
            config.attributionListener.onAttributionChanged(attribution);
        }
    }
}
