package task;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a picked file (content or file URI) on a worker thread and hands the stream to
 * importStream, which reads it and reports the result.
 */
public abstract class StreamTask implements Runnable {
    protected final Activity activity;
    private final Uri file;

    protected StreamTask(Activity activity, Uri file) {
        this.activity = activity;
        this.file = file;
    }

    public abstract void importStream(InputStream is);

    @Override
    public void run() {
        try (InputStream is = activity.getContentResolver().openInputStream(file)) {
            importStream(is);
        } catch (IOException e) {
            Log.e("StreamTask", "Cannot read " + file, e);
            final String m = "Failed " + e.getMessage();
            activity.runOnUiThread(() -> Toast.makeText(activity, m, Toast.LENGTH_LONG).show());
        }
    }
}
