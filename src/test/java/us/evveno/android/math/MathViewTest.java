package us.evveno.android.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.engine.FormatSettings;
import app.expr3.Expression;
import app.expr3.MathConfig;
import app.expr3.MathLayout;
import app.expr3.MathRenderer;
import app.expr3.MathViewModel;
import app.expr3.TextBlock;
import app.settings.LoaderInfo;
import us.evveno.android.ErrorDialogFragment;
import us.evveno.android.R;

/** The worksheet view: rows computed by MathViewModel, laid out, drawn, scrolled and tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MathViewTest {

	private static List<Expression> compute(Application app, String... texts) throws Exception {
		MathViewModel model = new MathViewModel(app);
		model.setConfig(MathConfig.fromStyleResource(app, R.style.MathStyle));
		model.setDisplayMetrics(app.getResources().getDisplayMetrics());
		model.setLoader(new MathRenderer(new FormatSettings()));
		List<Expression> rows = new ArrayList<>();
		for (String t : texts)
			rows.add(new Expression(t));
		model.render(rows);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			LoaderInfo info = (LoaderInfo) model.getLoading().getValue();
			if (model.getResults().getValue() != null && info != null && !info.running)
				break;
			Thread.sleep(50);
		}
		return rows;
	}

	/** The worksheet in an activity, width x height px, showing the rows. */
	private static MathView show(AppCompatActivity activity, List<Expression> rows, int width, int height) {
		MathView view = new MathView(activity, null);
		activity.setContentView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		view.setMathList(rows, rows.size() - 1);
		return view;
	}

	public static MathLayout document(MathView view) throws Exception {
		Field f = MathView.class.getDeclaredField("mathDocument");
		f.setAccessible(true);
		return (MathLayout) f.get(view);
	}

	private static void touch(View view, int action, float x, float y, long down) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The bands of pixel rows holding text-coloured pixels, top to bottom. */
	private static int textBands(Bitmap bitmap, int color) {
		int bands = 0;
		boolean inBand = false;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			boolean dark = false;
			for (int x = 0; x < bitmap.getWidth() && !dark; x++)
				dark = bitmap.getPixel(x, y) == color;
			if (dark && !inBand)
				bands++;
			inBand = dark;
		}
		return bands;
	}

	@Test
	public void showsTwoRowsWithTheirResultsAndScrolls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Expression> rows = compute(app, "1/2+1/3", "2^10");
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MathView view = show(activity, rows, 1080, 400);

		MathLayout document = document(view);
		assertEquals(2, document.getItems().size());
		TextBlock first = document.getItem(0), second = document.getItem(1);
		assertEquals("MFrac [numerator=MNumber [text=5], denominator=MNumber [text=6]]",
				first.caret.getLayout().getChildren().get(0).toString());
		assertEquals("MNumber [text=1024]", second.caret.getLayout().getChildren().get(0).toString());
		assertTrue(second.getAbsoluteY() >= first.getAbsoluteY() + first.getBounds().height());

		// drawn: 5, the fraction bar and 6 of the first row, then 1024 of the second
		Bitmap bitmap = Bitmap.createBitmap(1080, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int text = view.getMathStyle().textColor | Color.BLACK;
		assertEquals(4, textBands(bitmap, text));

		// a drag upwards scrolls the rows up
		float before = view.getOffsetY();
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, 900, 380, down);
		for (int y = 360; y >= 100; y -= 20)
			touch(view, MotionEvent.ACTION_MOVE, 900, y, down);
		touch(view, MotionEvent.ACTION_UP, 900, 100, down);
		assertTrue(view.getOffsetY() + " < " + before, view.getOffsetY() < before);
	}

	@Test
	public void aRowDraggedRightStaysPartlyOnScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Expression> rows = compute(app, "1+1");
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MathView view = show(activity, rows, 1080, 400);
		TextBlock row = document(view).getItem(0);
		float y = row.getAbsoluteY() + row.getBounds().centerY() + view.getOffsetY() + 36;
		// the row dragged to the right, the finger going on past the view's right side
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, 60, y, down);
		for (int x = 100; x <= 1500; x += 40)
			touch(view, MotionEvent.ACTION_MOVE, x, y, down);
		touch(view, MotionEvent.ACTION_UP, 1500, y, down);
		assertTrue("row moved right: " + row.getX(), row.getX() > 100);
		Bitmap bitmap = Bitmap.createBitmap(1080, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		assertTrue("part of the row still drawn at " + row.getX(),
				textBands(bitmap, view.getMathStyle().textColor | Color.BLACK) > 0);
	}

	@Test
	public void aRowWithAnErrorShowsItsTextAndTheErrorIcon() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Expression> rows = compute(app, "1+1", "2*(3");
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MathView view = show(activity, rows, 1080, 1200);

		MathLayout document = document(view);
		TextBlock row = document.getItem(1);
		assertNotNull(row.getBreakListener());
		assertEquals("MRow [children=[MIdentifier [text=2*(3]]]", row.caret.getLayout().toString());

		// a tap on the icon right of the row opens the error dialog
		float docX = row.getAbsoluteX() + row.getBounds().width() + document.getPadding().right + 4;
		float docY = row.getAbsoluteY() + document.getPadding().top + 4;
		float x = docX + 36, y = docY + view.getOffsetY() + 36;
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, x, y, down);
		touch(view, MotionEvent.ACTION_UP, x, y, down);
		shadowOf(Looper.getMainLooper()).idle();
		boolean shown = false;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			shown |= f instanceof ErrorDialogFragment;
		assertTrue(shown);
	}
}
