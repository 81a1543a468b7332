package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.settings.SettingsHelper;
import export.CsvExporter;
import us.evveno.android.GraphActivity;
import us.evveno.android.R;
import us.evveno.android.StartActivity;

/** The tables, and saving and loading a graph, as GraphActivity hosts them, used as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Graph2DViewTest.ZoomButtons.class)
public class TableScreenTest {

    static GraphActivity startGraph() {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .setData(Uri.parse("https://example.invalid/app/graph"));
        Robolectric.buildActivity(StartActivity.class, start).setup();
        Intent graph = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GraphActivity activity = Robolectric.buildActivity(GraphActivity.class, graph).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts the view draws, in order. */
    static List<String> drawnTexts(GraphView view) {
        List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        };
        view.drawGraph(canvas);
        return texts;
    }

    /** The texts the view draws, once its background work has drawn all the wanted ones (or after 5 s). */
    static List<String> waitForTexts(GraphView view, String... wanted) throws Exception {
        List<String> texts = drawnTexts(view);
        for (int i = 0; i < 50 && !texts.containsAll(java.util.Arrays.asList(wanted)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            texts = drawnTexts(view);
        }
        return texts;
    }

    /** Types over the field's row (it shows the screen's default expression at first), as the app keyboard types. */
    static void type(GraphActivity activity, String text) {
        EditText field = activity.findViewById(R.id.exprText);
        field.getText().replace(0, field.length(), text);
    }

    @Test
    public void table2dOfXSquaredShowsValuesAndExportsCsv() throws Exception {
        GraphActivity activity = startGraph();
        activity.findViewById(R.id.buttonAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, "x^2");
        Table2DView table = activity.findViewById(R.id.graphView);
        // the column fills in (step 0.1: 0.1^2 = 0.01) before the user pinches
        List<String> texts = waitForTexts(table, "0.01");
        assertTrue(texts.toString(), texts.contains("0.01"));
        for (int i = 0; i < 3; i++) table.zoomOut(); // step 0.1 -> 0.2 -> 0.5 -> 1, as pinching out
        texts = waitForTexts(table, "9");
        assertTrue(texts.toString(), texts.contains("4") && texts.contains("9"));

        // Save > table as CSV: rows 0 to 3, then OK shares the file
        CsvExporter exporter = new CsvExporter(activity, table);
        androidx.appcompat.app.AlertDialog dialog = app.settings.CsvExportDialogs.createCsvDialog(activity, exporter);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.csvStartRow)).setText("0");
        ((EditText) dialog.findViewById(R.id.csvRowCount)).setText("4");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("\"var\",\"x^2\"\n0,0\n1,1\n2,4\n3,9\n", exporter.getText());
        // rows far below the screen are computed for the file
        exporter.setRange(500, 2);
        assertEquals("\"var\",\"x^2\"\n500,250000\n501,251001\n", exporter.getText());
    }

    /** The Back key, pressed and released through the window. */
    static void pressBack(GraphActivity activity) {
        android.view.View window = activity.getWindow().getDecorView();
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The table opened from the graph: Back hides the keyboard, the next Back shows the graph again. */
    @Test
    public void backFromTheTableReturnsToTheGraph() throws Exception {
        GraphActivity activity = GraphScreenTest.reopenGraph();
        type(activity, "x^2");
        activity.findViewById(R.id.buttonAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.graphView) instanceof Table2DView);
        pressBack(activity);
        pressBack(activity);
        assertEquals(activity.getString(R.string.graph_name), activity.getTitle().toString());
        Graph2DView graph = activity.findViewById(R.id.graphView);
        assertTrue(Graph2DViewTest.waitForCurve(graph, Graph2DView.getStyle(graph).palette[0], 150) >= 150);
        assertTrue(!activity.isFinishing());
    }

    /** A drag on the 2D table moves its rows; two fingers spreading apart make its step finer. */
    @Test
    public void table2dPansAndPinches() throws Exception {
        // not the first start, whose open drawer would take the touches
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("openLeftDrawer", false).commit();
        GraphActivity activity = startGraph();
        activity.findViewById(R.id.buttonAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, "x^2");
        Table2DView table = activity.findViewById(R.id.graphView);
        List<String> texts = waitForTexts(table, "0.09");
        assertEquals("-0.3", texts.get(1)); // the first argument row, under the header "var"
        // a finger drags the rows up 300 px (the keyboard covers the table below 700 px)
        float x = table.getWidth() * 0.6f;
        GraphGesturesTest.drag(table, x, 600, 0, -300);
        assertEquals("0.0", drawnTexts(table).get(1));

        long t = SystemClock.uptimeMillis();
        GraphGesturesTest.touch(table, MotionEvent.ACTION_DOWN, t, x, 300);
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        GraphGesturesTest.touch(table, secondDown, t + 10, x, 300, x, 400);
        for (int i = 1; i <= 10; i++)
            GraphGesturesTest.touch(table, MotionEvent.ACTION_MOVE, t + 10 + 10 * i, x, 300 - 10 * i, x, 400 + 10 * i);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        GraphGesturesTest.touch(table, secondUp, t + 130, x, 200, x, 500);
        GraphGesturesTest.touch(table, MotionEvent.ACTION_UP, t + 140, x, 200);
        assertTrue(table.getStepY().toPlainString(), table.getStepY().compareTo(new java.math.BigDecimal("0.1")) < 0);
    }

    @Test
    public void table2dSwitchesTo3dTableWithValues() throws Exception {
        GraphActivity activity = startGraph();
        activity.findViewById(R.id.buttonAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menuGraph3D);
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, "x*y"); // cells hold x*y: -0.9*0.2 = -0.18, 0.9*0.2 = 0.18
        Table3DView table = activity.findViewById(R.id.graphView);
        List<String> texts = waitForTexts(table, "-0.18", "0.18");
        assertTrue(texts.toString(), texts.contains("-0.18") && texts.contains("0.18"));
    }

    /** Runs the sub-menu item titled so under the given menu item, as a tap on it does. */
    static void clickSubItem(GraphActivity activity, int menuId, int titleId) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu().findItem(menuId).getSubMenu();
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle()))
                ((androidx.appcompat.view.menu.MenuItemImpl) menu.getItem(i)).invoke();
    }

    @Test
    public void graphIsSavedToTheLibraryAndLoadedBack() throws Exception {
        GraphActivity activity = startGraph();
        EditText field = activity.findViewById(R.id.exprText);
        type(activity, "x^2");
        clickSubItem(activity, R.id.menuSave, R.string.save_to_library_menu);
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals("save", save.getStringExtra("action"));
        String saved = save.getStringExtra("history");

        field.getText().replace(0, field.length(), "sin(x)");
        assertEquals("sin(x)", activity.getExpression().getItem(0).getText());
        // Load from library: the library answers with the entry chosen, the one saved above
        clickSubItem(activity, R.id.menuLoad, R.string.load_from_library_menu);
        Intent load = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("open", load.getStringExtra("action"));
        shadowOf(activity).receiveResult(load, android.app.Activity.RESULT_OK, new Intent().putExtra("history", saved));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x^2", activity.getExpression().getItem(0).getText());
    }
}
