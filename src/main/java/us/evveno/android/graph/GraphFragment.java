/*
 * Abstract fragment base for graph and table screens that ties a GraphView, an ExpressionList of
 * expressions and an ExpressionEditor together through the activity's shared EditText. Subclasses
 * supply the type, history key, default expression and title. The lifecycle sets things up in
 * order: onAttach stores the GraphActivity, onViewCreated finds graphView, onActivityCreated
 * builds history and controller around it, onStart attaches listeners and loads the current
 * workspace, and onPause saves it. Expressions are stored per workspace as JSON in a private file,
 * and the workspace preferences are handed to graphView. The fragment also loads from a picked
 * text file or a returned history string, shares the history as text, and toggles fullscreen from
 * the options menu.
 */
package us.evveno.android.graph;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;

import app.settings.AppFlags;
import app.settings.ErrorInfo;
import app.settings.GraphImageItem;
import app.settings.LicenseState;
import app.settings.PreferencesWrapper;
import app.settings.SettingsHelper;
import app.settings.TextContentItem;

import app.entries.GraphDialogs;

import app.startup.KeyboardStateController;

import editor.AutoCompleteController;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import androidx.core.view.MenuItemCompat;

import org.json.JSONException;

import us.evveno.android.BaseActivity;
import us.evveno.android.ErrorDialogFragment;
import us.evveno.android.GraphActivity;
import us.evveno.android.R;
import us.evveno.android.util.ShareContentProvider;

/**
 * Implements GraphViewListener so graphView can report index, item, series, range, expanded and
 * error changes back here. attachGraphListeners registers this fragment with setGraphViewListener.
 */
public abstract class GraphFragment extends androidx.fragment.app.Fragment implements GraphViewListener {

    /**
     * Set in onAttach by casting the host, so any host that is not a GraphActivity throws
     * ClassCastException.
     */
    protected GraphActivity activity;
    /**
     * Null until onViewCreated, so every method that runs earlier must check it.
     */
    protected GraphView graphView;
    /**
     * Replaced with a new list in each onActivityCreated and filled by loadHistory.
     */
    protected ExpressionList history;
    ExpressionEditor controller;

    /**
     * Created in onCreateOptionsMenu. setupShareMenuItem does nothing while it is still null.
     */
    private ShareActionProvider shareProvider;
    private boolean fullscreen = false;
    private ImageView expandButton;
    /**
     * Starts true. setupExpandButton forces it to false for graph3d and table3d, and after that
     * only onExpandedChanged changes it.
     */
    private boolean expanded = true;

    /**
     * Each constant is a five-letter part plus a two-letter dimension, seven characters in all,
     * and parseType depends on that length.
     */
    public enum GraphType {
        graph2d, table2d, graph3d, table3d;

        /**
         * Builds a type from a name and an optional type string. Examples: "table" with null gives
         * table2d, "graph3d" with "table" gives table3d, and "table" with "2d" gives table2d. A
         * combination that names no constant makes valueOf throw IllegalArgumentException.
         */
        public static GraphType parseType(String name, String type) {
            if (type == null) {
                // Seven characters are read as a full constant name, so "graph4d" throws instead
                // of falling back.
                if (name.length() == 7) {
                    return GraphType.valueOf(name);
                } else {
                    // With no type, only the "table" prefix matters. Any other name, including
                    // "3d", gives graph2d.
                    return name.startsWith("table")
                            ? GraphType.table2d
                            : GraphType.graph2d;
                }
            }
            String[] ts;
            // A seven-character type overrides the name completely.
            if (type.length() == 7) {
                return GraphType.valueOf(type);
            } else {
                // Splits the name into part and dimension. Seven characters split 5+2, five are
                // the part with "2d", two are the dimension with "graph", and any other length
                // gives graph plus 2d.
                if (name.length() == 7) {
                    ts = new String[] {name.substring(0, 5), name.substring(5, 7)};
                } else {
                    ts = name.length() == 5
                            ? new String[] {name, "2d"}
                            : new String[] {"graph", name.length() == 2 ? name : "2d"};
                }
                // A two-character type replaces the dimension and a five-character type replaces
                // the part. Any other length leaves the parts from the name unchanged.
                if (type.length() != 5) {
                    ts[1] = type.length() == 2 ? type : ts[1];
                } else {
                    ts[0] = type;
                }
                return GraphType.valueOf(ts[0] + ts[1]);
            }
        }
    }

