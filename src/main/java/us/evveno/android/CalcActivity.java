/*
 * Runs the calculator screen. It connects an expression text field, a BracketEditor controller, an
 * UndoableExpressionList document and a MathViewModel, and it observes the view model's results
 * and loading state to refresh the MathView, progress bar and error button. Each workspace number
 * keeps its expression list in a private file, either "calc_history" or "calc_history" plus a
 * number above 1, and keeps its number format, complex format and angle unit in per-workspace
 * preferences. setupWorkspace builds a render loader from those preferences before loading the
 * history, so switching workspaces saves the old one first and then reads the new one. Menu
 * handlers store a new format, relabel the menu and, when the live loader took the change,
 * invalidate the document so results are recomputed.
 */
package us.evveno.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.lifecycle.ViewModelProvider;


import editor.AutoCompleteController;
import editor.CharFilter;
import editor.ExpressionHolder;

import app.engine.FormatSettings;
import app.entries.GraphDialogs;
import app.expr3.DefaultLoader;
import app.expr3.MathViewModel;
import app.expr3.RenderStrategy;
import app.expr3.UndoableExpressionList;
import app.settings.AppFlags;
import app.settings.ErrorInfo;
import app.settings.LicenseState;
import app.settings.PngExporter;
import app.settings.PreferencesWrapper;
import app.settings.ScreenUtils;
import app.settings.SettingsHelper;
import app.settings.TextContentItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.WindowCompat;

import org.json.JSONException;

import us.evveno.android.ads.AdContainer;
import us.evveno.android.ads.AdInterstitial;
import us.evveno.android.ads.AdUtils;
import us.evveno.android.math.BracketEditor;
import us.evveno.android.math.MathView;
import us.evveno.android.util.ShareContentProvider;

/**
 * Calculator activity.
 */
public class CalcActivity extends BaseActivity {

    /*
     * views
     */
    private EditText exprText;
    private ProgressBar progressBar;
    private View errorFab;
    private MathView mathView;

    /*
     * view models and controllers
     */
    private MathViewModel viewModel;
    private BracketEditor mathController;
    private UndoableExpressionList document;
    private AutoCompleteController exprWatcher;

    /**
     * Both launchers are registered in onCreate. loadTextLauncher returns a content Uri that goes
     * to loadFromUri, and libraryLauncher returns the library screen's result, which goes to
     * handleLibraryResult.
     */
    private ActivityResultLauncher loadTextLauncher;
    private ActivityResultLauncher libraryLauncher;

    /**
     * The most recent error from the view model's loading state, or null when the last update had
     * none; the error button opens a dialog for it only while it is non-null.
     */
    private ErrorInfo errorInfo;

    /**
     * Set up in onCreateOptionsMenu; until the menu exists it stays null and setupShareAction does
     * nothing.
     */
    private ShareActionProvider shareProvider;
    private AdContainer adContainer;
    /**
     * Checked for null at every use; it is loaded when a load menu item is picked and shown once
     * the chosen content arrives.
     */
    private AdInterstitial interstitialAd;

    /**
     * Load expressions from saved state
     */
    private void loadHistory(UndoableExpressionList document, int workspace) {
        // Only a missing file leaves this false. A file that exists but fails to read or parse
        // still counts as loaded, so neither the defaults nor an incoming link overwrite it
        // directly.
        boolean loaded = false;
        FileInputStream inputStream = null;
        try {
            // Workspaces 0 and 1 share "calc_history", while workspace 3 reads "calc_history3";
            // saveHistory uses the same naming.
            inputStream = openFileInput(workspace > 1 ? "calc_history" + workspace : "calc_history");
            InputStreamReader inputReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            final BufferedReader reader = new BufferedReader(inputReader);
            // saveHistory writes the whole list as a single JSON string, so reading only the first
            // line recovers it.
            document.restoreJson(reader.readLine());
            loaded = true;
        } catch (FileNotFoundException ignored) {
            // Ignore
        } catch (Exception e) {
            Log.d("CalcActivity", e.getMessage(), e);
            // A broken file counts as loaded so that the code below does not quietly replace it
            // with the sample expression.
            loaded = true;
        } finally {
            BaseActivity.closeQuietly(inputStream);
        }

        // handle incoming intent request
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            Log.i("CalcActivity", data.toString());
            // Only links whose last path segment is "calc" are handled. With no saved history, the
            // link fills the document and its outcome decides whether defaults are still needed;
            // with history present, showOpenUriFragment is called instead.
            if ("calc".equals(data.getLastPathSegment())) {
                if (!loaded) {
                    // replace=true clears the document first, so a link with no "e" parameters
                    // leaves it empty, returns false, and the defaults below are loaded.
                    loaded = handleExpression(document, intent, data, true);
                } else {
                    showOpenUriFragment();
                }
            }
        }

