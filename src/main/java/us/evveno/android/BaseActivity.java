/*
 * Base for screens that host a navigation drawer, an on-screen keyboard in a bottom sheet, a
 * workspace switcher and the options menu. Subclasses supply the keyboard config, the current
 * expression and delete handling. The setup methods look views up by id, so they need the layout
 * already inflated. onStart parses the license, then restores keyboard, workspace and drawer state
 * from shared preferences, and onPause writes the same keys back, so the two must stay in step.
 * Static AppFlags fields are shared across activities: retryDelays feeds the keyboard, and
 * pendingFlag records whether the drawer should open on the next start.
 */
package us.evveno.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import bottomsheet.BottomSheetController;

import app.settings.AppFlags;
import app.settings.DebugLog;
import app.settings.DrawerNavigation;
import app.settings.Flags;
import app.settings.LicenseState;
import app.settings.OpenUriDialog;
import app.settings.SettingsHelper;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import editor.BaseEditor;
import editor.ExpressionHolder;

import java.io.Closeable;
import java.io.IOException;

import app.startup.KeyboardStateController;


import us.evveno.android.ads.AdUtils;
import us.evveno.android.kbd.KeyboardView;
import us.evveno.android.reward.RewardActivity;
import us.evveno.android.util.ShareContentProvider;
import us.evveno.android.view.KeyboardSwitchView;
import us.evveno.android.view.WorkspaceSwitchView;

