package app.expr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import app.math.render.FormulaContainer;
import app.math.render.MathDictionary;
import app.math.render.MeasureContext;
import app.math.render.Style;
import app.text.LabelSpec;
import config.ExpressionParser;
import formula.units.MColor;
import us.evveno.android.R;

/** Two rows of the worksheet laid out as MathView lays them out, one under the other. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorksheetLayoutTest {

	@Test
	public void twoRowsStackWithTheirFormulas() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Resources res = context.getResources();
		MathDictionary dictionary = new MathDictionary(res, res.getXml(R.xml.appConfig));
		MathConfig config = MathConfig.fromStyleResource(context, R.style.MathStyle);
		Style style = new Style();
		style.baseSize = config.baseSize;
		style.mathColor = new MColor(config.textColor);

		MeasureContext measure = new MeasureContext(res.getDisplayMetrics());
		measure.setMargin(config.margin);
		measure.setOuterMargin(config.outerMargin);
		List<Expression> rows = Arrays.asList(new Expression("1/2"), new Expression("x^2"));
		for (Expression row : rows) {
			// as MathViewModel prepares an item
			FormulaContainer data = new FormulaContainer(dictionary, row.getFlags());
			new LabelSpec(false, MathViewModel.wrapCallbacks(data)).writeElement(new ExpressionParser().parse(row.getText()));
			row.setLayout(data.getRootNode());
			row.getLayout().setContext(style);
			row.getLayout().layout(measure, null);
		}

		MathLayout document = new MathLayout(1000);
		document.setBackgroundDrawable(config.backgroundDrawable);
		document.setPlaceholder(config.placeholder);
		document.setContext(style);
		for (Expression row : rows) {
			TextBlock item = new TextBlock();
			item.setContext(style);
			item.caret = row;
			document.items.add(item);
		}
		document.layout(measure, null);
		document.setSelectedIndex(1);

		TextBlock first = document.getItem(0), second = document.getItem(1);
		assertEquals("MFrac [numerator=MNumber [text=1], denominator=MNumber [text=2]]",
				first.caret.getLayout().getChildren().get(0).toString());
		assertEquals("MSup [base=MIdentifier [text=x], superscript=MNumber [text=2]]",
				second.caret.getLayout().getChildren().get(0).toString());
		assertTrue("second row below the first", second.getAbsoluteY() >= first.getAbsoluteY() + first.getHeight());
		assertTrue(document.getBounds().height() >= first.getHeight() + second.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		document.draw(new Canvas(bitmap));
	}
}
