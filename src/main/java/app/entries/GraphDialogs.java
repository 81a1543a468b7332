package app.entries;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import org.json.JSONException;

import editor.ExpressionHolder;
import us.evveno.android.lib.LibraryPagerActivity;

/**
 * Load and save through the library's expressions page (group 2): "open" returns the chosen entry
 * to the caller under "history"; "save" opens a new entry holding the document.
 */
public class GraphDialogs {
    static final int REQUEST_LOAD = 1;

    /** The library's expressions, opened to pick one of the given type ("e", "graph2d", ...). */
    public static Intent createLoadIntent(Activity activity, String type) {
        Intent intent = new Intent(activity, LibraryPagerActivity.class);
        intent.putExtra("group", 2);
        intent.putExtra("action", "open");
        intent.putExtra("type", type);
        return intent;
    }

    public static MenuItem.OnMenuItemClickListener createLoadListener(Fragment fragment, String type) {
        return item -> {
            fragment.startActivityForResult(createLoadIntent(fragment.requireActivity(), type), REQUEST_LOAD);
            return true;
        };
    }

    /** Opens a new library entry holding the document (as JSON under "history"). */
    public static MenuItem.OnMenuItemClickListener createSaveListener(Activity activity, ExpressionHolder holder,
                                                                      String type) {
        return item -> {
            Intent intent = new Intent(activity, LibraryPagerActivity.class);
            intent.putExtra("group", 2);
            intent.putExtra("action", "save");
            intent.putExtra("type", type);
            try {
                intent.putExtra("history", holder.toJson());
            } catch (JSONException e) {
                Log.e("GraphDialogs", e.getMessage(), e);
                return true;
            }
            activity.startActivity(intent);
            return true;
        };
    }
}
