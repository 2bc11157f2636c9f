// Stand-in for the Flutter engine's FlutterView (a renderer is not rebuilt): getBitmap gives a new,
// blank bitmap of the size it was made with.
package io.flutter.view;

import android.graphics.Bitmap;

public class FlutterView {

    private final int width;
    private final int height;

    public FlutterView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