/**
 * An activity that wraps the left drawer and provides easy access to the
 * editor.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        ErrorDialogFragment.DialogActionListener, WorkspaceSwitchView.WorkspaceChangeListener,
        BottomSheetController.Listener {

	/**
	 * Kept from onCreateOptionsMenu; null until the menu is first created.
	 */
	protected Menu optionsMenu;
    /**
     * Null until setupKeyboard finds the keyboard view; restoreState and saveState skip keyboard
     * state while it is null.
     */
    protected KeyboardStateController keyboardManager;
    /**
     * Replaced on each setupKeyboard call; the previous controller's Back callback is removed
     * first.
     */
    BottomSheetController bottomSheetController;

    /**
     * One-based; restoreState keeps it at least 1 and, when the switch view exists, no higher than
     * getWorkspaceCount; saveState stores it only when positive.
     */
    protected int currentWorkspace;
	private WorkspaceSwitchView workspaceSwitchView;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * onKeyDown handles the Menu key only while this is non-null.
     */
    Toolbar toolbar;
	/**
	 * Null until setupDrawer runs; every use checks for null first.
	 */
	private ActionBarDrawerToggle drawerToggle;

    public BaseActivity()
    {
    }

    /**
     * Null is ignored, and an IOException from close is logged rather than rethrown; unchecked
     * exceptions still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(BaseActivity.class.getSimpleName(), e.getMessage(), e);
        }
    }

    public abstract BaseEditor getKeyboardConfig();

    public KeyboardStateController getKeyboardManager() {
        return keyboardManager;
    }

    @Override
    public void onDialogAction() {
    }

    public abstract ExpressionHolder getExpression();

    public abstract void onDeleteAction();

    /**
     * Unlicensed or installerInvalid gives a fixed 3. Otherwise the preference is stored as a
     * string, so "5" gives 5. A non-numeric value, or a value stored under another type (getString
     * then throws ClassCastException), is logged and falls back to 3.
     */
    public int getWorkspaceCount(SharedPreferences prefs)
    {
        if (!LicenseState.isLicensed() || AppFlags.installerInvalid) {
            return 3;
        } else {
            try {
                return Integer.parseInt(prefs.getString("workspaceCount", "3"));
            } catch (Exception e) {
                Log.e("BaseActivity", e.getMessage(), e);
                return 3;
            }
        }
    }

    public int getCurrentWorkspace() {
        return currentWorkspace;
    }

    public WorkspaceSwitchView getWorkspaceSwitchView() {
        return workspaceSwitchView;
    }

    /**
     * Tap deletes through the subclass; long press calls onDialogAction, which does nothing here
     * unless a subclass overrides it.
     */
    void setupDeleteButton() {
        // delete button
        final View v = findViewById(R.id.buttonDelete);
        if (v != null) {
            v.setOnClickListener(b -> this.onDeleteAction());
            v.setOnLongClickListener(b -> {
                this.onDialogAction();
                return true;
            });
        }
    }

    void setupDrawer() {

        View statusBarInsetView = findViewById(R.id.statusBarInset);
        // Asks for a fresh inset pass so that the listener set below receives the current insets.
        ViewCompat.requestApplyInsets(statusBarInsetView.getRootView());

        // apply window insets to status bar inset
        ViewCompat.setOnApplyWindowInsetsListener(statusBarInsetView, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.height = statusBarInsets.top; // Set height to status bar height
            v.setLayoutParams(lp);
            // Returning CONSUMED stops these insets from being passed on to the view's children.
            return WindowInsetsCompat.CONSUMED;
        });

        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.left_drawer);
        navigationView.setNavigationItemSelectedListener(new DrawerNavigation(this, drawerLayout));
        // Opening or closing the drawer invalidates the menu, so onPrepareOptionsMenu runs again
        // and can hide Help while the drawer is open.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                BaseActivity.this.invalidateOptionsMenu();

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                BaseActivity.this.invalidateOptionsMenu();
                // Clearing this makes saveState store openLeftDrawer as false, so the drawer stays
                // shut on the next start.
                AppFlags.pendingFlag = false;
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the home affordance; its taps reach onOptionsItemSelected, where drawerToggle
            // opens or closes the drawer.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    public void setupKeyboard(EditText display) {

        KeyboardView symbolView = findViewById(R.id.keyboard_main);
        // Without the keyboard view, nothing here runs: keyboardManager and bottomSheetController
        // keep their earlier values.
        if (symbolView != null) {
            // Built from the layout list that onCreate guarantees is non-null, then started on
            // cycle index 0 and bound to the display field with the subclass's config.
            keyboardManager = new KeyboardStateController(symbolView, AppFlags.retryDelays);
            keyboardManager.selectCycleIndex(0);
            keyboardManager.attachToEditText(this, display, this.getKeyboardConfig());

            View bottomSheetView = findViewById(R.id.bottomSheet);
            KeyboardSwitchView keyboardSwitchView = (KeyboardSwitchView) findViewById(R.id.keyboardSwitchView);
            // Set up again (the graph screen's next fragment): the earlier controller's Back goes,
            // else it stays enabled and takes a Back that does nothing.
            if (bottomSheetController != null) {
                bottomSheetController.getBackCallback().remove();
            }
            bottomSheetController = new BottomSheetController(bottomSheetView, keyboardSwitchView);
            bottomSheetController.setKeyboardController(keyboardManager);
            bottomSheetController.setListener(this);

            // Its height is set to the bottom navigation bar inset and then handed to the bottom
            // sheet controller.
            View navigationView = findViewById(R.id.navBarInset);

            // apply window insets to navigation bar inset view
            ViewCompat.setOnApplyWindowInsetsListener(navigationView, (v, wi) -> {
                Insets navBarInsets = wi.getInsets(WindowInsetsCompat.Type.navigationBars());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                lp.height = navBarInsets.bottom; // Set height to navigation bar height
                v.setLayoutParams(lp);
                return WindowInsetsCompat.CONSUMED;
            });

            bottomSheetController.setNavBarInset(navigationView);

            // Registered against this activity's lifecycle, so the callback is dropped when the
            // activity is destroyed.
            getOnBackPressedDispatcher().addCallback(this, bottomSheetController.getBackCallback());
        }
    }

    void setupWorkspaceSwitch() {
        // workspace switch
        workspaceSwitchView = findViewById(R.id.workspaceSwitchView);
        if (workspaceSwitchView != null) {
            workspaceSwitchView.setWorkspaceChangeListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Pass config changes to ActionBarDrawerToggle
        if (drawerToggle != null) {
            // Lets the toggle refresh its drawer indicator after the configuration changes.
            drawerToggle.onConfigurationChanged(config);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.info("BaseActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Outside debug builds this starts the main activity and finishes. finish() does not leave
        // the method, so the config loading below still runs.
        if (!AppFlags.isDebugBuild) {
            DebugLog.info("BaseActivity", "Restarting...");
            AppFlags.startMainActivity(this);
            finish();
        }

        AppFlags.loadXmlConfig(getResources());
        // Default keyboard layouts used by setupKeyboard, applied only when loadXmlConfig left the
        // list unset.
        if (AppFlags.retryDelays == null) {
            AppFlags.retryDelays = new int[] {
                R.xml.kbd_panels,
                R.xml.kbd_latin,
                R.xml.kbd_greek
            };
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
		getMenuInflater().inflate(R.menu.options, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onBackPressed() {
        // An open drawer takes Back first; only a closed drawer lets Back reach the default
        // handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Menu key toggles the toolbar overflow, closing the drawer first, and is
		// consumed.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (toolbar != null)) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
			if (!toolbar.isOverflowMenuShowing()) {
				toolbar.showOverflowMenu();
			} else {
				toolbar.hideOverflowMenu();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets first pick, so the home button controls the drawer before any menu id is
		// matched.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
        Intent i = null;
        int id = item.getItemId();
		// Each branch either builds an intent for the shared launch below or, for Rate and Share,
		// launches on its own and returns.
		if (id == R.id.menuHelp) {
            i = new Intent(this, HelpActivity.class);
		} else if (id == R.id.menuFeedback) {
            i = new Intent(this, FeedbackActivity.class);
            // getExpression must not return null here, since its text is read directly.
            i.putExtra("us.evveno.android.feedback.extra.EXPRESSION", getExpression().getText());
            FeedbackActivity.prepareFeedback(this);
        } else if (id == R.id.menuRate) {
            RateAppActivity.launch(this, "menu");
            return true;
        } else if (id == R.id.menuReward) {
            CommonApplication.getTracker().trackEvent("reward", "reward_menu_click", "click");
            i = new Intent(this, RewardActivity.class);
        } else if (id == R.id.menuShare) {
            startActivity(Intent.createChooser(ShareContentProvider.createShareIntent("Screen", "image/png"),
                    null));
            return true;
        } else if (id == R.id.menuSettings) {
            i = new Intent(this, SettingsActivity.class);
		}
        if (i != null) {
            // CLEAR_TOP brings back an existing instance of the target in the task and closes the
            // activities above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        SharedPreferences prefs = SettingsHelper.getPrefs(this);
        // State is written before super.onPause, while the views and keyboard state are still
        // current.
        saveState(prefs);
		super.onPause();

	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    protected void onPostResume() {
        super.onPostResume();

        boolean premium = false;
        // The three flags are evaluated in order, and evaluation stops at the first one that is
        // true. premiumFlag is only ever set here, never cleared. Because onPostResume runs after
        // onResume, the finish check in onResume sees it on a later resume.
        if (AppFlags.signatureFlag.evaluate()) {
            premium = true;
        } else if (AppFlags.installerFlag.evaluate()) {
            premium = true;
        } else if (AppFlags.localeFlag.evaluate()) {
            premium = true;
        }
        if (premium) {
            AppFlags.premiumFlag = true;
        }

    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationView)) {
            MenuItem helpItem = menu.findItem(R.id.menuHelp);
            if (helpItem != null) {
                helpItem.setVisible(false);
            }
        }
        // navigationView must already be set by setupDrawer, since it is dereferenced without a
        // null check.
        View noAds = navigationView.findViewById(R.id.menuNoAds);
        if (noAds != null) {
            // An unlimited license hides the entry; otherwise a tap opens the upgrade screen and
            // closes the drawer.
            if (LicenseState.isUnlimited()) {
                noAds.setVisibility(View.GONE);
            } else {
                noAds.setVisibility(View.VISIBLE);
                noAds.setOnClickListener(item -> {
                    UpgradeActivity.launchUpgrade(this);
                    drawerLayout.closeDrawer(Gravity.START);
                });
            }
        }

        MenuItem rewardItem = menu.findItem(R.id.menuReward);
        if (rewardItem != null) {
            rewardItem.setVisible(AdUtils.isRewardedAdsVisible());
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

        if (AppFlags.premiumFlag) {
            finish();
        }
	}

	@Override
	protected void onStart() {
        SharedPreferences prefs = SettingsHelper.getPrefs(this);

        // Parsed before restoreState, because getWorkspaceCount depends on the license state.
        LicenseState.parseLicense(prefs);

        restoreState(prefs);

		super.onStart();

        // The signature check runs when that flag is enabled and the license has the premium
        // feature, or when Flags.forceCheck forces it.
        if ((AppFlags.signatureFlag.isEnabled() && LicenseState.isPremiumFeature()) ||
                Flags.forceCheck) {
            AppFlags.signatureFlag.check(this);
        }
	}

	public abstract boolean handleExpression(ExpressionHolder expression, Intent intent, Uri uri, boolean advice);

    protected void restoreState(SharedPreferences prefs)
    {
        if (keyboardManager != null) {
            keyboardManager.loadState(this, prefs);
        }

        // A missing or stored value below 1 becomes 1. If 5 was stored but the count is 3
        // (unlicensed), the next lines clamp it to 3.
        currentWorkspace = Math.max(prefs.getInt("workspace", 1), 1);
        if (workspaceSwitchView != null) {
            int workspaceCount = getWorkspaceCount(prefs);
            if (currentWorkspace > workspaceCount) {
                currentWorkspace = workspaceCount;
            }
            workspaceSwitchView.setMaxWorkspaces(workspaceCount);
            workspaceSwitchView.setSelected(currentWorkspace);
        }

        // Defaults to true, so the drawer opens on a first start with no saved preference.
        AppFlags.pendingFlag = prefs.getBoolean("openLeftDrawer", true);
        if (AppFlags.pendingFlag && drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    protected void saveState(SharedPreferences prefs) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Keyboard state goes into the same editor, so one apply() writes all keys together.
        prefsEditor.putInt("version", AppFlags.versionCode);
        prefsEditor.putBoolean("openLeftDrawer", AppFlags.pendingFlag);
        if (currentWorkspace > 0) {
            prefsEditor.putInt("workspace", currentWorkspace);
        }
        if (keyboardManager != null) {
            keyboardManager.saveState(this, prefsEditor);
        }
        prefsEditor.apply();
    }

	void showOpenUriFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// Looking up the tag first keeps a second dialog from being shown while one already
		// exists.
		OpenUriDialog openUriDialog = (OpenUriDialog) fm
                .findFragmentByTag("open_uri");
		if (openUriDialog == null) {
			openUriDialog = new OpenUriDialog();
			openUriDialog.show(fm, "open_uri");
		}
	}

    public static void openLastActivity(SharedPreferences prefs, Context context, Uri uri) {
        // A URI's last path segment takes priority over the saved "lastActivity" value, which
        // defaults to "calc".
        String lastActivity = uri != null ? uri.getLastPathSegment() : prefs.getString("lastActivity", "calc");
        Intent activityIntent;
        if (lastActivity == null || "calc".equals(lastActivity)) {
            activityIntent = new Intent(context, CalcActivity.class);
        } else if (lastActivity.startsWith("graph")) {
            activityIntent = new Intent(context, GraphActivity.class);
        } else if (lastActivity.startsWith("table")) {
            activityIntent = new Intent(context, GraphActivity.class);
        } else {
            activityIntent = new Intent(context, CalcActivity.class);
        }
        if (uri != null) {
            activityIntent.setData(uri);
        }
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }
}
