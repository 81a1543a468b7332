package app.entries;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import org.json.JSONException;

import editor.ExpressionHolder;
import us.evveno.android.lib.LibraryPagerActivity;

/**
 * The "from library" and "to library" menu entries of the calculator and the graphs. Both open
 * the saved expressions (library group 2) of one type: "e" for calculator rows, "2d" or "3d" for
 * graphs. Open returns the chosen entry under "history"; save hands the rows over as JSON under
 * "history", the form ExpressionDetailsFragment and the callers read back.
 */
public class GraphDialogs {

    public static Intent createLoadIntent(Context context, String type) {
        Intent intent = new Intent(context, LibraryPagerActivity.class);
        intent.putExtra("group", 2);
        intent.putExtra("action", "open");
        intent.putExtra("type", type);
        return intent;
    }

    /** GraphFragment takes the result under request code 124. */
    public static MenuItem.OnMenuItemClickListener createLoadListener(Fragment fragment, String type) {
        return item -> {
            fragment.startActivityForResult(createLoadIntent(fragment.requireContext(), type), 124);
            return true;
        };
    }

    public static MenuItem.OnMenuItemClickListener createSaveListener(Context context, ExpressionHolder history, String type) {
        return item -> {
            Intent intent = new Intent(context, LibraryPagerActivity.class);
            intent.putExtra("group", 2);
            intent.putExtra("action", "save");
            intent.putExtra("type", type);
            try {
                intent.putExtra("history", history.toJson());
            } catch (JSONException e) {
                Log.e("GraphDialogs", "Cannot save", e);
                return true;
            }
            context.startActivity(intent);
            return true;
        };
    }
}
