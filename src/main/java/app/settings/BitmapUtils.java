package app.settings;

import android.graphics.Bitmap;

public abstract class BitmapUtils {
    /**
     * Returns null instead of throwing when there is no memory for the bitmap.
     */
    public static Bitmap createBitmapIfAvailable(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
