package us.evveno.android.graph;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import us.evveno.android.GraphActivity;
import us.evveno.android.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Graph3DViewTest {

    private static int countColor(Bitmap bm, int color) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (near(bm.getPixel(x, y), color)) n++;
        return n;
    }

    /** Within a quarter of the range on each channel: anti-aliased line pixels count too. */
    static boolean near(int a, int b) {
        for (int shift = 0; shift <= 16; shift += 8)
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 64) return false;
        return true;
    }

    private static Bitmap draw(View view) {
        Bitmap bm = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        return bm;
    }

    /** Menu 2D on the 3D graph brings back the 2D graph, which plots its row. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Graph2DViewTest.ZoomButtons.class)
    public void menu2dLeavesThe3dGraph() throws Exception {
        GraphActivity activity = GraphScreenTest.reopenGraph();
        shadowOf(activity).clickMenuItem(R.id.menuGraph3D);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.graphView) instanceof Graph3DView);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuGraph2D).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menuGraph2D);
        shadowOf(Looper.getMainLooper()).idle();
        TableScreenTest.type(activity, "x^2");
        Graph2DView view = activity.findViewById(R.id.graphView);
        assertTrue(Graph2DViewTest.waitForCurve(view, Graph2DView.getStyle(view).palette[0], 150) >= 150);
    }

    /** z = x^2 + y^2 is drawn as a mesh in the first curve colour; turning the camera redraws it. */
    @Test
    public void paraboloidMeshIsDrawnAndTurnsWithTheCamera() throws Exception {
        Graph3DView view = new Graph3DView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        ExpressionList list = new ExpressionList();
        list.add("x^2+y^2");
        view.setDataSeries(list, null);
        int meshColor = GraphStyle.fromStyleResource(view.getContext(), us.evveno.android.R.style.GraphStyle).palette[0];

        int drawn = 0;
        for (int i = 0; i < 100 && drawn < 2000; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            drawn = countColor(draw(view), meshColor);
        }
        assertTrue("mesh pixels: " + drawn, drawn >= 2000);
        assertTrue(view.getErrorInfo() == null);

        int[] before = new int[400 * 400];
        draw(view).getPixels(before, 0, 400, 0, 0, 400, 400);
        view.setCameraLat(60f);
        view.setCameraLong(100f);
        int[] after = new int[400 * 400];
        draw(view).getPixels(after, 0, 400, 0, 0, 400, 400);
        assertFalse(Arrays.equals(before, after));
    }
}
