/*
 * Export item backed by a temporary file in the activity's cache directory. getFile runs the
 * subclass's writeContent into a file named by getTitle and caches it; getSize reports that file's
 * length. writeTo copies the file into the target stream and then invalidates it, deleting the
 * file so the next use regenerates fresh content. getFile and invalidate are synchronized because
 * they share cachedFile.
 */
package app.settings;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public abstract class FileContentItem implements ExportItem {
    protected Activity activity;

    private File cachedFile;

    public FileContentItem(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void writeTo(FileOutputStream out) throws IOException {
        File file = getFile();
        if (file == null) {
            throw new IOException("Failure writing item into file");
        }
        if (file != null) {
            byte[] buf = new byte[1024];
            try (FileInputStream fis = new FileInputStream(file)) {
                int n;
                // Copies in 1 KiB chunks until read returns -1 at the end of the file.
                while ((n = fis.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Runs even when copying throws, so every export rewrites the content.
                invalidate();
            }
        }
    }

    @Override
    public Long getSize() {
        File file = getFile();
        // Null signals an unknown size, which happens when generation failed.
        return file == null ? null : file.length();
    }

    abstract protected void writeContent(FileOutputStream out) throws IOException, JSONException;

    public synchronized File getFile() {
        if (cachedFile == null) {
            File outputDir = activity.getCacheDir(); // context being the Activity pointer
            File outputFile = new File(outputDir, getTitle());
            Log.i("FileContentItem", "Writing " + outputFile.getAbsolutePath());
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                writeContent(out);
                // Set only after writeContent succeeds. A failure leaves the cache empty, so the
                // next call retries.
                cachedFile = outputFile;
            } catch (Exception e) {
                Log.e("FileContentItem", "Failure writing item into file", e);
            }
            outputFile.deleteOnExit();
        }
        return cachedFile;
    }

    public synchronized void invalidate() {
        if (cachedFile != null) {
            cachedFile.delete();
            cachedFile = null;
        }
    }
}
