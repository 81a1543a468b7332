package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.settings.SettingsHelper;
import us.evveno.android.GraphActivity;
import us.evveno.android.R;
import us.evveno.android.StartActivity;

/** The graph screen as GraphActivity hosts it: a row typed into its field is plotted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Graph2DViewTest.ZoomButtons.class)
public class GraphScreenTest {

    @Test
    public void typedRowIsPlotted() throws Exception {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .setData(Uri.parse("https://example.invalid/app/graph"));
        Robolectric.buildActivity(StartActivity.class, start).setup();
        Intent graph = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GraphActivity activity = Robolectric.buildActivity(GraphActivity.class, graph).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // typed as the app keyboard types: into the field's text
        EditText field = activity.findViewById(R.id.exprText);
        field.getText().append("sin(x)");
        assertEquals("sin(x)", activity.getExpression().getItem(0).getText());
        Graph2DView view = activity.findViewById(R.id.graphView);
        assertTrue(Graph2DViewTest.waitForCurve(view, 0xFFE53935, 200) >= 200);
    }
}
