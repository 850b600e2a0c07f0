// Plain stand-in for the Adjust SDK's config (outside code): keeps the token, environment and attribution
// listener; the other settings are taken and have no effect here.
package com.adjust.sdk;

import android.content.Context;

import java.util.List;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final String appToken;
    public final String environment;
    OnAttributionChangedListener attributionListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionListener = listener;
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    public void setFbAppId(String fbAppId) {
    }

    public void enableSendingInBackground() {
    }

    public void enableCostDataInAttribution() {
    }

    public void setEventDeduplicationIdsMaxSize(int size) {
    }

    public void setUrlStrategy(List<String> domains, boolean useSubdomains, boolean isDataResidency) {
    }

    public void setDefaultTracker(String tracker) {
    }
}
