// Stand-in for the Flutter engine's renderer (a renderer is not rebuilt): getBitmap gives a new,
// blank bitmap of the size it was made with.
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {

    private final int width;
    private final int height;

    public FlutterRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
