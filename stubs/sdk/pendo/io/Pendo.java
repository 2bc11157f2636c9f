// Stand-in for the SDK (the maker's own, not served here): a small working replacement that keeps
// what it is given and logs each call with its values under the tag "Pendo". No server is reached.
package sdk.pendo.io;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

import sdk.pendo.io.sdk.flutter.IFlutterBridge;

public final class Pendo {

    private static final String TAG = "Pendo";

    private static String appKey;
    private static PendoOptions options;
    private static String visitorId;
    private static String accountId;
    private static Map<String, Object> visitorData;
    private static Map<String, Object> accountData;
    private static String deviceId;
    private static boolean debugMode;
    private static boolean guidesPaused;

    private Pendo() {
    }

    public static void setup(Context context, String appKey, PendoOptions options, Object callback) {
        Pendo.appKey = appKey;
        Pendo.options = options;
        Log.i(TAG, "setup " + appKey + " context=" + context + " environment=" + options.environment
                + " options=" + options.additionalOptions);
        Object bridge = options.additionalOptions.get("flutterBridge");
        if (bridge instanceof IFlutterBridge) {
            IFlutterBridge flutterBridge = (IFlutterBridge) bridge;
            flutterBridge.registerForEvents((screenId, screenProperties) -> {
                Log.i(TAG, "screen " + screenId + " " + screenProperties);
                String capture = flutterBridge.generateBitmap();
                Log.i(TAG, capture == null ? "capture none"
                        : "capture " + capture.length() + " chars, starting " + capture.substring(0, Math.min(8, capture.length())));
            });
        }
    }

    public static void startSession(String visitorId, String accountId, Map<String, Object> visitorData,
                                    Map<String, Object> accountData) {
        Pendo.visitorId = visitorId;
        Pendo.accountId = accountId;
        Pendo.visitorData = visitorData;
        Pendo.accountData = accountData;
        Log.i(TAG, "startSession " + visitorId + " " + accountId + " " + visitorData + " " + accountData);
    }

    public static void endSession() {
        visitorId = null;
        accountId = null;
        visitorData = null;
        accountData = null;
        Log.i(TAG, "endSession");
    }

    public static void setVisitorData(Map<String, Object> visitorData) {
        Pendo.visitorData = visitorData;
        Log.i(TAG, "setVisitorData " + visitorData);
    }

    public static void setAccountData(Map<String, Object> accountData) {
        Pendo.accountData = accountData;
        Log.i(TAG, "setAccountData " + accountData);
    }

    public static void track(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "track " + eventName + " " + properties + " visitor=" + visitorId);
    }

    public static void setDebugMode(boolean debugMode) {
        Pendo.debugMode = debugMode;
        Log.i(TAG, "setDebugMode " + debugMode);
    }

    public static void pauseGuides(boolean dismissGuides) {
        if (dismissGuides) {
            dismissVisibleGuides();
        }
        guidesPaused = true;
        Log.i(TAG, "pauseGuides " + dismissGuides);
    }

    public static void resumeGuides() {
        guidesPaused = false;
        Log.i(TAG, "resumeGuides");
    }

    public static void dismissVisibleGuides() {
        Log.i(TAG, "dismissVisibleGuides");
    }

    public static String getVisitorId() {
        return visitorId;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public static class PendoOptions {

        private String environment;
        private Map<String, Object> additionalOptions;

        public enum Framework { FLUTTER }

        public enum FrameworkType { TRACK, FLUTTER_OBSERVABLE }

        public static class Builder {

            private final PendoOptions options = new PendoOptions();

            // Keeps this same map: the caller may fill it after handing it over.
            public Builder setAdditionalOptions(Map<String, Object> additionalOptions) {
                options.additionalOptions = additionalOptions;
                return this;
            }

            public Builder setEnvironmentDebugOnly(String environment) {
                options.environment = environment;
                return this;
            }

            public PendoOptions build() {
                return options;
            }
        }
    }
}
