package us.evveno.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.settings.ScreenUtils;
import app.settings.SettingsHelper;
import editor.AutoCompleteController;
import editor.BaseEditor;
import editor.CharFilter;
import editor.ExpressionHolder;
import us.evveno.android.graph.BaseGraphFragment2D;
import us.evveno.android.graph.ExpressionEditor;
import us.evveno.android.graph.ExpressionList;
import us.evveno.android.graph.Graph3DFragment;
import us.evveno.android.graph.GraphFragment;
import us.evveno.android.graph.Table2DFragment;
import us.evveno.android.graph.Table3dFragment;

/**
 * The graph screen: hosts one GraphFragment (2D or 3D graph, 2D or 3D table) with the shared
 * expression field, keyboard, drawer and workspaces. The type comes from a link's last path
 * segment ("graph", "graph3d", "table", ...) or the last type shown.
 */
public class GraphActivity extends BaseActivity {
    private EditText exprText;
    private AutoCompleteController autoCompleteController;
    private GraphFragment fragment;
    private boolean graphTypeFixed;
    /** The type shown when a table was shown over it (showFragment): Back returns to it. */
    private String shownUnder;
    private final OnBackPressedCallback backFromTable = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            setEnabled(false);
            switchGraph(shownUnder);
        }
    };

    /** Reads a workspace's graph history, stored by GraphFragment under key, key2, key3, ... */
    public static void loadHistory(Context context, ExpressionList history, String historyKey, int index) {
        String name = index > 1 ? historyKey + index : historyKey;
        FileInputStream in = null;
        try {
            in = context.openFileInput(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String json = reader.readLine();
            if (json != null) {
                history.restoreJson(json);
            }
        } catch (FileNotFoundException ignored) {
            // no history yet
        } catch (Exception e) {
            Log.e("GraphActivity", e.getMessage(), e);
        } finally {
            BaseActivity.closeQuietly(in);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        if (ScreenUtils.isScalingEnabled(this)) {
            setContentView(R.layout.graph_drawer);
        } else {
            setContentView(R.layout.graph_content);
        }
        toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        if (ScreenUtils.isScalingEnabled(this)) {
            setupDrawer();
        }
        exprText = findViewById(R.id.exprText);
        autoCompleteController = new AutoCompleteController(exprText, new InputFilter[]{new CharFilter()});
        setupWorkspaceSwitch();

        getOnBackPressedDispatcher().addCallback(this, backFromTable);
        fragment = (GraphFragment) getSupportFragmentManager().findFragmentById(R.id.graphContainer);
        if (fragment == null) {
            Uri data = getIntent().getData();
            graphTypeFixed = data != null;
            String type = data != null ? data.getLastPathSegment()
                    : SettingsHelper.getPrefs(this).getString("lastActivity", "graph");
            switchGraph(type);
        }
    }

    /** Shows the graph or table of the given type name ("graph2d", "table", "3d", ...). */
    public void switchGraph(String name) {
        GraphFragment.GraphType type;
        try {
            type = GraphFragment.GraphType.parseType(name, null);
        } catch (IllegalArgumentException e) {
            type = GraphFragment.GraphType.graph2d;
        }
        if (fragment != null && currentWorkspace > 0) {
            fragment.saveState(currentWorkspace);
        }
        switch (type) {
            case table2d:
                fragment = new Table2DFragment();
                break;
            case graph3d:
                fragment = new Graph3DFragment();
                break;
            case table3d:
                fragment = new Table3dFragment();
                break;
            default:
                fragment = new BaseGraphFragment2D();
                break;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.graphContainer, fragment, type.name())
                .commitNow();
        setTitle(fragment.getTitleResId());
        invalidateOptionsMenu();
    }

    /** Shows a table over the graph shown (or in place of the table shown over it). */
    public void showFragment(String name) {
        if (!backFromTable.isEnabled()) {
            shownUnder = fragment.getType().name();
            backFromTable.setEnabled(true);
        }
        switchGraph(name);
    }

    /** Called by the fragment once its editor exists: the keyboard and delete button act on it. */
    public void setupEditText(EditText editText) {
        setupKeyboard(editText);
        setupDeleteButton();
    }

    /** The type came with a link: the screen does not offer the other types. */
    public boolean isGraphTypeFixed() {
        return graphTypeFixed;
    }

    /** While the drawer is open the options menu keeps only the general items. */
    public boolean isOptionsMenuLimited() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(navigationView);
    }

    /** Graph and table side by side (a layout for large screens). */
    public boolean isDualPane() {
        return getResources().getBoolean(R.bool.dual_pane);
    }

    public EditText getEditText() {
        return exprText;
    }

    public AutoCompleteController getAutoCompleteController() {
        return autoCompleteController;
    }

    public int getWorkspaceIndex() {
        return currentWorkspace;
    }

    /** Fullscreen hides the toolbar, the expression row and the keyboard. */
    public void setFullscreenMode(boolean fullscreen) {
        int visibility = fullscreen ? View.GONE : View.VISIBLE;
        toolbar.setVisibility(visibility);
        View row = findViewById(R.id.expressionRow);
        if (row != null) {
            row.setVisibility(visibility);
        }
        View sheet = findViewById(R.id.bottomSheet);
        if (sheet != null) {
            sheet.setVisibility(visibility);
        }
    }

    @Override
    public BaseEditor getKeyboardConfig() {
        return fragment != null ? fragment.getController() : null;
    }

    @Override
    public ExpressionHolder getExpression() {
        return fragment != null ? fragment.getHistory() : null;
    }

    @Override
    public void onDeleteAction() {
        ExpressionEditor controller = fragment != null ? fragment.getController() : null;
        if (controller != null) {
            controller.delete();
        }
    }

    @Override
    public boolean handleExpression(ExpressionHolder expression, Intent intent, Uri uri, boolean advice) {
        if (uri == null) {
            return false;
        }
        boolean added = false;
        for (String e : uri.getQueryParameters("e")) {
            expression.insert(expression.size(), e);
            added = true;
        }
        if (added && fragment != null) {
            fragment.commitController();
        }
        intent.setData(null);
        return added;
    }

    @Override
    public void setWorkspace(int workspace) {
        if (workspace != currentWorkspace) {
            if (fragment != null && currentWorkspace > 0) {
                fragment.saveState(currentWorkspace);
            }
            currentWorkspace = workspace;
            SettingsHelper.getPrefs(this).edit().putInt("workspace", workspace).apply();
            if (fragment != null) {
                fragment.loadHistory(workspace);
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public void setCursorPosition(int position, int rightPosition) {
        // the keyboard sheet covers the bottom of the graph: that height is the graph's bottom line
        if (fragment != null) {
            fragment.onSizeChanged(position, rightPosition);
        }
    }

    @Override
    protected void restoreState(SharedPreferences prefs) {
        super.restoreState(prefs);
        if (fragment != null && fragment.getHistory() != null) {
            fragment.loadHistory(currentWorkspace);
        }
    }

    @Override
    protected void saveState(SharedPreferences prefs) {
        super.saveState(prefs);
        if (fragment != null) {
            if (currentWorkspace > 0) {
                fragment.saveState(currentWorkspace);
            }
            prefs.edit().putString("lastActivity", fragment.getType().name()).apply();
        }
    }
}
