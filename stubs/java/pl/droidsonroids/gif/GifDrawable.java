/*
 * Stand-in for android-gif-drawable (pl.droidsonroids.gif). The served library decodes through
 * its own native library (JNI), which cannot be loaded on the JVM under Robolectric (its
 * GifDrawable fails with ExceptionInInitializerError there). This one shows the first frame of
 * the GIF, decoded by the platform's BitmapFactory; it does not animate. Called members only.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(InputStream stream) throws IOException {
        super((Resources) null, decode(stream));
    }

    private static Bitmap decode(InputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException("Source is null");
        }
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (bitmap == null) {
            throw new IOException("not a decodable image");
        }
        return bitmap;
    }
}
