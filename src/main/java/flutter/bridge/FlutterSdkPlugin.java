/*
 * A Flutter plugin that connects a Dart-side Pendo API to the native Pendo Android SDK over a
 * method channel named "pendo_sdk_channel_name". onMethodCall picks a handler by method name; each
 * handler reads fields from a HashMap argument, calls a static Pendo method and then answers the
 * call. Attaching to the engine creates the channel and a FlutterScreenBridge; the activity
 * lifecycle callbacks keep the activity field current. "setup" places that bridge in the SDK
 * options, and "screenChanged" later pushes screens through the same bridge, so both rely on the
 * engine still being attached.
 */
package flutter.bridge;

import android.app.Activity;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

import sdk.pendo.io.Pendo;

/**
 * A single instance is the engine plugin, the channel's call handler and the activity listener, so
 * the channel, the bridge and the activity live together in its fields.
 */
public class FlutterSdkPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    // The MethodChannel that carries the communication between Flutter and Android
    private MethodChannel channel;
    // The flutter bridge that transfers screens and bitmaps
    private FlutterScreenBridge bridge;
    // The activity the plugin is currently attached to
    private Activity activity;

    // ------------------------------------------------------------------------------
    // PRIVATE METHODS
    // ------------------------------------------------------------------------------
    private Pendo.PendoOptions buildOptions(HashMap flutterOptions, String platformVersion) {
        // Stays null when flutterOptions is null; "Observable".equals(null) is false, so
        // frameworkType then resolves to TRACK.
        String integrationType = null;
        // Filled only after it is handed to the builder, with keys the SDK reads: framework,
        // frameworkType, flutterBridge and frameworkVersion.
        Map<String, Object> additionalOptions = new HashMap<>();

        // Create the Pendo options object
        Pendo.PendoOptions.Builder builder = new Pendo.PendoOptions.Builder()
                .setAdditionalOptions(additionalOptions);

        // options object
        if (flutterOptions != null) {

            // The value is cast to String; a null, empty or whitespace-only name leaves the
            // builder's environment untouched.
            if (flutterOptions.containsKey("environmentName")) {
                String environmentName = (String) flutterOptions.get("environmentName");
                if (!isBlank(environmentName)) {
                    builder.setEnvironmentDebugOnly(environmentName);
                }
            }

            // A missing key, a null value or a whitespace-only value all fall back to "Track"; for
            // example "  " trims to empty, isBlank returns true, and integrationType becomes
            // "Track".
            if (flutterOptions.containsKey("IntegrationType") && !isBlank((String) flutterOptions.get("IntegrationType"))) {
                integrationType = (String) flutterOptions.get("IntegrationType");
            } else {
                // Default to Track when the integration type is missing
                integrationType = "Track";
            }
        }

        // Native options
        additionalOptions.put("framework", Pendo.PendoOptions.Framework.FLUTTER);
        // The comparison is exact and case-sensitive, so only "Observable" selects
        // FLUTTER_OBSERVABLE; "observable" or "Track" both give TRACK.
        additionalOptions.put("frameworkType",
                "Observable".equals(integrationType) ? Pendo.PendoOptions.FrameworkType.FLUTTER_OBSERVABLE : Pendo.PendoOptions.FrameworkType.TRACK);
        // This is the bridge held when setup runs; after onDetachedFromEngine it is null.
        additionalOptions.put("flutterBridge", this.bridge);
        // platformVersion is null when the Dart side sent no "PlatformVersion" key.
        additionalOptions.put("frameworkVersion", platformVersion);

        // Return the pendoOptions object
        return builder.build();
    }

    /**
     * Like most handlers here, it answers with success(null) so the Dart future completes without
     * a value.
     */
    private void handleDismissGuides(Result result) {
        Pendo.dismissVisibleGuides();
        result.success(null);
    }

    private void handleEndSession(Result result) {
        Pendo.endSession();
        result.success(null);
    }

    /**
     * Checked before screenChanged uses the bridge, which onDetachedFromEngine sets to null.
     */
    private boolean isDispatcherValid() {
        if (this.bridge == null) {
            Log.e("Pendo", "isEventDispatcherValid -> event dispatcher is null");
            return false;
        }
        return true;
    }

    private void handleScreenChanged(MethodCall call, Result result) {
        if (isDispatcherValid()) {
            Object arguments = call.arguments;
            // Arguments that are not a HashMap skip the dispatch, but the call is still answered
            // below.
            if (arguments instanceof HashMap) {

                HashMap jmap = (HashMap) arguments;
                String retroactiveScreenId = (String) jmap.get("retroactiveScreenId");
                // A missing "info" entry forwards null properties; a missing "retroactiveScreenId"
                // forwards a null screen name.
                HashMap info = (HashMap) jmap.get("info");

                // Dispatch the event to the bridge using the event dispatcher
                this.bridge.notifyScreenIdentified(retroactiveScreenId, info);
            }
        }
        // Success is sent whether or not the screen reached the bridge, so the Dart side cannot
        // tell the two apart.
        result.success(null);
    }

    private void handlePauseGuides(MethodCall call, Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof HashMap) {
            HashMap jmap = (HashMap) arguments;
            Object dismissGuides = jmap.get("DismissGuides");
            if (dismissGuides != null) {
                // The Object is unboxed to boolean; a value of another type throws
                // ClassCastException before any reply is sent.
                Pendo.pauseGuides((boolean) dismissGuides);
            } else {
                Log.w("Pendo", "pauseGuides - did not receive a boolean value");
            }
        }
        result.success(null);
    }

    private void handleResumeGuides(Result result) {
        Pendo.resumeGuides();
        result.success(null);
    }

    private void handleSetAccountData(MethodCall call, Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof HashMap) {
            HashMap jmap = (HashMap) arguments;
            // A missing "AccountData" key passes null to the SDK.
            Pendo.setAccountData((HashMap) jmap.get("AccountData"));
        }
        result.success(null);
    }

    private void handleSetDebugMode(MethodCall call, Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof HashMap) {
            HashMap jmap = (HashMap) arguments;
            Object isDebugEnabled = jmap.get("IsDebugEnabled");
            if (isDebugEnabled != null) {
                // Same unboxing as in pauseGuides: only a boolean value is passed through, and a
                // missing key only logs a warning.
                Pendo.setDebugMode((boolean) isDebugEnabled);
            } else {
                Log.w("Pendo", "setDebugMode - did not receive a boolean value");
            }
        }
        result.success(null);
    }

    private void handleSetVisitorData(MethodCall call, Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof HashMap) {
            HashMap jmap = (HashMap) arguments;
            // A missing "VisitorData" key passes null to the SDK.
            Pendo.setVisitorData((HashMap) jmap.get("VisitorData"));
        }
        result.success(null);
    }

    private void handleSetup(MethodCall call, Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof HashMap) {
            HashMap jmap = (HashMap) arguments;
            Object appKey = jmap.get("ApplicationKey");
            Object flutterOptions = jmap.get("PendoOptions");
            String platformVersion = (String) jmap.get("PlatformVersion");

            // Only the key is checked; a missing "PendoOptions" map reaches buildOptions as null,
            // which then defaults to Track.
            if (appKey != null) {
                // Build the pendo options object using the arguments
                Pendo.PendoOptions options = buildOptions((HashMap) flutterOptions, platformVersion);

                // Pendo SDK initialization
                Pendo.setup(activity, (String) appKey, options, null);
            } else {
                Log.e("Pendo", "Setup - appKey is missing");
            }
        }
        result.success(null);
    }

    private void handleStartSession(MethodCall call, Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof HashMap) {
            HashMap jmap = (HashMap) arguments;
            Object visitorId = jmap.get("VisitorID");
            Object accountId = jmap.get("AccountID");
            Object visitorData = jmap.get("VisitorData");
            Object accountData = jmap.get("AccountData");
            // Each key is read without a check, so a missing ID or map is passed as null.
            Pendo.startSession((String) visitorId, (String) accountId, (HashMap) visitorData, (HashMap) accountData);
        }
        result.success(null);
    }

    private void handleTrack(MethodCall call, Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof HashMap) {
            HashMap jmap = (HashMap) arguments;
            Object eventName = jmap.get("EventName");
            Object properties = jmap.get("EventProperties");
            // A null event name is ignored without logging, while an empty or blank name logs an
            // error; the call is answered in both cases.
            if (eventName != null) {
                if (!isBlank((String) eventName)) {
                    Pendo.track((String) eventName, (HashMap) properties);
                } else {
                    Log.e("Pendo", "Track - Event name is required");
                }
            }
        }
        result.success(null);
    }

    // ------------------------------------------------------------------------------
    // FLUTTER METHOD CHANNEL IMPLEMENTATION
    // ------------------------------------------------------------------------------
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {

        // Create the method channel and add this as the callback handler
        // From now on method calls from Flutter arrive through the method channel
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pendo_sdk_channel_name");
        // From here on, every message on this channel reaches onMethodCall on the platform thread.
        channel.setMethodCallHandler(this);

        // Create the bridge for both Track and Observable
        this.bridge = new FlutterScreenBridge(activity, flutterPluginBinding.getTextureRegistry());

    }

    // Remove the channel and bridge when the plugin detaches from the engine
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // After the handler is cleared no more calls arrive; setting the bridge to null also makes
        // any later screenChanged skip its dispatch.
        channel.setMethodCallHandler(null);
        this.bridge = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // Method names are matched exactly; an unknown name reaches notImplemented, the only path
        // that does not reply with success.
        switch (call.method) {
            case "startSession":
                handleStartSession(call, result);
                break;

            case "track":
                handleTrack(call, result);
                break;

            case "setAccountData":
                handleSetAccountData(call, result);
                break;

            case "setVisitorData":
                handleSetVisitorData(call, result);
                break;

            case "screenChanged":
                handleScreenChanged(call, result);
                break;

            case "endSession":
                handleEndSession(result);
                break;

            case "setDebugMode":
                handleSetDebugMode(call, result);
                break;

            case "setup":
                handleSetup(call, result);
                break;

            case "pauseGuides":
                handlePauseGuides(call, result);
                break;

            case "resumeGuides":
                handleResumeGuides(result);
                break;

            case "dismissVisibleGuides":
                handleDismissGuides(result);
                break;

            case "getVisitorId":
                handleGetVisitorId(result);
                break;

            case "getAccountId":
                handleGetAccountId(result);
                break;

            case "getDeviceId":
                handleGetDeviceId(result);
                break;

            default:
                handleNotImplemented(result);
                break;
        }
    }

    /**
     * The SDK's value is returned as is, so the Dart side receives null when the SDK has none.
     */
    private void handleGetAccountId(Result result) {
        result.success(Pendo.getAccountId());
    }

    private void handleGetDeviceId(Result result) {
        result.success(Pendo.getDeviceId());
    }

    private void handleGetVisitorId(Result result) {
        result.success(Pendo.getVisitorId());
    }

    /**
     * True for null, "" and whitespace-only strings such as "  ", because trim removes the spaces
     * first.
     */
    private static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    private void handleNotImplemented(Result result) {
        result.notImplemented();
    }

    // ------------------------------------------------------------------------------
    // ANDROID ACTIVITY LIFECYCLE
    // ------------------------------------------------------------------------------
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // This activity is what handleSetup later passes to Pendo.setup.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // Clears the reference so a later setup passes null instead of a finished activity.
        this.activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // During a configuration change the field stays null until the reattach callback below
        // stores the new activity.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }
}
