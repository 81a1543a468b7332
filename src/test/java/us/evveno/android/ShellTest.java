package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.settings.SettingsHelper;
import us.evveno.android.graph.GraphGesturesTest;
import us.evveno.android.lib.LibraryPagerActivity;
import us.evveno.android.setup.SetupActivity;

/** The start path and the shared shell (drawer, workspaces, options menu), as a user meets them. */
@RunWith(RobolectricTestRunner.class)
// the platform zoom buttons of Graph2DView find no controls in the host's framework resources: the graph test's shadow gives them some
@Config(shadows = us.evveno.android.graph.Graph2DViewTest.ZoomButtons.class)
public class ShellTest {

    private static SharedPreferences prefs() {
        return SettingsHelper.getPrefs(RuntimeEnvironment.getApplication());
    }

    /** The screen started last (the one on top), then the one before it, ... */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void start(Uri link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).setData(link);
        Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    /** A started screen, as the runner would show it after StartActivity. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstStartOpensSetupOverTheCalculator() {
        start(null);
        assertEquals(SetupActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(CalcActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void laterStartOpensTheLastScreen() {
        prefs().edit().putString("acceptedTerms", "accepted-v2-2026-01-01").putString("lastActivity", "graph").commit();
        start(null);
        Intent graph = next();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertNull(next());
        // the screen opens on the 2D graph
        GraphActivity activity = open(GraphActivity.class, graph);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.graphContainer)
                instanceof us.evveno.android.graph.BaseGraphFragment2D);
    }

    @Test
    public void calcLinkOpensTheCalculatorWithItsRow() {
        prefs().edit().putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        start(Uri.parse("https://example.invalid/app/calc?e=1%2B1"));
        Intent calc = next();
        assertEquals(CalcActivity.class.getName(), calc.getComponent().getClassName());
        CalcActivity activity = open(CalcActivity.class, calc);
        assertTrue(java.util.Arrays.asList(activity.getExpression().getText().split("\n")).contains("1+1"));
    }

    @Test
    public void drawerOpensEachScreen() {
        prefs().edit().putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        CalcActivity activity = open(CalcActivity.class, new Intent());
        NavigationView drawer = activity.findViewById(R.id.left_drawer);
        int[] items = {R.id.menuGraph, R.id.menuLibrary, R.id.menuDrawerSettings};
        Class<?>[] screens = {GraphActivity.class, LibraryPagerActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void screenChosenInTheOpenDrawerOpensWithItsDrawerClosed() {
        prefs().edit().putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        ActivityController<CalcActivity> calc = Robolectric.buildActivity(CalcActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = calc.get().findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // the finger taps Graph in the drawer; the calculator pauses as the graph screen starts
        ArrayList<View> found = new ArrayList<>();
        calc.get().findViewById(R.id.left_drawer).findViewsWithText(found, calc.get().getString(R.string.graph_name), View.FIND_VIEWS_WITH_TEXT);
        // the drawer's item (the header's title holds the word too)
        View item = found.get(found.size() - 1);
        long now = SystemClock.uptimeMillis();
        GraphGesturesTest.touch(item, MotionEvent.ACTION_DOWN, now, item.getWidth() / 2f, item.getHeight() / 2f);
        GraphGesturesTest.touch(item, MotionEvent.ACTION_UP, now + 50, item.getWidth() / 2f, item.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        calc.pause();
        GraphActivity graph = open(GraphActivity.class, next());
        assertFalse(((DrawerLayout) graph.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void moreThanThreeWorkspacesNeedALicence() {
        prefs().edit().putString("workspaceCount", "5").commit();
        CalcActivity activity = open(CalcActivity.class, new Intent());
        assertEquals(3, activity.getWorkspaceSwitchView().getMaxWorkspaces());
        activity.getWorkspaceSwitchView().setSelected(3);
        assertEquals(3, activity.getCurrentWorkspace());
    }

    @Test
    public void optionsMenuItemsStartTheirScreens() {
        CalcActivity activity = open(CalcActivity.class, new Intent());
        int[] items = {R.id.menuHelp, R.id.menuFeedback, R.id.menuRate, R.id.menuSettings};
        Class<?>[] screens = {HelpActivity.class, FeedbackActivity.class, RateAppActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent started = next();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (items[i] == R.id.menuFeedback) {
                assertNotNull(started.getStringExtra(FeedbackActivity.EXTRA_EXPRESSION));
            }
        }
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Screen"));
    }

    @Test
    public void linkOverAnExistingHistoryIsPreviewedAndAppliedToTheChosenWorkspace() {
        prefs().edit().putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        // a first visit leaves a history behind
        Robolectric.buildActivity(CalcActivity.class, new Intent()).setup().pause().stop().destroy();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), CalcActivity.class)
                .setData(Uri.parse("https://example.invalid/app/calc?e=2%2B3"));
        CalcActivity activity = open(CalcActivity.class, link);
        app.settings.OpenUriDialog dialog = (app.settings.OpenUriDialog)
                activity.getSupportFragmentManager().findFragmentByTag("open_uri");
        android.app.Dialog shown = dialog.getDialog();
        assertTrue(((android.widget.TextView) shown.findViewById(R.id.expressionText)).getText().toString().contains("2+3"));
        ((android.widget.Spinner) shown.findViewById(R.id.spinner)).setSelection(1);
        ((androidx.appcompat.app.AlertDialog) shown).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getCurrentWorkspace());
        assertTrue(java.util.Arrays.asList(activity.getExpression().getText().split("\\n")).contains("2+3"));
    }
}
