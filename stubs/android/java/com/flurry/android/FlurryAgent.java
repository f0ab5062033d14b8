// Stand-in for the project: replaces the Flurry analytics SDK (not served by any registry).
// Nothing is sent; calls are logged when logging is enabled.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static int logLevel = Log.DEBUG;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.println(logLevel, TAG, message);
        }
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        log("onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("onEndSession " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        log("onEvent " + eventId + " " + parameters);
    }
}
