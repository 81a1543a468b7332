package app.settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A PNG export whose title comes from the activity's action bar title plus ".png".
 */
public abstract class PngExportItem extends FileContentItem {

    private final String fileTitle;

    public PngExportItem(AppCompatActivity activity) {
        super(activity);
        // The title is fixed here, so later changes to that text are not reflected.
        fileTitle = activity.getSupportActionBar().getTitle().toString() + ".png";
    }

    @Override
    public String getTitle() {
        return fileTitle;
    }

    @Override
    public String getType() {
        return "image/png";
    }
}
