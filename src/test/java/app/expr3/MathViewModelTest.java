package app.expr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import app.engine.FormatSettings;
import app.settings.LoaderInfo;
import us.evveno.android.R;

/** Rows computed and laid out in the background, as the worksheet asks for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MathViewModelTest {

	@Test
	public void rowsAreComputedAndLaidOut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MathViewModel model = new MathViewModel(app);
		model.setConfig(MathConfig.fromStyleResource(app, R.style.MathStyle));
		model.setDisplayMetrics(app.getResources().getDisplayMetrics());
		model.setLoader(new MathRenderer(new FormatSettings()));
		List<Expression> rows = Arrays.asList(new Expression("1/2+1/3"), new Expression("2*(3"));
		model.render(rows);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			LoaderInfo info = (LoaderInfo) model.getLoading().getValue();
			if (model.getResults().getValue() != null && info != null && !info.running)
				break;
			Thread.sleep(50);
		}
		assertEquals(rows, model.getResults().getValue());
		assertEquals("MFrac [numerator=MNumber [text=5], denominator=MNumber [text=6]]",
				rows.get(0).getLayout().getChildren().get(0).toString());
		assertTrue(rows.get(0).getLayout().getBounds().width() > 0);
		// a row that does not parse keeps its text, laid out plain, and its error
		assertNotNull(rows.get(1).getError());
		assertEquals("MRow [children=[MIdentifier [text=2*(3]]]", rows.get(1).getLayout().toString());
	}
}
