// Download SDK stand-in (outside code): its debug log, a formatted line to android.util.Log.
package com.meta.android.mpg.mix.logging;

import android.util.Log;

public class SdkLog {
    public static void debug(String format, Object... args) {
        Log.d("SdkLog", String.format(format, args));
    }
}
