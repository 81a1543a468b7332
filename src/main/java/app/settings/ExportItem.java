/*
 * Describes an exportable item by title, type and size, and writes its content to a file stream.
 */
package app.settings;

import java.io.FileOutputStream;
import java.io.IOException;

public interface ExportItem {

    String getTitle();

    String getType();

    Long getSize();

    void writeTo(FileOutputStream os) throws IOException;

    void invalidate();
}
