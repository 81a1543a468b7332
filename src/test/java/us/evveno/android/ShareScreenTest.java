package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

import app.settings.PngExporter;
import us.evveno.android.util.ShareContentProvider;

/** "Share screen": the receiving app reads the screen as a PNG from the share provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ShareScreenTest {

    @Test
    public void shareScreenServesAPng() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTitle("Calculator");
        TextView sheet = new TextView(activity);
        sheet.setText("1+2^3*3/2-1 = 12");
        activity.setContentView(sheet);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ShareContentProvider.setItem("Screen", new PngExporter(activity, sheet));

        Intent share = ShareContentProvider.createShareIntent("Screen", "image/png");
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        Bitmap png;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Robolectric's pipe is a file that does not block the reader: let the writer finish
            Thread.sleep(1500);
            png = BitmapFactory.decodeStream(in);
        }
        assertNotNull(png);
        assertEquals(sheet.getWidth(), png.getWidth());
        assertEquals(sheet.getHeight(), png.getHeight());
    }
}