        // Defaults when nothing was loaded: workspace 0 or 1 gets a sample expression, others a
        // marker line such as "//workspace 2". It replaces the rows (and scroll offset) of the
        // workspace left behind.
        if (!loaded) {
            document.setShifty(0);
            if (workspace <= 1) {
                document.load("1+2^3*3/2-1");
            } else {
                document.load("//workspace " + workspace);
            }
        }

        // Keeps at least one row and a selection inside the list. An empty list gets a blank row,
        // and an index of -1, or 5 in a 3-row list, is moved to the last row, index 2.
        if (document.size() == 0) {
            document.add("");
        } else if (document.getSelectedIndex() < 0 || document.getSelectedIndex() >= document.size()) {
            document.select(document.size() - 1);
        }
    }

    private void handleLibraryResult(ActivityResult result) {
        // A cancelled library screen, or one that returned no data, changes nothing and shows no
        // ad.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            }

            Intent lib = result.getData();
            String expr = lib.getStringExtra("history");
            // A "history" extra beginning with "{" is treated as a serialized list; anything else,
            // including a missing extra, is handed to loadText.
            if (expr != null && expr.startsWith("{")) {
                mathController.loadJson(expr);
            } else {
                mathController.loadText(expr);
            }

            // Written out at once so the loaded content is on disk before the next pause saves it
            // again.
            saveHistory(document, currentWorkspace);
        }
    }

    private void loadFromUri(Uri uri) {
        // GetContent delivers a null Uri when the picker is cancelled, so nothing is loaded in
        // that case.
        if (uri != null) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            }

            InputStream inputStream;
            try {
                inputStream = getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException | SecurityException ex) {
                Log.e("CalcActivity", "File not found.", ex);
                return;
            }
            if (inputStream != null) {
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                // Create a buffer to read data
                char[] inputBuffer = new char[32 * 1024];
                try {
                    // Fill the Buffer with data from the file
                    int charRead = new BufferedReader(inputReader).read(inputBuffer);
                    // read returns -1 at end of stream; an empty file therefore loads and saves
                    // nothing.
                    if (charRead > 0) {
                        String text = new String(inputBuffer, 0, charRead);
                        mathController.loadText(text);
                        saveHistory(document, currentWorkspace);
                    }
                } catch (IOException e) {
                    Log.e("CalcActivity", e.getMessage(), e);
                } finally {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        Log.e("CalcActivity", e.getMessage(), e);
                    }
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("CalcActivity", e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The loader is set on the view model before the controller is
     * reconfigured, and loadHistory must run before the scroll offset, reload and selection below,
     * because those read the document it restores.
     */
    private void setupWorkspace(int workspace) {
        // configure calculation settings
        PreferencesWrapper settings = SettingsHelper.getWorkspaceSettings(this, workspace);
        FormatSettings config = SettingsHelper.toCalcConfig(settings);
        config.setVisible(LicenseState.isLicensed());

        // configure rendering engine
        DefaultLoader loader = new DefaultLoader(config, this);
        // The loader is rebuilt from this workspace's settings, so a workspace switch changes the
        // precision and formats used to render.
        viewModel.setLoader(loader);

        mathController.setPrecision(config.getPrecision());
        mathController.setActive(true);
        mathController.setHidden(config.isHidden());
        mathController.setText(exprText.getText());

        mathView.loadState(settings);
        mathView.setVisualEditing(config.isRounded());
        // The style is read after mathView.loadState, so the view model receives the style that
        // matches this workspace's saved settings.
        viewModel.setConfig(mathView.getMathStyle());

        // load session
        loadHistory(document, workspace);

        mathView.setOffsetY(document.getShifty());
        mathController.reload();
        // loadHistory has already corrected the selected index, so it points at an existing row.
        mathController.selectField(document.getSelectedIndex(), null);
        mathController.commitChanges();
    }

    private void saveHistory(UndoableExpressionList expressions, int workspace) {
        FileOutputStream outputStream = null;
        try {
            // Serialising before openFileOutput matters because MODE_PRIVATE truncates the file; a
            // JSONException therefore leaves the previous history intact.
            String serialized = expressions.toJson();

            outputStream = openFileOutput(workspace > 1 ? "calc_history" + workspace : "calc_history", Context.MODE_PRIVATE);
            outputStream.write(serialized.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (JSONException | IOException e) {
            // Failures are only logged, and the in-memory document is unaffected.
            Log.e("CalcActivity", e.getMessage(), e);
        } finally {
            BaseActivity.closeQuietly(outputStream);
        }
    }

    private void saveWorkspace(UndoableExpressionList document, int workspace) {
        // save session
        saveHistory(document, workspace);
        // save workspace settings
        SharedPreferences prefs = SettingsHelper.getWorkspacePrefs(this, workspace);
        // The view's zoom is stored in the same per-workspace preferences that setupWorkspace
        // passes to mathView.loadState.
        mathView.saveZoom(prefs);
    }

    private boolean setComplexMode(FormatSettings.ComplexFormat mode) {
        // Returns true only when the stored value changed and a live loader received it. A changed
        // preference with no loader returns false, so callers skip recomputing.
        SharedPreferences config = SettingsHelper.getWorkspacePrefs(this, currentWorkspace);
        // Stored as the lower-case enum name, for example POLAR becomes "polar";
        // onCreateOptionsMenu upper-cases it back through valueOf.
        String numberFormat = mode.name().toLowerCase(Locale.US);
        if (!numberFormat.equals(config.getString("complexNumbers", null))) {
            SharedPreferences.Editor editor = config.edit();
            editor.putString("complexNumbers", numberFormat);
            editor.apply();

            if (optionsMenu != null) {
                // The complex-format items sit in the same submenu as the number-format items.
                MenuItem menuItem = optionsMenu.findItem(R.id.menuNumberMode);
                updateComplexMenu(menuItem, mode);
            }
            if (mathView != null) {
                RenderStrategy loader = viewModel.getLoader();
                if (loader != null) {
                    loader.getContext().setComplexFormat(mode);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean setNumberFormat(FormatSettings.NumberNotation mode) {
        // Follows the same rule as setComplexMode: true only when the stored "numberFormat"
        // changed and a loader took the new notation.
        SharedPreferences config = SettingsHelper.getWorkspacePrefs(this, currentWorkspace);
        String numberFormat = mode.name().toLowerCase(Locale.US);
        if (!numberFormat.equals(config.getString("numberFormat", null))) {
            SharedPreferences.Editor editor = config.edit();
            editor.putString("numberFormat", numberFormat);
            editor.apply();

            if (optionsMenu != null) {
                MenuItem menuItem = optionsMenu.findItem(R.id.menuNumberMode);
                updateNumberMenu(menuItem, mode);
            }
            if (mathView != null) {
                RenderStrategy loader = viewModel.getLoader();
                if (loader != null) {
                    loader.getContext().setNumberNotation(mode);
                    return true;
                }
            }
        }
        return false;
    }

    private void setupShareAction(MenuItem menuItem) {
        if (shareProvider != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // One intent is shared by the provider and the click listener, so the text put in at
            // click time is what gets shared.
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, getTitle() + ".txt");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTitle() + ".txt");

            shareProvider.setShareHistoryFileName("share_history_calc_text.xml");
            shareProvider.setShareIntent(shareIntent);
            // The document text is read when the item is clicked, so the share carries the current
            // rows. Returning false lets the item's normal handling continue after the extra is
            // set.
            menuItem.setOnMenuItemClickListener(item -> {
                String output = document.getText();
                shareIntent.putExtra(Intent.EXTRA_TEXT, output);
                return false;
            });
        }
    }

    private boolean setTrigMode(FormatSettings.AngleUnit mode) {
        SharedPreferences config = SettingsHelper.getWorkspacePrefs(this, currentWorkspace);
        // "radians" is both the default and the toggle's reference. A null mode flips radians to
        // degrees; any other stored value flips to radians.
        String currentMode = config.getString("trigMode", "radians");
        if (mode == null) {
            if ("radians".equals(currentMode)) {
                mode = FormatSettings.AngleUnit.DEGREES;
            } else {
                mode = FormatSettings.AngleUnit.RADIANS;
            }
        }
        String newMode = mode.name().toLowerCase(Locale.US);
        // Picking the unit that is already active writes nothing and returns false.
        if (!newMode.equals(currentMode)) {
            int menuMode = mode == FormatSettings.AngleUnit.DEGREES ? R.string.deg_menu : R.string.rad_menu;

            SharedPreferences.Editor editor = config.edit();
            editor.putString("trigMode", newMode);
            editor.apply();

            if (optionsMenu != null) {
                MenuItem menuItem = optionsMenu.findItem(R.id.menuTrigMode);
                menuItem.setTitle(menuMode);
            }
            if (mathView != null) {
                RenderStrategy loader = viewModel.getLoader();
                if (loader != null) {
                    loader.getContext().setAngleUnit(mode);
                    return true;
                }
            }
        }
        return false;
    }

    private void updateComplexMenu(MenuItem menuItem, FormatSettings.ComplexFormat mode) {
        // Only the check mark moves here; the item's title is left to updateNumberMenu.
        SubMenu menu = menuItem.getSubMenu();
        switch (mode) {
            case AUTO:
                menu.findItem(R.id.menuComplexAuto).setChecked(true);
                break;
            case RECT:
                menu.findItem(R.id.menuComplexRect).setChecked(true);
                break;
            case POLAR:
                menu.findItem(R.id.menuComplexPolar).setChecked(true);
                break;
        }
    }

    private void updateNumberMenu(MenuItem menuItem, FormatSettings.NumberNotation mode) {
        // Every case sets the title. BINARY, HEXADECIMAL and OCTAL have no check item, so for them
        // only the title changes.
        int resId = R.string.auto_menu;
        SubMenu menu = menuItem.getSubMenu();
        switch (mode) {
            case AUTO:
                menu.findItem(R.id.menuNumberAuto).setChecked(true);
                resId = R.string.auto_menu;
                break;
            case DECIMAL:
                menu.findItem(R.id.menuNumberDec).setChecked(true);
                resId = R.string.dec_menu;
                break;
            case SCIENTIFIC:
                menu.findItem(R.id.menuNumberSci).setChecked(true);
                resId = R.string.sci_menu;
                break;
            case ENGINEERING:
                menu.findItem(R.id.menuNumberEng).setChecked(true);
                resId = R.string.eng_menu;
                break;
            case BINARY:
                resId = R.string.bin_menu;
                break;
            case HEXADECIMAL:
                resId = R.string.hex_menu;
                break;
            case OCTAL:
                resId = R.string.oct_menu;
                break;
        }
        menuItem.setTitle(resId);
    }

    @Override
    public void onDialogAction() {
        mathController.handleDialogAction(true);
    }

    @Override
    public void onDeleteAction() {
        mathController.delete();
    }

    @Override
    public boolean handleExpression(ExpressionHolder expressionManager, Intent intent, Uri data, boolean replace) {
        // Reads the query parameters "nf" (number format), "tm" (angle unit) and any number of "e"
        // (expression). For example, e=1+1&e=2*3 appends two rows.
        if (data == null) {
            return false;
        }

        boolean changed = false;

        final String numberFormat = data.getQueryParameter("nf");
        if (numberFormat != null) {
            Log.i("CalcActivity", "numberFormat: " + numberFormat);
            changed |= setNumberFormat(FormatSettings.NumberNotation.parse(numberFormat));
        }

        final String trigMode = data.getQueryParameter("tm");
        if (trigMode != null) {
            Log.i("CalcActivity", "trigMode: " + trigMode);
            changed |= setTrigMode(FormatSettings.AngleUnit.parse(trigMode));
        }

        // Replacing clears every row. Otherwise existing rows are invalidated only if a format
        // actually changed, so they are recomputed under it.
        if (replace) {
            expressionManager.clearAll(false);
        } else if (changed) {
            expressionManager.invalidate();
        }

        final List<String> exprList = data.getQueryParameters("e");
        // Expressions are capped at the controller's maximum: twelve "e" values with a maximum of
        // 10 append only the first 10.
        int replaceCount = Math.min(exprList.size(), mathController.getMaxExpressions());
        for (int i = 0; i < replaceCount; i++) {
            String e = exprList.get(i);
            expressionManager.insert(expressionManager.size(), e);
        }

        mathController.reload();

        // reset the data to prevent re-loading
        intent.setData(null);

        // Success means the document ends up non-empty, not that any link expression was added.
        return expressionManager.size() > 0;
    }

    @Override
    protected void restoreState(SharedPreferences state) {
        super.restoreState(state);

        // Re-reads this workspace's settings and history each time state is restored, since the
        // settings screen may have changed them.
        setupWorkspace(currentWorkspace);
        // the toolbar's labels show the settings in force, which the settings screen may have changed
        invalidateOptionsMenu();
    }

    @Override
    protected void saveState(SharedPreferences state) {
        super.saveState(state);

        // Workspace 0 is never written here, although loadHistory reads it from "calc_history".
        // The scroll offset is copied into the document so it is serialised with the rows.
        if (document != null && currentWorkspace > 0) {
            document.setShifty(mathView.getOffsetY());
            saveWorkspace(document, currentWorkspace);
        }

        SharedPreferences.Editor bundle = state.edit();
        // Records that the calculator was the last screen shown.
        bundle.putString("lastActivity", "calc");
        bundle.apply();
    }

    @Override
    public UndoableExpressionList getExpression() {
        return document;
    }

    @Override
    public BracketEditor getKeyboardConfig() {
        return mathController;
    }

    @Override
    public void setWorkspace(int newWorkspace) {
        // Asking for the current workspace does nothing. Leaving workspace 0 saves nothing,
        // matching saveState.
        if (newWorkspace != currentWorkspace) {
            // save current workspace
            if (currentWorkspace > 0) {
                document.setShifty(mathView.getOffsetY());
                saveWorkspace(document, currentWorkspace);
            }
            currentWorkspace = newWorkspace;

            // update last used workspace
            if (currentWorkspace > 0) {
                // Only positive workspace numbers are remembered as the last one used.
                SharedPreferences.Editor state = SettingsHelper.getPrefs(this).edit();
                state.putInt("workspace", currentWorkspace);
                state.apply();
            }

            // reload workspace
            setupWorkspace(newWorkspace);

            invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // The drawer layout and setupDrawer are used together, and only when scaling is enabled.
        if (ScreenUtils.isScalingEnabled(this)) {
            setContentView(R.layout.calc_drawer);
        } else {
            setContentView(R.layout.calc_content);
        }

        // initialize the toolbar
        toolbar = findViewById(R.id.app_toolbar);
        toolbar.setTitle(R.string.calculator_name);

        setSupportActionBar(toolbar);

        if (ScreenUtils.isScalingEnabled(this)) {
            setupDrawer();
        }

        // Render results
        mathView = findViewById(R.id.mathView);

        progressBar = findViewById(R.id.progress);

        errorFab = findViewById(R.id.errorFab);
        errorFab.setOnClickListener(v -> {
            if (errorInfo != null) {
                ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errorInfo, getWindow().getDecorView());
                dialog.show(getSupportFragmentManager(), null);
            }
        });

        // ViewModelProvider keeps the same MathViewModel across configuration changes, while the
        // views and controllers below are recreated.
        viewModel = new ViewModelProvider(this).get(MathViewModel.class);
        viewModel.setOptions(AppFlags.xmlConfig);
        viewModel.setDisplayMetrics(getResources().getDisplayMetrics());
        viewModel.setConfig(mathView.getMathStyle());
        // display math objects
        viewModel.getResults().observe(this, objects -> mathView.setMathList(objects, document.getSelectedIndex()));
        // display progress and errors
        viewModel.getLoading().observe(this, loading -> {
            // The progress bar follows loading.running. The error button appears whenever
            // errorInfo is non-null and keeps that info for its click handler.
            if (loading != null) {
                if (progressBar != null) {
                    progressBar.setVisibility(loading.running ? View.VISIBLE : View.GONE);
                }
                if (errorFab != null) {
                    errorFab.setVisibility(loading.errorInfo != null ? View.VISIBLE : View.GONE);
                    errorInfo = loading.errorInfo;
                }
            }
        });

        // Setup form editing
        exprText = findViewById(R.id.exprText);
        // Math keyboard
        document = new UndoableExpressionList();
        mathController = new BracketEditor(document, exprText, mathView, viewModel);
        mathController.setLimit(LicenseState.getLimit());
        // Text typed into the field passes through CharFilter first and then the BracketEditor,
        // which also acts as an input filter.
        InputFilter[] filters = new InputFilter[]{new CharFilter(), mathController};
        exprWatcher = new AutoCompleteController(exprText, filters);
        exprWatcher.setEditor(mathController);
        mathView.setMathViewListener(mathController);
        setupKeyboard(exprText);
        setupDeleteButton();
        setupWorkspaceSwitch();

        View addButton = findViewById(R.id.fabAdd);
        addButton.setOnClickListener(v -> mathController.addExpression());

        // Activity result launchers must be registered before the activity is started, which is
        // why this happens in onCreate and not when a menu item is clicked.
        loadTextLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), given -> loadFromUri(given));
        libraryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), given -> handleLibraryResult(given));

        interstitialAd = AdUtils.getAdInterstitial(this);

        View layout = findViewById(R.id.calcLayout);
        adContainer = AdUtils.getAdContainer(layout);
        adContainer.onCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rc = super.onCreateOptionsMenu(menu);

        // The load and save entries come from the superclass menu; their submenus are filled here
        // before options_calc is inflated.
        MenuItem loadItem = menu.findItem(R.id.menuLoad);
        loadItem.setVisible(true);
        SubMenu loadMenu = loadItem.getSubMenu();
        MenuItem loadFromLibrary = loadMenu.add(R.string.load_from_library_menu);
        loadFromLibrary.setOnMenuItemClickListener(item -> {
            if (interstitialAd != null) {
                interstitialAd.load(this);
            }
            // The "e" key passed here matches the one given to the save listener below.
            final Intent intent = GraphDialogs.createLoadIntent(this, "e");
            libraryLauncher.launch(intent);
            return true;
        });
        MenuItem loadFromFile = loadMenu.add(R.string.load_as_text_menu);
        loadFromFile.setOnMenuItemClickListener(item -> {
            if (interstitialAd != null) {
                interstitialAd.load(this);
            }
            try {
                // When no app can supply text content, launch throws and a toast is shown instead.
                loadTextLauncher.launch("text/plain");
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Not found", Toast.LENGTH_LONG).show();
            }
            return true;
        });

        MenuItem saveItem = menu.findItem(R.id.menuSave);
        saveItem.setVisible(true);
        SubMenu saveMenu = saveItem.getSubMenu();
        MenuItem saveToLibrary = saveMenu.add(R.string.save_to_library_menu);
        saveToLibrary.setOnMenuItemClickListener(GraphDialogs.createSaveListener(this, document, "e"));
        MenuItem saveToFile = saveMenu.add(R.string.save_as_text_menu);
        // An existing provider is reused; a new one is attached only when the item has none.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(saveToFile);
        if (shareProvider == null) {
            shareProvider = new ShareActionProvider(this);
            MenuItemCompat.setActionProvider(saveToFile, shareProvider);
        }
        setupShareAction(saveToFile);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_calc, menu);

        // display default menu options
        SharedPreferences config = SettingsHelper.getWorkspacePrefs(this, currentWorkspace);
        // trig mode
        MenuItem menuItem = menu.findItem(R.id.menuTrigMode);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            String trigMode = config.getString("trigMode", "radians");
            menuItem.setTitle("radians".equals(trigMode) ? R.string.rad_menu : R.string.deg_menu);
        }

        // update number format
        MenuItem numberMenu = menu.findItem(R.id.menuNumberMode);
        if (numberMenu != null) {
            numberMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            String numberFormat = config.getString("numberFormat", "auto");
            FormatSettings.NumberNotation format = FormatSettings.NumberNotation.AUTO;
            try {
                // An unrecognised stored name is logged, and the menu falls back to AUTO.
                format = FormatSettings.NumberNotation.valueOf(numberFormat.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                Log.e("CalcActivity", e.getMessage(), e);
            }

            String complexFormat = config.getString("complexNumbers", "auto");
            FormatSettings.ComplexFormat complex = FormatSettings.ComplexFormat.AUTO;
            try {
                complex = FormatSettings.ComplexFormat.valueOf(complexFormat.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                Log.e("CalcActivity", e.getMessage(), e);
            }

            updateNumberMenu(numberMenu, format);
            // numberMenu is passed for both calls because its submenu holds the complex items too.
            updateComplexMenu(numberMenu, complex);
        }

        return rc;
    }

    @Override
    public void onDestroy() {
        if (adContainer != null) {
            // Stopped before super.onDestroy, mirroring onPause; onResume and onStart instead
            // resume it after their super calls.
            adContainer.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recreate = false;

        final int id = item.getItemId();
        if (id == R.id.menuTrigMode) {
            // null toggles between radians and degrees.
            recreate = setTrigMode(null);
        } else if (id == R.id.menuNumberAuto) {
            recreate = setNumberFormat(FormatSettings.NumberNotation.AUTO);
        } else if (id == R.id.menuNumberDec) {
            recreate = setNumberFormat(FormatSettings.NumberNotation.DECIMAL);
        } else if (id == R.id.menuNumberEng) {
            recreate = setNumberFormat(FormatSettings.NumberNotation.ENGINEERING);
        } else if (id == R.id.menuNumberSci) {
            recreate = setNumberFormat(FormatSettings.NumberNotation.SCIENTIFIC);
        } else if (id == R.id.menuComplexAuto) {
            recreate = setComplexMode(FormatSettings.ComplexFormat.AUTO);
        } else if (id == R.id.menuComplexRect) {
            recreate = setComplexMode(FormatSettings.ComplexFormat.RECT);
        } else if (id == R.id.menuComplexPolar) {
            recreate = setComplexMode(FormatSettings.ComplexFormat.POLAR);
        } else if (id == R.id.menuCalcMore) {
            // Opens the settings screen on the calculator's settings fragment, with headers
            // hidden.
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setAction("calc");
            intent.putExtra(":android:show_fragment_title", R.string.calculator_name);
            intent.putExtra(":android:show_fragment", "us.evveno.android.SettingsFragment");
            Bundle args = new Bundle();
            args.putString("action", "calc");
            intent.putExtra(":android:show_fragment_args", args);
            intent.putExtra(":android:no_headers", true);
            startActivity(intent);
        }

        // Recomputes only when a setter reported a real change taken by the loader and there are
        // rows to redraw.
        if (recreate && document.size() > 0) {
            document.invalidate();
            mathController.commitChanges();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adContainer != null) {
            adContainer.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adContainer != null) {
            adContainer.onResume();
        }

        // The watcher is re-attached and the controller re-bound to the field's current text on
        // every resume.
        exprText.requestFocus();
        exprWatcher.attach(exprText);
        mathController.setText(exprText.getText());

        // Registers this screen's document text and rendered view under the names "Text" and
        // "Screen".
        ShareContentProvider.setItem("Text", new TextContentItem(this, document));
        ShareContentProvider.setItem("Screen", new PngExporter(this, mathView));
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (adContainer != null) {
            // Set only when an ad container exists.
            AppFlags.sessionCount = 1;
            adContainer.onStart();
        }
    }

    @Override
    public void setCursorPosition(int position, int rightPosition) {
        // Forwards the two positions unchanged to the view's setBottomHeights.
        mathView.setBottomHeights(position, rightPosition);
    }

}
