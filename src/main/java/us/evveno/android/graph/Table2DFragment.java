/*
 * Shows an expression as a table. It has a menu item that switches to the 3D table, and it turns
 * the save submenu's second entry into CSV export. The default expression is "sin x", and the
 * history key is "graph_history".
 */
package us.evveno.android.graph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.settings.CsvExportDialogs;
import export.CsvExporter;
import androidx.core.view.MenuItemCompat;
import us.evveno.android.R;

/**
 * Displays a first-degree function graph
 *
 */
public class Table2DFragment extends GraphFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_table2d, menu);
        menu.findItem(R.id.menuGraph3D).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
        // Second save option exports the table as CSV
        MenuItem saveItem = menu.findItem(R.id.menuSave).getSubMenu().getItem(1);
        saveItem.setTitle(R.string.save_table_as_csv_menu);
        saveItem.setOnMenuItemClickListener(item -> {
            // The exporter reads from graphView cast to Table2DView, so the inflated table2d_view
            // must supply that view type.
            CsvExporter exporter = new CsvExporter(activity, ((Table2DView) graphView));
            CsvExportDialogs.createCsvDialog(activity, exporter).show();
            return true;
        });
        // Clears any action provider on the item, leaving the click listener above to handle it.
        MenuItemCompat.setActionProvider(saveItem, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.table2d_view, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuGraph3D) {
            activity.switchGraph(GraphFragment.GraphType.table3d.name());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The switch to 3D is hidden when the activity fixes the graph type.
        if (activity.isGraphTypeFixed()) {
            menu.findItem(R.id.menuGraph3D).setVisible(false);
        }
    }

    @Override
    public String getDefaultExpression() {
        return "sin x";
    }

    @Override
    public String getHistoryKey() {
        return "graph_history";
    }

    @Override
    public GraphType getType() {
        return GraphType.table2d;
    }

    @Override
    public int getTitleResId() {
        return R.string.table_name;
    }
}
