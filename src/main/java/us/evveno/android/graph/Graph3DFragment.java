/*
 * Shows a 3D graph whose camera is steered by two pickers in 5° steps: the vertical one sets
 * latitude and the horizontal one sets longitude. onViewCreated wires each picker to the
 * Graph3DView. resetCamera, onViewStateRestored and onRangeChanged copy the view's angles back
 * into picker values. adjustPickerLayout keeps the pickers above the graph's bottom line on resume
 * and on size changes. Without a license, loadHistory locks the editor and history to one fixed
 * entry, and saveState undoes that lock instead of saving.
 */
package us.evveno.android.graph;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.settings.LicenseState;
import us.evveno.android.R;

/**
 * Displays a 3-dimensional graph
 *
 */
public class Graph3DFragment extends GraphFragment {
    private NumberPicker horizontalPicker;
    private NumberPicker verticalPicker;

    /**
     * Places both pickers above bottomLine + bottomLineHeight and hides them when the space left
     * is below the vertical picker's minimum height. The null check covers calls made before
     * onViewCreated, which assigns both pickers together.
     */
    private void adjustPickerLayout(int bottomLine, int bottomLineHeight) {
        if (horizontalPicker != null) {
            int bottomMargin = bottomLine + bottomLineHeight;
            ((ViewGroup.MarginLayoutParams) horizontalPicker.getLayoutParams()).bottomMargin =
                    bottomMargin;
            horizontalPicker.requestLayout();
            View parent = (View) verticalPicker.getParent();
            // Before the parent is measured its height is 0, so the grandparent's height is used
            // instead; if there is no grandparent, the vertical picker is not adjusted.
            if (parent.getHeight() == 0) {
                parent = (View) parent.getParent();
                if (parent == null) {
                    return;
                }
            }
            int minMaxScroll = verticalPicker.getMinHeight();
            int maxMaxScroll = verticalPicker.getMaxHeight();
            int freeSpace = parent.getHeight() - bottomMargin;
            int pickerMargin;
            // Example: a parent of 1000, a bottomMargin of 200 and a max height of 600 give 800 of
            // free space and a margin of 200 + (800 - 600) / 2 = 300.
            if (freeSpace <= maxMaxScroll) {
                pickerMargin = bottomMargin;
            } else {
                // Center the vertical picker in the free space
                pickerMargin = bottomMargin + ((freeSpace - maxMaxScroll) / 2);
            }
            ((ViewGroup.MarginLayoutParams) verticalPicker.getLayoutParams()).bottomMargin =
                    pickerMargin;
            verticalPicker.requestLayout();
            // A height of 0 means the parent is not laid out yet, so the pickers are shown rather
            // than hidden. Only VISIBLE/INVISIBLE switches are made, so a GONE picker is left
            // alone.
            if (parent.getHeight() > 0 && (parent.getHeight() - bottomMargin < minMaxScroll)) {
                if (verticalPicker.getVisibility() == View.VISIBLE) {
                    verticalPicker.setVisibility(View.INVISIBLE);
                    horizontalPicker.setVisibility(View.INVISIBLE);
                }
            } else {
                if (verticalPicker.getVisibility() == View.INVISIBLE) {
                    verticalPicker.setVisibility(View.VISIBLE);
                    horizontalPicker.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reset camera perspective to some default value.
     */
    private void resetCamera() {
        // Value 15 reads as (18 - 15) * 5 = 15° and value 3 reads as 3 * 5 = 15°, matching the
        // camera angles set below.
        verticalPicker.setValue(15);
        horizontalPicker.setValue(3);
        Graph3DView graphView = (Graph3DView) this.graphView;
        graphView.setCameraLong(15f);
        graphView.setCameraLat(15f);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewStateRestored runs after this in the fragment lifecycle, so a restored camera
        // replaces these defaults.
        resetCamera();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This fragment's own items are inflated before the parent adds its items; the 2D switch
        // shows as an action when there is room.
        inflater.inflate(R.menu.options_graph3d, menu);
        menu.findItem(R.id.menuGraph2D).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem loadItem = menu.findItem(R.id.menuLoad);
        // Load is disabled whenever LicenseState reports no license.
        if (!LicenseState.isLicensed()) {
            loadItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.graph3d_view, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuGraph2D) {
            activity.switchGraph(GraphFragment.GraphType.graph2d.name());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The switch to 2D is hidden when the activity fixes the graph type.
        if (activity.isGraphTypeFixed()) {
            menu.findItem(R.id.menuGraph2D).setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-places the pickers from the graph view's current bottom line each time the fragment
        // resumes.
        adjustPickerLayout(graphView.getBottomLine(), graphView.getBottomLineHeight());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        verticalPicker = (NumberPicker) view.findViewById(R.id.verticalScroll);
        verticalPicker.setMinValue(0);
        verticalPicker.setMaxValue(36);
        // Value 0 shows 90°, 18 shows 0° and 36 shows -90°; wrapping is off, so latitude stops at
        // both ends.
        verticalPicker.setFormatter(value -> ((18 - value) * 5) + "°");
        verticalPicker.setWrapSelectorWheel(false);
        verticalPicker.setOnValueChangedListener((picker, oldValue, newValue, modifier) -> {
            ((Graph3DView) graphView).setCameraLat((18 - newValue - modifier) * 5f);
            graphView.requestDraw();
        });

        horizontalPicker = (NumberPicker) view.findViewById(R.id.horizontalScroll);
        horizontalPicker.setMinValue(0);
        horizontalPicker.setMaxValue(71);
        // The 72 values of 5° cover 0° to 355°, and wrapping lets longitude pass 355° back to 0°.
        horizontalPicker.setFormatter(value -> (value * 5) + "°");
        horizontalPicker.setWrapSelectorWheel(true);
        horizontalPicker.setOnValueChangedListener((picker, oldValue, newValue, modifier) -> {
            ((Graph3DView) graphView).setCameraLong((newValue + modifier) * 5f);
            graphView.requestDraw();
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Graph3DView graphView = (Graph3DView) this.graphView;
        // This is the inverse of the formatters: latitude 15 gives round(18 - 3) = 15, and
        // longitude 15 gives 3.
        verticalPicker.setValue(Math.round(18 - graphView.getCameraLat() / 5f));
        horizontalPicker.setValue(Math.round(graphView.getCameraLong() / 5f));
    }

    @Override
    public String getDefaultExpression() {
        return "sin(xy)";
    }

    @Override
    public void onRangeChanged(float xLong, float yLat) {
        // The null checks let this run before onViewCreated has assigned the pickers.
        if (verticalPicker != null) {
            verticalPicker.setValue(18 - Math.round(yLat / 5f));
        }
        if (horizontalPicker != null) {
            horizontalPicker.setValue(Math.round(xLong / 5f));
        }
    }

    @Override
    public String getHistoryKey() {
        // Unlicensed use gets null instead of a history key.
        if (LicenseState.isLicensed()) {
            return "graph3d_history";
        }
        return null;
    }

    @Override
    public GraphType getType() {
        return GraphType.graph3d;
    }

    @Override
    public int getTitleResId() {
        return R.string.graph3d_name;
    }

    @Override
    public void onSizeChanged(int bottomLine, int bottomLineHeight) {
        // The pickers are re-placed before the size is passed on to the parent class.
        adjustPickerLayout(bottomLine, bottomLineHeight);
        super.onSizeChanged(bottomLine, bottomLineHeight);
    }

    @Override
    public void loadHistory(int position) {
        super.loadHistory(position);
        // Picker text is black when the view's settings are marked changed, and white otherwise.
        if (((Graph3DView) graphView).getSettings().isChanged()) {
            verticalPicker.setTextColor(Color.BLACK);
            horizontalPicker.setTextColor(Color.BLACK);
        } else {
            verticalPicker.setTextColor(Color.WHITE);
            horizontalPicker.setTextColor(Color.WHITE);
        }
        EditText editor = activity.getEditText();
        // Without a license: autocomplete is detached, history and controller are limited to one
        // entry, the controller, editor and keyboard input are disabled, and the editor shows the
        // fixed "sin(xy) [PRO]" text.
        if (!LicenseState.isLicensed()) {
            activity.getAutoCompleteController().setEditor(null);
            graphView.setMaxHistorySize(1);
            controller.setLimit(1);
            controller.setEnabled(false);
            editor.setEnabled(false);
            editor.setText("sin(xy) [PRO]");
            activity.getKeyboardManager().setListener(null);

            // The delete button may be absent from the activity's layout, hence the null check.
            View deleteButton = activity.findViewById(R.id.buttonDelete);
            if (deleteButton != null) {
                deleteButton.setEnabled(false);
            }
        } else {
            editor.setEnabled(true);
        }
    }

    @Override
    public void saveState(int historySize) {
        // Without a license nothing is saved. The lock from loadHistory is reversed instead: the
        // editor and delete button are re-enabled, the keyboard is attached to the controller
        // again, and the editor text is copied into the controller.
        if (!LicenseState.isLicensed()) {
            EditText editor = activity.getEditText();
            editor.setEnabled(true);
            activity.getKeyboardManager().setListener(controller);

            controller.setText(editor.getText());

            View deleteButton = activity.findViewById(R.id.buttonDelete);
            if (deleteButton != null) {
                deleteButton.setEnabled(true);
            }
        } else {
            super.saveState(historySize);
        }
    }
}
