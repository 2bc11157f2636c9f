// The start: plays the Flutter engine's part. It attaches FlutterSdkPlugin to a messenger, a renderer
// and an activity, sends each call of the calls file (-Dcalls=FILE, by default example/calls.txt) on
// the plugin's channel, and prints each reply beside the SDK stand-in's log.
package flutter.bridge;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Robolectric runner lets the activity, bitmaps and Log work on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.stream = System.out;
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding engine =
                new FlutterPlugin.FlutterPluginBinding(messenger, new FlutterRenderer(360, 640));
        FlutterSdkPlugin plugin = new FlutterSdkPlugin();
        // The engine is attached first, then the activity, the order the engine uses. The lambda
        // serves as the ActivityPluginBinding.
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(() -> activity);

        // Each line is a method name, optionally followed by one space and a JSON object, e.g.
        // track {"EventName":"buy"}.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            // The limit of 2 keeps spaces inside the JSON. Trimming first keeps a leading space
            // from giving an empty method name.
            String[] parts = line.trim().split(" ", 2);
            Object arguments = parts.length > 1 ? decode(new JSONObject(parts[1])) : null;
            messenger.send("pendo_sdk_channel_name", new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println(parts[0] + " -> " + result);
                }

                @Override
                public void notImplemented() {
                    System.out.println(parts[0] + " -> notImplemented");
                }
            });
        }

        // Detaching goes in the reverse order of attaching.
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(engine);
    }

    // What the Flutter codec hands a plugin: a JSON object becomes a HashMap and JSON null becomes null.
    private static Object decode(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        // JSON arrays pass through unchanged rather than as lists. Strings, numbers and booleans
        // stay as parsed.
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject object = (JSONObject) value;
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, decode(object.opt(key)));
        }
        return map;
    }
}
