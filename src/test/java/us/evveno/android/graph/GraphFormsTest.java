package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.settings.SettingsHelper;
import us.evveno.android.GraphActivity;
import us.evveno.android.R;

/** Form detection and conversion, the legend and the graph themes of the 2D graph screen. */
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

    /** With no type set, the form comes from the input: x = y^2 is x(y), r = … is r(θ). */
    @Test
    public void formIsDetectedFromTheInput() throws Exception {
        Graph2DView view = Graph2DViewTest.showGraph("y=x^2", "x=y^2", "r=sin(2θ)");
        int color = Graph2DView.getStyle(view).palette[1];
        Graph2DViewTest.waitForCurve(view, color, 150);
        StringBuilder types = new StringBuilder();
        for (Object item : Graph2DView.getModel(view).items)
            types.append(((LegendLayer.LegendItem) item).series.getType());
        assertEquals("XYA", types.toString());
        // x = y^2 opens to the right: none of it left of the y axis
        int[] drawn = curveLeftAndAll(view, color);
        assertTrue("left " + drawn[0] + " of " + drawn[1], drawn[0] == 0 && drawn[1] >= 150);
    }
}
