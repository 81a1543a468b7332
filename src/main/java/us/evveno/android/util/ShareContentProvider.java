package us.evveno.android.util;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import app.settings.ExportItem;
import app.settings.NamedThreadFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A read-only content provider whose content is set out-of-band.  Items are published
 * by name using {@code setItem}; each one can be accessed using a URL
 *
 *      content://<authority>/<itemname>
 *
 * and is streamed to the reader through a pipe.  Share intents for an item are built by
 * {@code createShareIntent} below.
 *
 * Setting an item under a name that is already in use "invalidates" the previous item by
 * calling its {@code invalidate} method.
 */

public class ShareContentProvider extends ContentProvider {
    /**
     * Defaults to the manifest authority but is replaced in attachInfo, so buildUri matches
     * whatever authority the provider is actually registered under.
     */
    private static String authority = "us.evveno.provider.Share";

    // Published items by name
    private static final Map<String, ExportItem> items = Collections.synchronizedMap(new HashMap<>());

    /**
     * One thread writes every opened item, so concurrent opens are written one after another in
     * submission order.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("share"));

    /**
     * Return a URL to supply to "share" actions for accessing the item with a given name.
     */
    public static Uri buildUri(String name) {
        // The name is appended unescaped; lookups later use getLastPathSegment, so a name
        // containing '/' would not round-trip.
        return Uri.parse("content://" + authority + "/" + name);
    }

    /**
     * Prepare a share intent to the item with a given name.  Additionally, grant the
     * receiving activity read permission on the item's URL.
     */
    public static Intent createShareIntent(String title, String contentType) {
        Uri contentUri = buildUri(title);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(contentType);
        // The URI is also placed in the ClipData, because read grants from this flag apply to the
        // intent's data and clip URIs, not to an EXTRA_STREAM on its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        ClipData clip = new ClipData(null, new String[]{contentType}, new ClipData.Item(contentUri));
        shareIntent.setClipData(clip);
        return shareIntent;
    }

    /**
     * Replaces any item under the same name and invalidates the replaced one, so a reader of the
     * old item should not get stale content.
     */
    public static void setItem(String name, ExportItem item) {
        Log.i("ShareContentProvider", "Set item: " + name + ", " + item.getClass());
        ExportItem oldItem = items.put(name, item);
        if (oldItem != null) {
            oldItem.invalidate();
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Record the registered authority before the superclass attaches, so URIs built afterwards
        // use it.
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public String getType(Uri uri) {
        String title = uri.getLastPathSegment();
        ExportItem item = items.get(title);
        // Unknown names yield a null type.
        return item == null ? null : item.getType();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.i("ShareContentProvider", "Open file: " + uri);
        String title = uri.getLastPathSegment();
        ExportItem item = items.get(title);
        // An empty last segment or an unpublished name reports not found, never an empty stream.
        if (TextUtils.isEmpty(title) || item == null) {
            throw new FileNotFoundException();
        }
        Log.i("ShareContentProvider", "Open item: " + title + ", " + item.getClass());
        try {
            // write the item content into a pipe on the background executor
            final ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
            // The reader gets the read end at once; the item is written on the executor so a large
            // write does not block the provider call.
            executor.execute(() -> {
                FileOutputStream fout = new FileOutputStream(pipes[1].getFileDescriptor());
                try {
                    item.writeTo(fout);
                } catch (Exception e) {
                    Log.w("ShareContentProvider", "Failure writing item into pipe", e);
                } finally {
                    try {
                        // Closing the write end is what signals end of stream to the reader,
                        // including after a failed write.
                        fout.close();
                        pipes[1].close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            });
            return new ParcelFileDescriptor(pipes[0]);
        } catch (IOException e) {
            throw new FileNotFoundException("failure making pipe");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers that pass no projection get the two OpenableColumns that share targets usually
        // ask for.
        if (projection == null) {
            projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };
        }

        int titleIdx = -1;
        int sizeIdx = -1;
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                titleIdx = i;
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                sizeIdx = i;
            }
        }

        String title = uri.getLastPathSegment();
        ExportItem item = items.get(title);
        // Requested columns other than name and size are returned as null; an unknown item gives
        // an empty cursor with the requested columns instead of null.
        MatrixCursor c = new MatrixCursor(projection);
        if (item == null) {
            return c;
        }

        Object[] row = new Object[projection.length];
        if (titleIdx != -1) {
            row[titleIdx] = item.getTitle();
        }
        if (sizeIdx != -1) {
            row[sizeIdx] = item.getSize();
        }

        c.addRow(row);

        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // The provider is read-only: update, delete and insert change nothing.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
