package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.evveno.android.GraphActivity;
import us.evveno.android.R;

/** The 2D graph as a user's fingers move it, its trace line, and sharing its image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Graph2DViewTest.ZoomButtons.class)
public class GraphGesturesTest {

    private static long downTime;

    /** Fingers at view coordinates (x, y pairs), delivered through the window as the screen does. */
    public static void touch(View view, int action, long time, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] + at[0];
            coords[i].y = xy[2 * i + 1] + at[1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) downTime = time;
        MotionEvent event = MotionEvent.obtain(downTime, time, action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drags from (x, y) by (dx, dy) in ten moves over 200 ms and lifts. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, x, y);
        for (int i = 1; i <= 10; i++)
            touch(view, MotionEvent.ACTION_MOVE, t + 20 * i, x + dx * i / 10, y + dy * i / 10);
        touch(view, MotionEvent.ACTION_UP, t + 220, x + dx, y + dy);
    }

    @Test
    public void dragPansTheRangeAndTheFlingCarriesItOn() throws Exception {
        Graph2DView view = Graph2DViewTest.showGraph("x^2");
        shadowOf(Looper.getMainLooper()).idle();
        double[] before = Graph2DViewTest.readDomain(view);
        // a quick drag 100 px to the left, clear of the axes
        drag(view, view.getWidth() * 0.75f, view.getHeight() * 0.75f, -100, 0);
        double[] panned = Graph2DViewTest.readDomain(view);
        // the range follows the finger once it has passed the touch slop
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        double unitsPerPixel = (before[1] - before[0]) / view.getWidth();
        assertEquals(before[0] + (100 - slop) * unitsPerPixel, panned[0], 0.051);
        assertEquals(before[1] - before[0], panned[1] - panned[0], 1e-6);
        assertEquals(before[2], panned[2], 1e-6);

        // the fling goes on in the frames drawn after the finger lifts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Graph2DViewTest.draw(view.getRootView());
        double[] flung = Graph2DViewTest.readDomain(view);
        assertTrue(panned[0] + " -> " + flung[0], flung[0] > panned[0] + 0.5);
        assertEquals(before[1] - before[0], flung[1] - flung[0], 1e-6);
    }

    @Test
    public void pinchZoomsAndDoubleTapResets() throws Exception {
        Graph2DView view = Graph2DViewTest.showGraph("x^2");
        shadowOf(Looper.getMainLooper()).idle();
        double[] before = Graph2DViewTest.readDomain(view);
        // two fingers on a diagonal spread from 60 to 160 px apart each way: 8/3 times the distance
        float x = view.getWidth() * 0.6f, y = view.getHeight() * 0.7f;
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, x, y);
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(view, secondDown, t + 10, x, y, x + 60, y + 60);
        for (int i = 1; i <= 10; i++)
            touch(view, MotionEvent.ACTION_MOVE, t + 10 + 10 * i, x - 5 * i, y - 5 * i, x + 60 + 5 * i, y + 60 + 5 * i);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(view, secondUp, t + 130, x - 50, y - 50, x + 110, y + 110);
        touch(view, MotionEvent.ACTION_UP, t + 140, x - 50, y - 50);
        double[] pinched = Graph2DViewTest.readDomain(view);
        assertEquals((before[1] - before[0]) * 3 / 8, pinched[1] - pinched[0], 0.051);
        assertEquals((before[3] - before[2]) * 3 / 8, pinched[3] - pinched[2], 0.051);

        // two quick taps bring back the first range
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, x, y);
        touch(view, MotionEvent.ACTION_UP, t + 50, x, y);
        touch(view, MotionEvent.ACTION_DOWN, t + 150, x, y);
        touch(view, MotionEvent.ACTION_UP, t + 200, x, y);
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(Graph2DViewTest.readDomain(view)));
    }

    /**
     * What the view draws in the colour of its first curve: texts, and dots as (x, y) in graph units
     * from the origin (zeroX, zeroY) at unit pixels a unit.
     */
    static List<String> curveMarks(Graph2DView view, float zeroX, float zeroY, float unit) {
        int color = Graph2DView.getStyle(view).palette[0];
        List<String> marks = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getColor() == color) marks.add(text);
            }

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                if (paint.getColor() == color)
                    marks.add(String.format(java.util.Locale.ROOT, "(%.1f, %.1f)", (x - zeroX) / unit, (zeroY - y) / unit));
            }
        };
        view.drawGraph(canvas);
        return marks;
    }

    /** curveMarks, once the background scans have given at least n marks. */
    static List<String> waitForMarks(Graph2DView view, float zeroX, float zeroY, float unit, int n) throws Exception {
        List<String> marks = curveMarks(view, zeroX, zeroY, unit);
        for (int i = 0; i < 50 && marks.size() < n; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            marks = curveMarks(view, zeroX, zeroY, unit);
        }
        return marks;
    }

    /** The marks as text, once the background scans have drawn marks that begin with the prefix. */
    static String waitForMarks(Graph2DView view, float zeroX, float zeroY, float unit, String prefix) throws Exception {
        String marks = curveMarks(view, zeroX, zeroY, unit).toString();
        for (int i = 0; i < 50 && !marks.startsWith(prefix); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            marks = curveMarks(view, zeroX, zeroY, unit).toString();
        }
        return marks;
    }

    /** A quick tap, then the wait that tells it from a double tap. */
    private void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, x, y);
        touch(view, MotionEvent.ACTION_UP, t + 50, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /**
     * Dragging the x axis up to y = 1 locks a trace line there: it is labelled 1, and the points where
     * x^2 crosses it, (-1, 1) and (1, 1), are marked with their x values. Dragging the y axis right to
     * x = 1.5 locks a dashed vertical line, labelled 1.5, with the crossing (1.5, 2.25) marked with its
     * y value; a tap on that line shows the slope there instead, and a tap on the y axis takes the line away.
     */
    @Test
    public void traceLineMarksWhereCurvesCrossIt() throws Exception {
        Graph2DView view = Graph2DViewTest.showGraph("x^2");
        Graph2DViewTest.waitForCurve(view, Graph2DView.getStyle(view).palette[0], 150);
        float zeroX = Graph2DView.getZeroXValue(view), zeroY = Graph2DView.zeroYOf(view);
        // scaleY is the pixel size of a tenth of a grid step, the trace line's steps
        float unit = Graph2DView.getScaleY(view) * 10;
        drag(view, zeroX + 2 * unit, zeroY, 0, -unit);
        String horizontal = "1, (-1.0, 1.0), -1, (1.0, 1.0), 1";
        assertEquals("[" + horizontal + "]", waitForMarks(view, zeroX, zeroY, unit, 5).toString());

        float lineX = zeroX + 1.5f * unit;
        drag(view, zeroX, zeroY + 2 * unit, 1.5f * unit, 0);
        // the dot's y, 2.25, shows as 2.3 at one decimal
        assertEquals("[1.5, (1.5, 2.3), 2.25, " + horizontal + "]", waitForMarks(view, zeroX, zeroY, unit, 8).toString());
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.drawGraph(new Canvas(bm));
        int dashes = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            if (Graph3DViewTest.near(bm.getPixel((int) lineX, y), Graph2DView.getStyle(view).textColor)) dashes++;
        assertTrue("dashed line pixels: " + dashes, dashes > bm.getHeight() / 4);

        tap(view, lineX, zeroY + 2 * unit);
        String slopes = waitForMarks(view, zeroX, zeroY, unit, "[1.5, (1.5, 2.3), 3");
        assertTrue(slopes, slopes.startsWith("[1.5, (1.5, 2.3), 3,") || slopes.equals("[1.5, (1.5, 2.3), 3]"));
        tap(view, lineX, zeroY + 2 * unit);
        tap(view, zeroX, zeroY + 2 * unit);
        assertEquals("[" + horizontal + "]", curveMarks(view, zeroX, zeroY, unit).toString());
    }

    /**
     * The selected row sets the grid: selecting x^2 gives the cartesian one, where the x axis dragged
     * up locks a trace line at y = 1; selecting the rose r = sin(2θ) gives the polar one, without that
     * line. There the x axis dragged up to 45° locks a ray, with the crossing r = sin 90° = 1 marked
     * with its radius; a tap on the ray shows the slope dr/dθ = 2 cos 90° = 0, a tap on the x axis
     * takes the ray away.
     */
    @Test
    public void polarRayMarksWhereTheRoseCrossesIt() throws Exception {
        Graph2DView view = Graph2DViewTest.showGraph("A:sin(2θ)", "x^2");
        Graph2DViewTest.waitForCurve(view, Graph2DView.getStyle(view).palette[1], 150);
        float zeroX = Graph2DView.getZeroXValue(view), zeroY = Graph2DView.zeroYOf(view);
        float unit = Graph2DView.getScaleY(view) * 10;
        LegendView legend = ((View) view.getParent()).findViewById(R.id.legend);
        legend.getChildAt(1).findViewById(R.id.item).performClick();
        drag(view, zeroX + 2 * unit, zeroY, 0, -unit);
        // the line's label is drawn in the first colour, its marks on x^2 in the second
        String line = waitForMarks(view, zeroX, zeroY, unit, "[1");
        assertTrue(line, line.startsWith("[1]") || line.startsWith("[1,"));
        legend.getChildAt(0).findViewById(R.id.item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", curveMarks(view, zeroX, zeroY, unit).toString());

        drag(view, zeroX + 2 * unit, zeroY, 0, -2 * unit);
        assertEquals("[45°, (0.7, 0.7), 1]", waitForMarks(view, zeroX, zeroY, unit, 3).toString());
        tap(view, zeroX + 1.5f * unit, zeroY - 1.5f * unit);
        assertEquals("[45°, (0.7, 0.7), 0]", waitForMarks(view, zeroX, zeroY, unit, "[45°, (0.7, 0.7), 0]"));
        tap(view, zeroX + 2 * unit, zeroY);
        assertEquals("[]", curveMarks(view, zeroX, zeroY, unit).toString());
    }

    /** Axes, grid and the other curves are drawn as thin lines, not as strokes a tick long. */
    @Test
    public void axesAndCurvesAreThinLines() throws Exception {
        Graph2DView view = Graph2DViewTest.showGraph("x^2", "x+2");
        int line = Graph2DView.getStyle(view).palette[1];
        Graph2DViewTest.waitForCurve(view, line, 150);
        Bitmap bm = Graph2DViewTest.draw(view);
        int background = Graph2DView.getStyle(view).backgroundColor;
        int zeroY = (int) Graph2DView.zeroYOf(view);
        // halfway between the ticks -2 and -1 of the x axis: only the axis crosses this bit of column
        int column = (int) (Graph2DView.getZeroXValue(view) - Graph2DView.getScaleX(view) * 15);
        int axisRows = 0;
        for (int y = zeroY - 10; y <= zeroY + 10; y++)
            if (!Graph3DViewTest.near(bm.getPixel(column, y), background)) axisRows++;
        assertTrue("x axis rows: " + axisRows, axisRows <= 3);
        int tallest = 0;
        for (int x = 0; x < bm.getWidth(); x++) {
            int inColumn = 0;
            for (int y = 0; y < bm.getHeight(); y++)
                if (Graph3DViewTest.near(bm.getPixel(x, y), line)) inColumn++;
            tallest = Math.max(tallest, inColumn);
        }
        assertTrue("x+2 pixels in one column: " + tallest, tallest > 0 && tallest <= 4);
    }

    /** Share (the options menu) sends the graph as a PNG the receiving app reads from the share provider. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void shareSendsTheGraphAsPng() throws Exception {
        GraphActivity activity = TableScreenTest.startGraph();
        TableScreenTest.type(activity, "sin(x)");
        Graph2DView view = activity.findViewById(R.id.graphView);
        int color = Graph2DView.getStyle(view).palette[0];
        assertTrue(Graph2DViewTest.waitForCurve(view, color, 150) >= 150);

        shadowOf(activity).clickMenuItem(R.id.menuShare);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", activity.getContentResolver().getType(uri));
        Bitmap png;
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             android.content.ContentProviderClient client = activity.getContentResolver().acquireContentProviderClient(uri)) {
            us.evveno.android.lib.LibraryPagerScreenTest.waitForWriter(client.getLocalContentProvider());
            png = BitmapFactory.decodeStream(in);
        }
        assertNotNull(png);
        assertEquals(view.getWidth(), png.getWidth());
        assertEquals(view.getClientHeight(), png.getHeight());
        assertTrue(Graph2DViewTest.countNear(png, color) >= 150);
    }
}
