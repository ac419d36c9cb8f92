/*
 * Callback interface that receives a single Bitmap.
 */
package app.net.http;

import android.graphics.Bitmap;

public interface BitmapReceiver {
    void onBitmap(final Bitmap bmp);
}
