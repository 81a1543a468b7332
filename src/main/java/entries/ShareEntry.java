package entries;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

import app.entries.JsonExporter;
import app.settings.FileContentItem;

/**
 * The library (constants, functions, saved expressions) as a JSON document, the form that
 * LibraryImportTask reads back; published by lib.BaseActivity through ShareContentProvider.
 */
public class ShareEntry extends FileContentItem {

    public ShareEntry(Activity activity) {
        super(activity);
    }

    @Override
    protected void writeContent(FileOutputStream out) throws IOException, JSONException {
        out.write(JsonExporter.exportToJson(activity).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getTitle() {
        return activity.getTitle() + ".txt";
    }

    @Override
    public String getType() {
        return "text/plain";
    }
}
