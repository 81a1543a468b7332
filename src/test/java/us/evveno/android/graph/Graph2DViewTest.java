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
        for (String e : expressions) list.add(e);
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
}
