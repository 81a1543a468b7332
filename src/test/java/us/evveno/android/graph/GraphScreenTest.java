package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.settings.SettingsHelper;
import us.evveno.android.GraphActivity;
import us.evveno.android.R;
import us.evveno.android.StartActivity;

/** The graph screen as GraphActivity hosts it: a row typed into its field is plotted and kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Graph2DViewTest.ZoomButtons.class)
public class GraphScreenTest {

    /** Starts the app from its launcher (with a graph link or none) and the graph screen it routes to. */
    static ActivityController<GraphActivity> startGraph(String link) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        if (link != null) start.setData(Uri.parse(link));
        Robolectric.buildActivity(StartActivity.class, start).setup();
        Intent graph = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<GraphActivity> controller = Robolectric.buildActivity(GraphActivity.class, graph).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The graph screen as the launcher brings it back to a user who left it last: every type is offered. */
    static GraphActivity reopenGraph() {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("acceptedTerms", "accepted-v2-2026-01-01").putString("lastActivity", "graph2d")
                .putBoolean("openLeftDrawer", false).commit();
        return startGraph(null).get();
    }

    /** The titles of the options menu's visible items. */
    static java.util.List<String> menuTitles(GraphActivity activity) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The 2D graph's, the 3D graph's and both tables' menus each show one Load and one Save. */
    @Test
    public void eachMenuShowsOneLoadAndOneSave() throws Exception {
        GraphActivity activity = reopenGraph();
        int[] switches = {R.id.menuGraph3D, R.id.menuGraph2D, R.id.buttonAction, R.id.menuGraph3D};
        for (int i = 0; i <= switches.length; i++) {
            java.util.List<String> titles = menuTitles(activity);
            assertEquals(activity.getTitle() + " " + titles, 1, java.util.Collections.frequency(titles, "Load"));
            assertEquals(activity.getTitle() + " " + titles, 1, java.util.Collections.frequency(titles, "Save"));
            if (i == switches.length) break;
            if (switches[i] == R.id.buttonAction) activity.findViewById(R.id.buttonAction).performClick();
            else shadowOf(activity).clickMenuItem(switches[i]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.table3d_name), activity.getTitle().toString());
    }

    @Test
    @Config(qualifiers = "+night")
    public void theNightThemeDrawsTheScreenDarkWithReadableText() {
        // the drawer (open at a first start) stays shut
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("openLeftDrawer", false).commit();
        EditText field = startGraph("https://example.invalid/app/graph").get().findViewById(R.id.exprText);
        // the window behind the field, as drawn
        int[] at = new int[2];
        field.getLocationInWindow(at);
        int background = Graph2DViewTest.draw(field.getRootView()).getPixel(at[0] + 4, at[1] + 4);
        assertTrue(Integer.toHexString(background), ColorUtils.calculateLuminance(background) < 0.05);
        assertTrue(ColorUtils.calculateContrast(field.getCurrentTextColor(), background) > 7);
    }

    @Test
    public void typedRowIsPlottedAndKeptOverARestart() throws Exception {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        ActivityController<GraphActivity> first = startGraph("https://example.invalid/app/graph");
        GraphActivity activity = first.get();

        // a first start shows the default expression; typed as the app keyboard types: into the field's text
        EditText field = activity.findViewById(R.id.exprText);
        assertEquals("sin x", field.getText().toString());
        field.getText().replace(0, field.length(), "sin(x)");
        assertEquals("sin(x)", activity.getExpression().getItem(0).getText());
        Graph2DView view = activity.findViewById(R.id.graphView);
        assertTrue(Graph2DViewTest.waitForCurve(view, 0xFFE53935, 200) >= 200);

        // the launcher brings the graph back with the row
        first.pause().stop().destroy();
        GraphActivity again = startGraph(null).get();
        assertEquals("sin(x)", ((EditText) again.findViewById(R.id.exprText)).getText().toString());
    }
}
