// Stand-in for the map utility library's IconGenerator: makes a blank marker image as wide as the
// text would be, since nothing draws the map here; the anchor is the bubble's bottom centre.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

public class IconGenerator {
    private final Paint paint = new Paint();

    public IconGenerator(Context context) {
    }

    public Bitmap makeIcon(CharSequence text) {
        int width = (int) Math.ceil(paint.measureText(text, 0, text.length()));
        int height = (int) Math.ceil(paint.getFontSpacing());
        return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
    }

    public float getAnchorU() {
        return 0.5f;
    }

    public float getAnchorV() {
        return 1f;
    }
}