    /**
     * Prepares a text/plain ACTION_SEND intent titled after the activity, with ".txt" appended.
     * Before the fragment is attached, the title falls back to the title resource id printed as a
     * number rather than the string it refers to.
     */
    private void setupShareMenuItem(MenuItem item) {
        if (shareProvider != null) {
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            Activity activity = getActivity();
            String title = activity != null
                    ? activity.getTitle().toString()
                    : "" + getTitleResId();
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TITLE, title + ".txt");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title + ".txt");
            // A separate history file keeps the ranking of graph-text share targets apart from
            // other shares.
            shareProvider.setShareHistoryFileName("share_history_graph_text.xml");
            shareProvider.setShareIntent(intent);
            // The history text is added only when the item is clicked, so the share always carries
            // the current expressions. Returning false leaves the click unconsumed, so the menu's
            // normal handling still runs.
            item.setOnMenuItemClickListener(menuItem -> {
                final String text = history.getText();
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                return false;
            });
        }
    }

    /**
     * The button is searched for in the whole window root, not just this fragment's view. Only
     * graph2d shows it, and there it switches to table2d. Every other type hides it. If the layout
     * has no such button, nothing happens.
     */
    private void setupActionButton() {
        View rootView = requireView().getRootView();
        ImageView v = rootView.findViewById(R.id.buttonAction);
        if (v != null) {
            if (getType() == GraphType.graph2d) {
                v.setOnClickListener(view -> activity.showFragment(GraphType.table2d.name()));
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * table2d hides the button. The 3d types start collapsed, and graph2d keeps the current value,
     * which is true on first setup. The state is pushed to graphView, and the icon is synced
     * directly instead of waiting for a callback.
     */
    private void setupExpandButton() {
        View rootView = requireView().getRootView();
        expandButton = rootView.findViewById(R.id.buttonExpand);
        if (expandButton != null) {
            GraphType type = getType();
            if (type != GraphType.table2d) {
                if (type == GraphType.graph3d) {
                    expanded = false;
                } else if (type == GraphType.table3d) {
                    expanded = false;
                }
                expandButton.setVisibility(View.VISIBLE);
                // Clears the icon state so that onExpandedChanged sets it from scratch.
                expandButton.setImageState(new int[]{}, false);
                // The click sends the inverse of the field. The field only changes when
                // onExpandedChanged runs.
                expandButton.setOnClickListener(v -> graphView.setSelectionEnabled(!expanded));
                setGraphExpanded(expanded);
                onExpandedChanged(expanded);
            } else {
                expandButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes along whatever findViewById returns, which is null if the window has no progress
     * view.
     */
    private void setupProgressBar() {
        View rootView = requireView().getRootView();
        ProgressBar progressBar = rootView.findViewById(R.id.progress);
        graphView.setProgressBar(progressBar);
    }

    /**
     * Runs from onStart before loadHistory. The keyboard manager is optional. When present, it
     * routes keys to controller and restores its saved state from the app preferences.
     */
    private void attachGraphListeners() {
        KeyboardStateController keyboardManager = activity.getKeyboardManager();
        if (keyboardManager != null) {
            keyboardManager.setListener(controller);
            keyboardManager.loadState(activity, SettingsHelper.getPrefs(activity));
        }
        graphView.setGraphViewListener(this);
    }

    /**
     * Writes the history JSON to a private app file and overwrites any earlier copy. JSON and IO
     * failures are logged and not rethrown, so a failed save leaves the old file in place or
     * leaves no file.
     */
    private void saveHistory(Context context, ExpressionList history, String historyKey, int index) {
        FileOutputStream fos = null;
        try {
            final String jsonString = history.toJson();
            // Workspaces 0 and 1 use the bare key and higher ones append the index. Key
            // "graph3d_history" with index 3 gives "graph3d_history3".
            String name = index > 1 ? historyKey + index : historyKey;
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            fos.write(jsonString.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (JSONException | IOException e) {
            Log.e("GraphFragment", e.getMessage(), e);
        } finally {
            BaseActivity.closeQuietly(fos);
        }
    }

    /**
     * Entering fullscreen installs the decor listeners, applies the immersive flags and informs
     * the activity. Leaving only informs the activity. In both cases the field is updated last.
     */
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            final View decorView = activity.getWindow().getDecorView();
            // leave fullscreen when the system bars come back
            decorView.setOnSystemUiVisibilityChangeListener(flags -> {
                if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setFullscreen(false);
                }
            });
            // When the window regains focus, it reads the real flag again and resyncs if it
            // differs from the stored field. This compares against the field, not the parameter.
            decorView.setOnFocusChangeListener((v, f) -> {
                if (f) {
                    boolean fullscreen1 = (v.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    if (fullscreen1 != GraphFragment.this.fullscreen) {
                        setFullscreen(fullscreen1);
                    }
                }
            });
            // IMMERSIVE keeps the app interactive while the bars are hidden. A swipe brings them
            // back, and the visibility listener above then leaves fullscreen.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
            activity.setFullscreenMode(true);
        } else {
            activity.setFullscreenMode(false);
        }
        this.fullscreen = fullscreen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // graphView is used below, so onViewCreated must have assigned it before this runs.
        EditText editText = activity.getEditText();
        // Must run before anything that uses history or controller. onStart's loadHistory fills
        // this fresh list.
        history = new ExpressionList();
        controller = new ExpressionEditor(history, graphView, editText);
        // Licensed users get 10 expressions and 1000 points. Others get 5 and 10. The graph takes
        // its history size from the controller so the two limits stay equal.
        controller.setLimit(LicenseState.isLicensed() ? 10 : 5);
        graphView.setMaxHistorySize(controller.getMaxExpressions());
        graphView.setMaxPointsSize(LicenseState.isLicensed() ? 1000 : 10);
        // Without this flag, onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);

        activity.setupEditText(editText);

        // These helpers use requireView, which is available because onViewCreated has already run.
        setupExpandButton();
        setupActionButton();
        setupProgressBar();

        // Only the flag is restored here. Window flags are applied later through syncFullscreen or
        // the menu.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean("fullscreen");
        }
    }

    /**
     * Code 123 is the text file picked from the load-as-text menu. Code 124 carries a JSON history
     * in the "history" extra. Results that are not RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 123:
                    // open
                    Uri uri = data.getData();
                    if (uri != null) {
                        ParcelFileDescriptor pfd = null;
                        try {
                            pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
                        } catch (FileNotFoundException | SecurityException e) {
                            Log.e("GraphFragment", "File not found", e);
                            break;
                        }
                        FileDescriptor fd = pfd.getFileDescriptor();
                        FileReader fileReader = new FileReader(fd);
                        char[] buf = new char[1024];
                        try {
                            // Makes a single read call of at most 1024 characters with the
                            // platform default charset, and uses only what that call returns.
                            int len = fileReader.read(buf);
                            if (len > 0) {
                                String text = new String(buf, 0, len);
                                // Text starting with a brace is parsed as JSON. Anything else goes
                                // through loadText.
                                if (text.startsWith("{")) {
                                    controller.loadJson(text);
                                } else {
                                    controller.loadText(text);
                                }
                                // Saves first, then reloads with the same workspace index, so the
                                // graph and editor are rebuilt from the newly loaded expressions.
                                saveState(activity.getWorkspaceIndex());
                                loadHistory(activity.getWorkspaceIndex());
                            }
                        } catch (IOException e) {
                            Log.e("GraphFragment", e.getMessage(), e);
                        } finally {
                            // The reader and the descriptor are closed in separate try blocks, so
                            // a failure closing one still closes the other.
                            try {
                                fileReader.close();
                            } catch (IOException e) {
                                Log.e("GraphFragment", e.getMessage(), e);
                            }
                            try {
                                pfd.close();
                            } catch (IOException e) {
                                Log.e("GraphFragment", e.getMessage(), e);
                            }
                        }
                    }
                    break;
                case 124:
                    String text = data.getStringExtra("history");
                    controller.loadJson(text);
                    saveState(activity.getWorkspaceIndex());
                    loadHistory(activity.getWorkspaceIndex());
                    break;
            }
        }
    }

    /**
     * Despite the parameter name, this only forwards the value to graphView's selection state.
     */
    public void setGraphExpanded(boolean selectable) {
        graphView.setSelectionEnabled(selectable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (GraphActivity) activity;
    }

    /**
     * The menu must already hold menuLoad, menuSave and the menuActions group, so subclasses
     * inflate their menu before calling this. Each submenu gets its library entry first and its
     * text entry second.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (LicenseState.isLicensed()) {
            menu.setGroupVisible(R.id.menuActions, true);
            MenuItem item = menu.add(R.id.menuActions, 0, 0, R.string.fullscreen_menu);
            item.setCheckable(true);
            // A tap flips fullscreen and mirrors the new state in the checkmark.
            item.setOnMenuItemClickListener(menuItem -> {
                if (fullscreen) {
                    setFullscreen(false);
                    menuItem.setChecked(false);
                    return true;
                }
                setFullscreen(true);
                menuItem.setChecked(true);
                return true;
            });
        }
        MenuItem mi = menu.findItem(R.id.menuLoad);
        mi.setVisible(true);
        String plotType = getType().name();
        // graph3d and table3d map to "3d" and the others to "2d" for the library dialogs.
        plotType = plotType.endsWith("3d") ? "3d" : "2d";
        Menu submenu = mi.getSubMenu();
        MenuItem item = submenu.add(R.string.load_from_library_menu);
        item.setOnMenuItemClickListener(GraphDialogs.createLoadListener(this, plotType));
        item = submenu.add(R.string.load_as_text_menu);
        item.setOnMenuItemClickListener(menuItem -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            try {
                // The chosen file comes back through onActivityResult with code 123.
                startActivityForResult(Intent.createChooser(intent,
                        getString(R.string.load_as_text_menu)), 123);
                return true;
            } catch (android.content.ActivityNotFoundException ex) {
                // Shown when no app can handle the picker intent.
                Toast.makeText(activity, "Not found", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        mi = menu.findItem(R.id.menuSave);
        mi.setVisible(true);
        submenu = mi.getSubMenu();
        item = submenu.add(R.string.save_to_library_menu);
        item.setOnMenuItemClickListener(GraphDialogs.createSaveListener(getActivity(), history, plotType));
        item = submenu.add(R.string.save_as_text_menu);
        // Reuses the item's provider if it already has one, and otherwise creates one.
        // setupShareMenuItem needs it to be non-null.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        if (shareProvider == null) {
            MenuItemCompat.setActionProvider(item, shareProvider = new ShareActionProvider(activity));
        }
        setupShareMenuItem(item);
    }

    @Override
    public void onPause() {
        // Saves before super.onPause while activity and history are still set up.
        saveState(activity.getWorkspaceIndex());
        super.onPause();
    }

    /**
     * Selects first, then commits, so the commit applies to the newly selected expression.
     */
    @Override
    public void onIndexChanged(int index) {
            controller.selectIndex(index);
            controller.commitChanges();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the editor to the field, which shows the selected item's field being edited, but
        // only when the field is enabled.
        EditText editText = activity.getEditText();
        if (editText.isEnabled()) {
            editText.requestFocus();
            controller.setText(editText.getText());
            controller.updateItem(history.getSelectedIndex(), controller.getCurrentText());
        }
        // Each resume registers share items wrapping this fragment's history and graphView.
        ShareContentProvider.setItem("Text", new TextContentItem(activity, history));
        ShareContentProvider.setItem("Screen", new GraphImageItem(activity, graphView));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only true is stored. onActivityCreated reads the key with a default of false, so a missing key means
        // not fullscreen.
        if (fullscreen) {
            outState.putBoolean("fullscreen", true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Points autocomplete at this fragment's controller, then attaches listeners, then loads
        // the current workspace.
        AutoCompleteController autoCompleteController = activity.getAutoCompleteController();
        if (autoCompleteController != null) {
            autoCompleteController.setEditor(controller);
        }
        attachGraphListeners();
        loadHistory(activity.getWorkspaceIndex());
    }

    @Override
    public void onError(ErrorInfo error) {
        // A null error is ignored. Otherwise an untagged dialog is shown in the child fragment
        // manager.
        if (error != null) {
            final ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(error, graphView.getRootView());
            fragment.show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain both graphView and errorFab, or the calls below throw
        // NullPointerException. Tapping the fab shows the graph's current error.
        graphView = view.findViewById(R.id.graphView);
        View fab = view.findViewById(R.id.errorFab);
        fab.setOnClickListener(view1 -> onError(graphView.getErrorInfo()));
        graphView.setErrorView(fab);
        graphView.setDictionary(AppFlags.xmlConfig);
    }

    /**
     * Used when a workspace of index 1 or lower has no stored expressions, and on every load when
     * there is no history key.
     */
    public abstract String getDefaultExpression();

    /**
     * Returning null disables saving, and loadHistory then appends the default expression on each
     * load.
     */
    public abstract String getHistoryKey();

    /**
     * Controls the action and expand buttons and the "2d"/"3d" choice in the load and save menus.
     */
    public abstract GraphType getType();

    /**
     * Used in the share title only when no activity is attached.
     */
    public abstract int getTitleResId();

    @Override
    public void onRangeChanged(float xMin, float xMax) {
    }

    @Override
    public void onItemUpdated(int position, String expression) {
        // Negative positions are ignored.
        if (0 <= position) {
            controller.updateItem(position, expression);
        }
    }

    /**
     * Requires expandButton to have been found by setupExpandButton. A true value sets the
     * state_expanded drawable state, and false clears all states.
     */
    @Override
    public void onExpandedChanged(boolean expanded) {
        this.expanded = expanded;
        expandButton.setImageState(expanded ? new int[]{android.R.attr.state_expanded} : new int[0], false);
    }

    public ExpressionList getHistory() {
        return history;
    }

    /**
     * An item whose identifier is -1 is new. It becomes a derived entry that is then selected. Any
     * other identifier replaces the matching item in place and refreshes the editor only when that
     * item is selected. An unmatched identifier or a null item changes nothing, but the commit
     * still runs.
     */
    @Override
    public void onSeriesChanged(ExpressionItem expressionItem) {
        if (expressionItem != null) {
            if (expressionItem.getIdentifier() != -1) {
                final List<ExpressionItem> items = history.getItems();
                for (int i = 0; i < items.size(); i++) {
                    final ExpressionItem item = items.get(i);
                    if (item.getIdentifier() == expressionItem.getIdentifier()) {
                        items.set(i, expressionItem);
                        if (i == history.getSelectedIndex()) {
                            controller.updateItem(i, null);
                        }
                        break;
                    }
                }
            } else {
                history.select(history.createDerived(expressionItem.getText(), expressionItem));
                controller.updateItem(history.getSelectedIndex(), null);
            }
        }
        controller.commitChanges();
    }

    public ExpressionEditor getController() {
        return controller;
    }

    public void onSizeChanged(int w, int h) {
        // Size changes that arrive before onViewCreated are dropped.
        if (graphView != null) {
            graphView.setRange(w, h);
        }
    }

    public void commitController() {
        if (controller != null) {
            // Removes the controller's current item. Before onActivityCreated this is a no-op.
            controller.removeCurrent();
        }
    }

    /**
     * Acts only when show is true. If the window's fullscreen flag disagrees with the field, the
     * field's value is reapplied: true restores the immersive flags, and false only informs the
     * activity.
     */
    public void syncFullscreen(boolean show) {
        if (show) {
            if (activity != null) {
                boolean fullscreen1 = (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                if (fullscreen1 != fullscreen) {
                    setFullscreen(fullscreen);
                }
            }
        }
    }


    /**
     * Resets the graph, applies the workspace settings and loads the stored expressions. An empty
     * result gets the default expression in workspace 1 or lower, and an empty string in higher
     * workspaces, so the list is never left empty. For example, an empty index 2 yields one ""
     * item.
     */
    public void loadHistory(int index) {
        PreferencesWrapper prefs = SettingsHelper.getWorkspaceSettings(activity, index);
        graphView.reset();
        graphView.applySettings(prefs);
        String historyKey = getHistoryKey();
        if (historyKey != null) {
            // Uses the same key and index that saveState passes to saveHistory.
            GraphActivity.loadHistory(activity, history, historyKey, index);
            if (history.size() == 0) {
                if (index <= 1) {
                    final String defaultExpression = getDefaultExpression();
                    history.add(defaultExpression);
                } else {
                    history.add("");
                }
            }
        } else {
            final String defaultExpression = getDefaultExpression();
            history.add(defaultExpression);
        }
        // Rebinds the editor to the shared field so the selected item matches what the field
        // shows.
        EditText editText = activity.getEditText();
        controller.setText(editText.getText());
        controller.updateItem(history.getSelectedIndex(), controller.getCurrentText());
        controller.commitChanges();
    }

    /**
     * The history is written only when there is a key, the index is positive and history exists.
     * onPause can come before onActivityCreated, when history is still null. Graph preferences are
     * handed over whenever graphView exists, including for index 0.
     */
    public void saveState(int index) {
        String historyKey = getHistoryKey();
        // Throws IllegalStateException if the fragment is no longer attached.
        final Context context = requireContext();
        if (historyKey != null && index > 0 && history != null) {
            saveHistory(context, history, historyKey, index);
        }
        if (graphView != null) {
            SharedPreferences prefs = SettingsHelper.getWorkspacePrefs(context, index);
            graphView.loadPreferences(prefs);
        }
    }
}
