/*
 * Shows the 3d table screen. It inflates table3d_view, adds its own menu before the shared
 * GraphFragment menu, and supplies the 3d history key, the default expression sin(xy), the table3d
 * type and its title. Its 2D menu entry switches to the table2d fragment and is hidden in
 * dual-pane layouts.
 */
package us.evveno.android.graph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import us.evveno.android.R;

public class Table3dFragment extends GraphFragment {

    /**
     * Adds nothing to the base setup. For table3d, the base rules hide the action button and show
     * a collapsed expand button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Must come before super, which looks up menuLoad and menuSave in this menu.
        menuInflater.inflate(R.menu.options_table3d, menu);
        MenuItem menuItem = menu.findItem(R.id.menuGraph2D);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, menuInflater);
        MenuItem item = menu.findItem(R.id.menuSave);
        // Hides the second save entry for this type. It must stay after super.onCreateOptionsMenu, which adds
        // entries to that submenu.
        item.getSubMenu().getItem(1).setVisible(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.table3d_view, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menuGraph2D) {
            activity.showFragment(GraphType.table2d.name());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (activity.isDualPane()) {
            MenuItem menuItem = menu.findItem(R.id.menuGraph2D);
            menuItem.setVisible(false);
        }
    }

    @Override
    public String getDefaultExpression() {
        return "sin(xy)";
    }

    @Override
    public String getHistoryKey() {
        // saveHistory writes this key as is for workspace 1 and appends the index for higher
        // workspaces, for example graph3d_history2.
        return "graph3d_history";
    }

    @Override
    public GraphType getType() {
        return GraphType.table3d;
    }

    @Override
    public int getTitleResId() {
        return R.string.table3d_name;
    }
}
