// Plain stand-in for the Adjust SDK's attribution listener (outside code).
package com.adjust.sdk;

public interface OnAttributionChangedListener {

    void onAttributionChanged(AdjustAttribution attribution);
}
