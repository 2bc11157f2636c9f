/*
 * Each test runs against its own messenger, 8 by 8 renderer and plugin, attached to a Robolectric
 * activity, and reaches the plugin only through send on the "pendo_sdk_channel_name" channel. The
 * reply to a call comes back as send's return value. What reached the SDK is checked in the
 * messages logged under the "Pendo" tag, which log reads. ShadowLog.reset between steps leaves
 * only the later calls' messages for the next assertion.
 */
package flutter.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Joins the plugin as the Flutter engine does and sends the Dart side's calls through the messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterSdkPluginTest {

    /**
     * Stands for a notImplemented reply so that send can return it like any success value; a
     * handler that answered success with this same string could not be told apart from it.
     */
    private static final String NOT_IMPLEMENTED = "notImplemented";

    /**
     * JUnit builds a new instance for each test, so every test starts with a messenger, binding
     * and plugin of its own.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding engine =
            new FlutterPlugin.FlutterPluginBinding(messenger, new FlutterRenderer(8, 8));
    private final FlutterSdkPlugin plugin = new FlutterSdkPlugin();
    private Activity activity;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attached in the engine's order, engine binding first and activity second; the lambda
        // reads the activity field each time it is asked.
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(() -> activity);
    }

    /**
     * Returns the reply to one call. The reply goes into an array because the anonymous Result can
     * only write through an effectively final variable. This works only when the answer arrives
     * before messenger.send returns, as the stub messenger runs the handler within that call;
     * otherwise "no reply" comes back and fails any assertion that expects null.
     */
    private Object send(String method, Object arguments) {
        Object[] reply = {"no reply"};
        messenger.send("pendo_sdk_channel_name", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }

    /**
     * Builds a HashMap from alternating keys and values, as the codec decodes arguments:
     * map("EventName", "buy", "EventProperties", m) gives {EventName=buy, EventProperties=m}. An
     * odd count throws ArrayIndexOutOfBoundsException at the last key, and a key that is not a
     * String throws ClassCastException.
     */
    private static HashMap<String, Object> map(Object... entries) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    /**
     * The tag's messages joined by newlines in the order they were logged, or empty when nothing
     * was logged since the last reset.
     */
    private static String log() {
        return ShadowLog.getLogsForTag("Pendo").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void setupHandsTheSdkFlutterOptions() {
        assertNull(send("setup", map("ApplicationKey", "key", "PlatformVersion", "3.1",
                "PendoOptions", map("IntegrationType", "Observable"))));
        String log = log();
        // The "@" after the class name matches Object's default toString, so it checks the
        // bridge's class and not its contents.
        assertTrue(log, log.contains("framework=FLUTTER,") && log.contains("frameworkType=FLUTTER_OBSERVABLE")
                && log.contains("frameworkVersion=3.1") && log.contains("flutterBridge=flutter.bridge.FlutterScreenBridge@"));

        ShadowLog.reset();
        send("setup", map("ApplicationKey", "key", "PendoOptions", map("IntegrationType", " ")));
        send("setup", map("ApplicationKey", "key"));
        // A blank IntegrationType and a missing PendoOptions must both give TRACK. Two matches
        // split the log into three pieces, hence length minus one. The options map's closing brace
        // follows each match, so split never drops a trailing empty piece.
        assertEquals(2, log().split("frameworkType=TRACK").length - 1);

        ShadowLog.reset();
        // Without an ApplicationKey the reply is still null, but only the plugin's error message
        // is logged, so the SDK's setup was not called.
        assertNull(send("setup", map("PlatformVersion", "3.1")));
        assertEquals("Setup - appKey is missing", log());
    }

    @Test
    public void setupSendsTheActivityAttachedAtTheTime() {
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> next);
        send("setup", map("ApplicationKey", "key"));
        assertTrue(log().contains("context=" + next + " "));
    }

    @Test
    public void sessionIdsLastUntilEndSession() {
        send("startSession", map("VisitorID", "visitor", "AccountID", "account"));
        assertEquals("visitor", send("getVisitorId", null));
        assertEquals("account", send("getAccountId", null));
        assertNull(send("endSession", null));
        assertNull(send("getVisitorId", null));
        assertNull(send("getAccountId", null));
    }

    @Test
    public void trackSendsNamedEventsOnly() {
        assertNull(send("track", map("EventName", "buy", "EventProperties", map("item", "book"))));
        assertTrue(log().startsWith("track buy {item=book}"));

        ShadowLog.reset();
        // A blank name counts as missing: the SDK is not called and only the error message is
        // logged.
        send("track", map("EventName", " ", "EventProperties", map()));
        assertEquals("Track - Event name is required", log());
    }

    @Test
    public void visitorAndAccountDataReachTheSdk() {
        assertNull(send("setVisitorData", map("VisitorData", map("age", 30))));
        assertNull(send("setAccountData", map("AccountData", map("plan", "pro"))));
        // The exact match also checks that each call logs once, and in the order the calls were
        // sent.
        assertEquals("setVisitorData {age=30}\nsetAccountData {plan=pro}", log());
    }

    @Test
    public void screenChangedReachesTheSdkWithAJpegCapture() {
        // Setup comes first so that the SDK registers for screen events with the bridge; the reset
        // then drops setup's lines.
        send("setup", map("ApplicationKey", "key"));
        ShadowLog.reset();
        assertNull(send("screenChanged", map("retroactiveScreenId", "Home", "info", map("route", "/home"))));
        String[] log = log().split("\n");
        assertEquals("screen Home {route=/home}", log[0]);
        // The second line ends with at most the first eight characters of the capture. Eight
        // Base64 characters decode to six bytes, and a JPEG file always starts with the bytes FF
        // D8.
        byte[] jpeg = Base64.decode(log[1].substring(log[1].lastIndexOf(' ') + 1), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void generateBitmapCapturesOnlyAFlutterViewOrRenderer() {
        // A FlutterView gives a capture, while an object of any other class gives null.
        assertNotNull(new FlutterScreenBridge(activity, new FlutterView(8, 8)).generateBitmap());
        assertNull(new FlutterScreenBridge(activity, new Object()).generateBitmap());
    }

    @Test
    public void debugModeAndGuidesReachTheSdk() {
        assertNull(send("setDebugMode", map("IsDebugEnabled", true)));
        assertNull(send("pauseGuides", map("DismissGuides", true)));
        assertNull(send("pauseGuides", map()));
        assertNull(send("resumeGuides", null));
        assertNull(send("dismissVisibleGuides", null));
        // pauseGuides with true dismisses visible guides before logging itself, so
        // dismissVisibleGuides comes before it. The empty map has no DismissGuides, so the plugin
        // logs its error in place of calling the SDK and still answers null.
        assertEquals("setDebugMode true\ndismissVisibleGuides\npauseGuides true\n"
                + "pauseGuides - did not receive a boolean value\nresumeGuides\ndismissVisibleGuides", log());
    }

    @Test
    public void deviceIdStaysTheSame() {
        Object deviceId = send("getDeviceId", null);
        assertNotNull(deviceId);
        assertEquals(deviceId, send("getDeviceId", null));
    }

    @Test
    public void unknownOrDetachedCallsAreNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, send("openGuide", map()));
        // After detaching from the engine, calls must also be answered notImplemented; the stub
        // messenger does this when the channel has no handler.
        plugin.onDetachedFromEngine(engine);
        assertEquals(NOT_IMPLEMENTED, send("getDeviceId", null));
    }
}
