package flutter.bridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.view.FlutterView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import sdk.pendo.io.sdk.flutter.IFlutterBridge;
import sdk.pendo.io.sdk.flutter.IFlutterEventsCallback;

/**
 * This component is responsible for communicating with the Flutter side. It is
 * handed to the Pendo SDK through the additional options (Track or Observable)
 */
public class FlutterScreenBridge implements IFlutterBridge {

    /**
     * Stays null until registerForEvents is called. Until then, screen notifications are dropped.
     */
    private IFlutterEventsCallback eventsCallback = null;

    private Activity activity; // the main activity
    /**
     * Typed as Object so either renderer kind can be passed in. generateBitmap picks the branch at
     * run time.
     */
    private Object view; // rendered in generateBitmap - a FlutterView or FlutterRenderer

    public FlutterScreenBridge(Activity activity, Object view) {
        this.activity = activity;
        this.view = view;
    }

    // ---------------------------------------------------
    // private methods
    // ---------------------------------------------------

    private String encodeBitmap(Bitmap bitmap) {
        // Returns null for a null bitmap, so a failed capture leads to a null result rather than
        // an empty string.
        String encoded = null;
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 10 of 100 keeps the payload small at the cost of image detail. The bytes are
            // never written to disk.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // DEFAULT mode inserts line breaks into the output. The receiver must accept wrapped
            // Base64.
            encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        return encoded;
    }

    // ---------------------------------------------------
    // IFlutterBridge implementation
    // ---------------------------------------------------

    // Called when a new screen is identified - forwards it to the registered
    // events callback
    public void notifyScreenIdentified(String screenName, Map<String, Object> screenProperties) {
        // Screens identified before a callback is registered are lost, not queued.
        if (eventsCallback != null) {
            eventsCallback.newScreenIdentified(screenName, screenProperties);
        }
    }

    @Override
    public String generateBitmap() {
        String encoded = null;
        try {
            Bitmap bitmap = null;
            // This is an exact class match, so subclasses of FlutterView or FlutterRenderer fall
            // through both branches. They then yield a null bitmap and a null result.
            if (this.view.getClass() == FlutterView.class) {
                FlutterView flutterView = (FlutterView) this.view;
                bitmap = flutterView.getBitmap();
            } else if (this.view.getClass() == FlutterRenderer.class) {
                FlutterRenderer renderer = (FlutterRenderer) this.view;
                bitmap = renderer.getBitmap();
            }
            // Runs even when no branch matched, and then returns null.
            encoded = encodeBitmap(bitmap);

        } catch (Exception e) {
            // Any capture or encoding failure is logged and swallowed. Callers only ever see null.
            Log.e("Pendo", "Failed to generate bitmap " + e);
        }
        return encoded;
    }

    // Stores the callback that receives newly identified screens
    @Override
    public void registerForEvents(IFlutterEventsCallback eventsCallback) {
        // Replaces any earlier callback. Passing null turns notifications off again.
        this.eventsCallback = eventsCallback;
    }

}
