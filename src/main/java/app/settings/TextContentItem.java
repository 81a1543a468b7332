/*
 * Export item that writes the expression holder's current text, named after the activity title
 * plus ".txt" and typed text/plain. It keeps no file, so its size is unknown and invalidate has
 * nothing to drop.
 */
package app.settings;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import editor.ExpressionHolder;

public class TextContentItem implements ExportItem {
    private final Activity activity;
    private final ExpressionHolder textSource;

    public TextContentItem(Activity activity, ExpressionHolder textSource) {
        this.activity = activity;
        this.textSource = textSource;
    }

    @Override
    public void writeTo(FileOutputStream out) throws IOException {
        String text = textSource.getText();
        // Uses the platform default charset. Closing the writer also closes the stream passed in,
        // so callers cannot write to it afterwards.
        try (OutputStreamWriter writer = new OutputStreamWriter(out)) {
            writer.write(text);
        }
    }

    @Override
    public Long getSize() {
        return null; // don't know the estimated size in advance
    }

    @Override
    public String getTitle() {
        // For example, the title "Sheet" gives "Sheet.txt".
        return activity.getTitle() + ".txt";
    }

    @Override
    public void invalidate() {}

    @Override
    public String getType() {
        return "text/plain";
    }
}
