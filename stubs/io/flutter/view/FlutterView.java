// Stand-in for the Flutter engine's FlutterView (a renderer is not rebuilt): getBitmap gives what its
// renderer gives, a new, blank bitmap of the size it was made with.
package io.flutter.view;

import android.graphics.Bitmap;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterView {

    private final FlutterRenderer renderer;

    public FlutterView(int width, int height) {
        this.renderer = new FlutterRenderer(width, height);
    }

    public Bitmap getBitmap() {
        return renderer.getBitmap();
    }
}
