package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.settings.SettingsHelper;
import us.evveno.android.GraphActivity;
import us.evveno.android.R;

/** Form detection and conversion, the legend and the graph themes of the 2D graph screen; the tables' formula colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Graph2DViewTest.ZoomButtons.class)
public class GraphFormsTest {

    /** Curve pixels of the colour left of the view's middle, and in all. */
    static int[] curveLeftAndAll(Graph2DView view, int color) {
        Bitmap bm = Graph2DViewTest.draw(view);
        int left = 0, all = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (Graph3DViewTest.near(bm.getPixel(x, y), color)) {
                    all++;
                    if (x < bm.getWidth() / 2 - 10) left++;
                }
        return new int[]{left, all};
    }

    /** Lets the legend's slide run its course, the window drawing its frames. */
    static void slide(View view) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Graph2DViewTest.draw((View) view.getParent());
        }
    }

    static int countExact(Bitmap bm, int color) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (bm.getPixel(x, y) == color) n++;
        return n;
    }

    /** The widest run of columns without the colour between its first and last column. */
    static int widestGap(Bitmap bm, int color) {
        int gap = 0, last = -1;
        for (int x = 0; x < bm.getWidth(); x++)
            for (int y = 0; y < bm.getHeight(); y++)
                if (Graph3DViewTest.near(bm.getPixel(x, y), color)) {
                    if (last >= 0) gap = Math.max(gap, x - last);
                    last = x;
                    break;
                }
        return gap;
    }

    /**
     * Curve pixels of the colour at a distance from the graph point (x, y), in grid units (a grid
     * step 1): within 0.1 of radius, and further off.
     */
    static int[] curveAround(Graph2DView view, int color, double x, double y, double radius) {
        Bitmap bm = Graph2DViewTest.draw(view);
        float unit = Graph2DView.getScaleY(view) * 10;
        float cx = Graph2DView.getZeroXValue(view) + (float) x * unit, cy = Graph2DView.zeroYOf(view) - (float) y * unit;
        int[] onOff = new int[2];
        for (int py = 0; py < bm.getHeight(); py++)
            for (int px = 0; px < bm.getWidth(); px++)
                if (Graph3DViewTest.near(bm.getPixel(px, py), color))
                    onOff[Math.abs(Math.hypot(px - cx, py - cy) / unit - radius) < 0.1 ? 0 : 1]++;
        return onOff;
    }

    /** The enter key adds a row; the legend shows it as the n-th row. */
    static LegendView newRow(GraphActivity activity, int n) throws Exception {
        activity.getKeyboardConfig().isReady();
        LegendView legend = activity.findViewById(R.id.legend);
        for (int i = 0; i < 50 && legend.getChildCount() < n; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return legend;
    }

    /** With no type set, the form comes from the input: x = y^2 is x(y), r = … is r(θ). */
    @Test
    public void formIsDetectedFromTheInput() throws Exception {
        Graph2DView view = Graph2DViewTest.showGraph("y=x^2", "x=y^2", "r=sin(2θ)");
        int color = Graph2DView.getStyle(view).palette[1];
        Graph2DViewTest.waitForCurve(view, color, 150);
        StringBuilder types = new StringBuilder();
        for (Object item : Graph2DView.getModel(view).items)
            types.append(((LegendLayer.LegendItem) item).marker);
        assertEquals("XYA", types.toString());
        // x = y^2 opens to the right: none of it left of the y axis
        int[] drawn = curveLeftAndAll(view, color);
        assertTrue("left " + drawn[0] + " of " + drawn[1], drawn[0] == 0 && drawn[1] >= 150);
    }

    /** New rows typed with their form's name draw in it: x = y^2-1 passes (3, 2), r = 1+cos(θ) passes (2, 0). */
    @Test
    public void rowsTypedWithTheirFormsNameDrawInIt() throws Exception {
        GraphActivity activity = TableScreenTest.startGraph();
        TableScreenTest.type(activity, "x^2");
        newRow(activity, 2);
        TableScreenTest.type(activity, "x=y^2-1");
        newRow(activity, 3);
        TableScreenTest.type(activity, "r=1+cos(θ)");
        Graph2DView view = activity.findViewById(R.id.graphView);
        int[] palette = Graph2DView.getStyle(view).palette;
        Graph2DViewTest.waitForCurve(view, palette[2], 150);
        Graph2DViewTest.waitForCurve(view, palette[1], 150);
        assertTrue(curveAround(view, palette[1], 3, 2, 0)[0] > 0);
        assertTrue(curveAround(view, palette[2], 2, 0, 0)[0] > 0);
    }

    /** Choosing x(y) in a y(x) row's type list in the legend rewrites the row and draws it as x = y^2. */
    @Test
    public void typeChangeConvertsTheForm() throws Exception {
        GraphActivity activity = TableScreenTest.startGraph();
        TableScreenTest.type(activity, "x^2");
        Graph2DView view = activity.findViewById(R.id.graphView);
        int color = Graph2DView.getStyle(view).palette[0];
        Graph2DViewTest.waitForCurve(view, color, 150);
        assertTrue(curveLeftAndAll(view, color)[0] > 50);

        LegendView legend = activity.findViewById(R.id.legend);
        Spinner type = legend.getChildAt(0).findViewById(R.id.type);
        assertEquals("y(x)", type.getSelectedItem());
        type.setSelection(1); // as a tap on x(y) in the open list does
        shadowOf(Looper.getMainLooper()).idle();
        ExpressionItem row = (ExpressionItem) activity.getExpression().getItem(0);
        assertEquals("y^2 Y", row.getText() + " " + row.getType());
        Graph2DViewTest.waitForCurve(view, color, 150);
        int[] drawn = curveLeftAndAll(view, color);
        assertTrue("left " + drawn[0] + " of " + drawn[1], drawn[0] == 0 && drawn[1] >= 150);
    }

    /**
     * The legend has a row per curve, its label in the curve's colour; a row that does not parse
     * shows its error behind the error button, and the other rows stay; a tapped row becomes the
     * selected one, the legend opens and the field edits that row; the expand button slides the
     * legend out and back.
     */
    @Test
    public void legendRowsColoursSelectionAndError() throws Exception {
        GraphActivity activity = TableScreenTest.startGraph();
        TableScreenTest.type(activity, "x^2");
        activity.getKeyboardConfig().isReady(); // the enter key adds a row
        TableScreenTest.type(activity, "x+1");
        Graph2DView view = activity.findViewById(R.id.graphView);
        int[] palette = Graph2DView.getStyle(view).palette;
        Graph2DViewTest.waitForCurve(view, palette[1], 150);
        LegendView legend = activity.findViewById(R.id.legend);
        assertEquals(2, legend.getChildCount());
        for (int i = 0; i < 2; i++) {
            Bitmap row = Graph2DViewTest.draw(legend.getChildAt(i));
            assertTrue("row " + i, Graph2DViewTest.countNear(row, palette[i]) > 10
                    && Graph2DViewTest.countNear(row, palette[1 - i]) == 0);
            // y = x+1 drawn whole: its x+1 follows the = sign, with no wide gap between them
            assertTrue("row " + i, widestGap(row, palette[i]) < 30);
        }

        activity.getKeyboardConfig().isReady();
        TableScreenTest.type(activity, "x+");
        View errorButton = activity.findViewById(R.id.errorFab);
        for (int i = 0; i < 50 && errorButton.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, errorButton.getVisibility());
        assertEquals(2, legend.getChildCount());
        errorButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        Graph2DViewTest.collectText(org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), text);
        assertTrue(text.toString(), text.toString().contains("Missing operand"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        legend.getChildAt(0).findViewById(R.id.item).performClick(); // a tap on the first row
        assertEquals(0, Graph2DView.getModel(view).getSelectedIndex());
        assertTrue(Graph2DView.getModel(view).isExpanded());
        assertEquals("x^2", ((android.widget.EditText) activity.findViewById(R.id.exprText)).getText().toString());

        View expand = activity.findViewById(R.id.buttonExpand);
        expand.performClick();
        slide(view);
        assertEquals(View.GONE, legend.getVisibility());
        expand.performClick();
        slide(view);
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals(0, legend.getScrollY());
    }

    /**
     * A new row given the form x(t), y(t) in the legend takes cos(t), then after ⏎ the y(t) line
     * sin(t): the unit circle, and the legend keeps both rows' labels in their colours.
     */
    @Test
    public void parametricRowDrawsTheUnitCircle() throws Exception {
        GraphActivity activity = TableScreenTest.startGraph();
        TableScreenTest.type(activity, "x^2");
        LegendView legend = newRow(activity, 2);
        Graph2DView view = activity.findViewById(R.id.graphView);
        int[] palette = Graph2DView.getStyle(view).palette;
        ((Spinner) legend.getChildAt(1).findViewById(R.id.type)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        TableScreenTest.type(activity, "cos(t)");
        activity.getKeyboardConfig().isReady(); // on to the y(t) line
        TableScreenTest.type(activity, "sin(t)");
        Graph2DViewTest.waitForCurve(view, palette[1], 300);
        int[] circle = curveAround(view, palette[1], 0, 0, 1);
        assertTrue(circle[0] + " on, off " + circle[1], circle[0] >= 300 && circle[1] < circle[0] / 20);
        assertEquals(2, legend.getChildCount());
        for (int i = 0; i < 2; i++)
            assertTrue("row " + i, Graph2DViewTest.countNear(Graph2DViewTest.draw(legend.getChildAt(i)), palette[i]) > 10);
        // x = cos(t) and y = sin(t) on two lines
        assertEquals(2, ((LegendLayer.LegendItem) Graph2DView.getModel(view).items.get(1)).primaryElement.lines.size());
    }

    /** y < x/2 shades the side below its line; x^2+y^2 = 4 draws the circle of radius 2. */
    @Test
    public void inequalityShadesASideAndARelationDrawsItsCurve() throws Exception {
        GraphActivity activity = TableScreenTest.startGraph();
        TableScreenTest.type(activity, "y<x/2");
        newRow(activity, 2);
        TableScreenTest.type(activity, "x^2+y^2=4");
        Graph2DView view = activity.findViewById(R.id.graphView);
        int[] palette = Graph2DView.getStyle(view).palette;
        Graph2DViewTest.waitForCurve(view, palette[0], 150);
        Graph2DViewTest.waitForCurve(view, palette[1], 300);
        int[] circle = curveAround(view, palette[1], 0, 0, 2);
        assertTrue(circle[0] + " on, off " + circle[1], circle[0] >= 300 && circle[1] < circle[0] / 20);
        Bitmap bm = Graph2DViewTest.draw(view);
        float unit = Graph2DView.getScaleY(view) * 10;
        long zeroX = Graph2DView.getZeroXValue(view), zeroY = Graph2DView.zeroYOf(view);
        int background = Graph2DView.getStyle(view).backgroundColor;
        // (1.5, -0.5) lies below the line y = x/2, (-1.5, 0.5) above it
        assertTrue(bm.getPixel((int) (zeroX + 1.5f * unit), (int) (zeroY + 0.5f * unit)) != background);
        assertEquals(background, bm.getPixel((int) (zeroX - 1.5f * unit), (int) (zeroY - 0.5f * unit)));
        // the type list holds no implicit form: the relation's row shows none
        LegendView legend = activity.findViewById(R.id.legend);
        assertEquals(View.GONE, legend.getChildAt(1).findViewById(R.id.type).getVisibility());
    }

    /** The graph screen opened with the 2D graph style set to this, sin(x) drawn. */
    static Bitmap drawnWithStyle(String style) throws Exception {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("themeGraph2DStyle", style).commit();
        GraphActivity activity = TableScreenTest.startGraph();
        TableScreenTest.type(activity, "sin(x)");
        Graph2DView view = activity.findViewById(R.id.graphView);
        Graph2DViewTest.waitForCurve(view, Graph2DView.getStyle(view).palette[0], 150);
        return Graph2DViewTest.draw(view);
    }

    /** Light and dark styles draw their backgrounds; custom colours stay unused without a licence. */
    @Test
    public void themeStyleSetsTheColours() throws Exception {
        assertEquals(0xFFFFFFFF, drawnWithStyle("light").getPixel(5, 5));
        assertEquals(0xFF202124, drawnWithStyle("dark").getPixel(5, 5));

        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("themeGraph2DBackgroundColor", "#FF0000FF")
                .putString("themeGraph2DGraphColor0", "#FF00FF00").commit();
        Bitmap custom = drawnWithStyle("custom");
        assertEquals(0xFF202124, custom.getPixel(5, 5));
        assertEquals(0, Graph2DViewTest.countNear(custom, 0xFF00FF00));
        assertTrue(Graph2DViewTest.countNear(custom, 0xFFE53935) >= 150);
    }

    /**
     * The tables draw their formulas (the 2D table's column head, the 3D table's legend row) in the
     * table's text colour, dark on the light table, not in the formula boxes' default grey.
     */
    @Test
    public void tableFormulasTakeTheTableTextColour() throws Exception {
        GraphActivity activity = TableScreenTest.startGraph();
        activity.findViewById(R.id.buttonAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TableScreenTest.type(activity, "x^2");
        Table2DView table = activity.findViewById(R.id.graphView);
        for (int i = 0; i < 50 && !TableScreenTest.drawnTexts(table).contains("0.04"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap head = Bitmap.createBitmap(Graph2DViewTest.draw(table), 0, 0, table.getWidth(), 120);
        assertTrue(countExact(head, 0xFF202020) > 100 && countExact(head, 0xFFA8A8A8) < 20);

        shadowOf(activity).clickMenuItem(R.id.menuGraph3D);
        shadowOf(Looper.getMainLooper()).idle();
        TableScreenTest.type(activity, "x*y");
        LegendView legend = activity.findViewById(R.id.legend);
        for (int i = 0; i < 50 && legend.getChildCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.buttonExpand).performClick();
        slide(activity.findViewById(R.id.graphView));
        Bitmap row = Graph2DViewTest.draw(legend.getChildAt(0));
        assertTrue(countExact(row, 0xFF202020) > 100 && countExact(row, 0xFFA8A8A8) == 0);
    }
}
