package us.evveno.android.graph;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import app.settings.SettingsHelper;
import us.evveno.android.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Graph2DViewTest.ZoomButtons.class)
public class Graph2DViewTest {

    /** The platform's zoom buttons find no controls in the test's framework resources: give them some. */
    @Implements(android.widget.ZoomButtonsController.class)
    public static class ZoomButtons {
        @RealObject android.widget.ZoomButtonsController real;
        private android.widget.ZoomControls controls;
        static android.widget.ZoomButtonsController.OnZoomListener listener;

        @Implementation
        protected void setOnZoomListener(android.widget.ZoomButtonsController.OnZoomListener l) {
            listener = l;
        }

        @Implementation
        protected android.widget.ZoomControls getZoomControls() {
            if (controls == null) {
                controls = new android.widget.ZoomControls(org.robolectric.RuntimeEnvironment.getApplication());
                controls.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-2, -2));
            }
            return controls;
        }
    }

    static final int W = 480, H = 640;

    /** The graph screen's view in a plain activity, laid out, with workspace 1's settings. */
    static Graph2DView showGraph(String... expressions) throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        controller.setup();
        View root = LayoutInflater.from(activity).inflate(R.layout.graph2d_view, null);
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, W, H);
        Graph2DView view = root.findViewById(R.id.graphView);
        // as GraphActivity and GraphFragment do
        app.settings.AppFlags.loadXmlConfig(activity.getResources());
        view.setDictionary(app.settings.AppFlags.xmlConfig);
        view.reset();
        view.applySettings(SettingsHelper.getWorkspaceSettings(activity, 1));
        ExpressionList list = new ExpressionList();
        for (String e : expressions) {
            // "type:text" gives the item's form (a GraphVariable name), as the legend's type picker does
            int colon = e.indexOf(':');
            list.add(colon < 0 ? e : e.substring(colon + 1));
            if (colon >= 0) ((ExpressionItem) list.getItem(list.size() - 1)).setType(e.substring(0, colon));
        }
        view.setDataSeries(list, null);
        return view;
    }

    static Bitmap draw(View view) {
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        return bm;
    }

    static int countNear(Bitmap bm, int color) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (Graph3DViewTest.near(bm.getPixel(x, y), color)) n++;
        return n;
    }

    /** Waits for the background work (legend task, page loaders) and counts curve pixels. */
    static int waitForCurve(Graph2DView view, int color, int enough) throws Exception {
        int drawn = 0;
        for (int i = 0; i < 100 && drawn < enough; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            drawn = countNear(draw(view), color);
        }
        return drawn;
    }

    @Test
    public void sinIsPlotted() throws Exception {
        Graph2DView view = showGraph("sin(x)");
        int color = Graph2DView.getStyle(view).palette[0];
        int drawn = waitForCurve(view, color, 150);
        assertTrue("curve pixels: " + drawn + " error " + view.getErrorInfo(), drawn >= 150);
    }

    /** Opens the domain dialog and reads its four bounds. */
    static double[] readDomain(Graph2DView view) {
        view.showDomainDialog();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        double[] d = new double[4];
        int[] ids = {R.id.domainMinX, R.id.domainMaxX, R.id.domainMinY, R.id.domainMaxY};
        for (int i = 0; i < 4; i++)
            d[i] = Double.parseDouble(((android.widget.EditText) dialog.findViewById(ids[i])).getText().toString());
        dialog.dismiss();
        return d;
    }

    @Test
    public void zoomInHalvesTheRangeAndTheDomainDialogSetsIt() throws Exception {
        Graph2DView view = showGraph("x");
        shadowOf(Looper.getMainLooper()).idle();
        double[] before = readDomain(view);
        ZoomButtons.listener.onZoom(true);
        double[] after = readDomain(view);
        org.junit.Assert.assertEquals(java.util.Arrays.toString(before) + " " + java.util.Arrays.toString(after),
                (before[1] - before[0]) / 2, after[1] - after[0], 1e-6);

        view.showDomainDialog();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.domainMinX)).setText("-1");
        ((android.widget.EditText) dialog.findViewById(R.id.domainMaxX)).setText("1");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        double[] set = readDomain(view);
        org.junit.Assert.assertEquals(-1, set[0], 1e-6);
        org.junit.Assert.assertEquals(1, set[1], 1e-6);
    }

    /** Set domain on the graph screen, its keyboard up, keeps both ranges: x -1..7 and y -2..6. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void domainDialogKeepsTheYRangeAboveTheKeyboard() throws Exception {
        us.evveno.android.GraphActivity activity = TableScreenTest.startGraph();
        Graph2DView view = activity.findViewById(R.id.graphView);
        shadowOf(activity).clickMenuItem(R.id.menuGraphSetDomain);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String[] values = {"-1", "7", "-2", "6"};
        int[] ids = {R.id.domainMinX, R.id.domainMaxX, R.id.domainMinY, R.id.domainMaxY};
        for (int i = 0; i < 4; i++)
            ((android.widget.EditText) dialog.findViewById(ids[i])).setText(values[i]);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        double[] set = readDomain(view);
        org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(set), new double[]{-1, 7, -2, 6}, set, 0.25);
    }

    /** The texts of the special-points dialog's rows. */
    static String specialPoints(Graph2DView view) {
        view.showPointsList();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        dialog.dismiss();
        return text.toString();
    }

    static void collectText(View v, StringBuilder out) {
        if (v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE)
            out.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collectText(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void rootsOfSinAreMultiplesOfPi() throws Exception {
        Graph2DView view = showGraph("sin(x)");
        waitForCurve(view, Graph2DView.getStyle(view).palette[0], 150);
        String text = specialPoints(view);
        // the roots column lists -π, 0 and π (the range shown is about -4 to 4)
        assertTrue(text, text.contains("x\n-3.141593\n0\n3.141593\n"));
        // then the extrema and inflections, with their kinds
        assertTrue(text, text.contains("-1.570796") && text.contains("Max") && text.contains("Min"));
    }

    @Test
    public void intersectionsOfSquareAndLine() throws Exception {
        Graph2DView view = showGraph("x^2", "x+2");
        view.getSettings().setAnimated(true); // the Intersections item of the points menu
        waitForCurve(view, Graph2DView.getStyle(view).palette[1], 150);
        String text = specialPoints(view);
        assertTrue(text, text.contains("x\n-1\n2\ny\n1\n4\n"));
        // the legend lists the second function below the first
        java.util.List items = Graph2DView.getModel(view).items;
        assertTrue(((LegendLayer.LegendItem) items.get(1)).primaryElement.getY()
                > ((LegendLayer.LegendItem) items.get(0)).primaryElement.getY());
    }

    @Test
    public void polarRose() throws Exception {
        Graph2DView view = showGraph("A:sin(2θ)");
        int drawn = waitForCurve(view, Graph2DView.getStyle(view).palette[0], 150);
        assertTrue("curve pixels: " + drawn + " " + view.getErrorInfo(), drawn >= 150);
    }

    /** Zooming in steps the grid through 1, 0.5, 0.2, 0.1 (the 1-2-5 steps); zooming out goes back. */
    @Test
    public void zoomStepsFollowOneTwoFive() throws Exception {
        Graph2DView view = showGraph("x");
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            ZoomButtons.listener.onZoom(true);
            double[] d = readDomain(view);
            widths.append(d[1] - d[0]).append(' ');
        }
        ZoomButtons.listener.onZoom(false);
        double[] d = readDomain(view);
        widths.append(d[1] - d[0]);
        // 8 units wide at step 1: 4 at 0.5, 1.6 at 0.2, 0.8 at 0.1, and back to 1.6
        org.junit.Assert.assertEquals("4.0 1.6 0.8 1.6", widths.toString());
    }

    /** A pixel of the first curve colour (red), also where anti-aliasing blends it into the background. */
    static boolean reddish(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return r > g + 40 && r > b + 40;
    }

    /**
     * floor(x)+0.5 is drawn as level steps one unit apart; the jumps between them are not joined:
     * no column of the view holds more than a line's width of curve pixels.
     */
    @Test
    public void jumpIsNotJoined() throws Exception {
        Graph2DView view = showGraph("floor(x)+0.5");
        int color = Graph2DView.getStyle(view).palette[0];
        waitForCurve(view, color, 150);
        Bitmap bm = draw(view);
        java.util.Set<Integer> levels = new java.util.TreeSet<>();
        int tallest = 0;
        for (int x = 0; x < bm.getWidth(); x++) {
            int inColumn = 0;
            for (int y = 0; y < bm.getHeight(); y++)
                if (reddish(bm.getPixel(x, y))) {
                    inColumn++;
                    levels.add(y / 10);
                }
            tallest = Math.max(tallest, inColumn);
        }
        assertTrue("step rows " + levels, levels.size() >= 5);
        assertTrue("curve pixels in one column: " + tallest, tallest <= 4);
    }
    /** The axes' labels in the scales the graph settings store: radians, degrees, logarithmic, fixed. */
    @Test
    public void axisLabelsFollowTheScale() throws Exception {
        String[][] cases = {
                {"radians", "standard", "1", "1/2pi", "pi"},
                {"degrees", "logarithmic", "1", "90°", "0.01"},
                {"fixed", "standard", "2", "4", "-6"}};
        for (String[] c : cases) {
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("calc", 0).edit()
                    .putString("graphXScaleType", c[0]).putString("graphYScaleType", c[1])
                    .putString("graphXScale", c[2]).commit();
            java.util.List<String> labels = TableScreenTest.drawnTexts(showGraph("sin(x)"));
            assertTrue(c[0] + " " + labels, labels.contains(c[3]) && labels.contains(c[4]));
        }
    }
}
