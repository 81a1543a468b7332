package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.BitSet;
import java.util.Map;

import app.math.render.FormulaContainer;
import app.math.render.LayoutBox;
import app.math.render.MathDictionary;
import app.math.render.MeasureContext;
import app.math.render.RowNode;
import app.math.render.Style;
import config.ExpressionParser;
import us.evveno.android.R;

/** A row typed as text, parsed, written as MathML and laid out as boxes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowLayoutTest {

	private FormulaContainer data;

	private String layout(String text) throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		data = new FormulaContainer(new MathDictionary(res, res.getXml(R.xml.appConfig)), new BitSet());
		MathMLBuilder builder = new CallbackMathMLBuilder(new CallbackMathMLBuilder.Callbacks() {
			@Override
			public void onStart() {
				data.startFormula();
			}

			@Override
			public void onElement(String tag, Map attrs, String content) {
				data.addElement(tag, attrs, content);
			}
		});
		new LabelSpec(false, builder).writeElement(new ExpressionParser().parse(text));
		RowNode row = data.getRootNode();
		row.setContext(new Style());
		row.layout(new MeasureContext(res.getDisplayMetrics()), null);
		assertTrue(row.getBounds().width() > 0);
		return row.getChildren().get(0).toString();
	}

	@Test
	public void fractionRootPowerAndMatrix() throws Exception {
		assertEquals("MFrac [numerator=MRow [children=[MNumber [text=1], MOperator [text=+, form=Infix], "
				+ "MNumber [text=2]]], denominator=MNumber [text=3]]", layout("(1+2)/3"));
		assertEquals("MRow [children=[MSqrt [base=MIdentifier [text=x]], MOperator [text=+, form=Infix], "
				+ "MRoot [index=MNumber [text=3], base=MNumber [text=8]]]]", layout("sqrt(x)+cbrt(8)"));
		assertEquals("MSup [base=MRow [children=[MOperator [text=(, form=Prefix], MRow [children=[MIdentifier [text=x], "
				+ "MOperator [text=+, form=Infix], MNumber [text=1]]], MOperator [text=), form=Postfix]]], "
				+ "superscript=MNumber [text=2]]", layout("(x+1)^2"));
		assertEquals("MRow [children=[MOperator [text=[, form=Prefix], MTable [rows=[MTr [cells=[MTd [element=MNumber [text=1]], "
				+ "MTd [element=MNumber [text=2]]]], MTr [cells=[MTd [element=MNumber [text=3]], MTd [element=MNumber [text=4]]]]]], "
				+ "MOperator [text=], form=Postfix]]]", layout("[[1,2],[3,4]]"));
	}

	@Test
	public void boxesAreBoundToTheirTextAndBracketsFollowPrecedence() throws Exception {
		assertEquals("MRow [children=[MIdentifier [text=a], MOperator [text=−, form=Infix], MRow [children=[MOperator [text=(, "
				+ "form=Prefix], MRow [children=[MIdentifier [text=b], MOperator [text=−, form=Infix], MIdentifier [text=c]]], "
				+ "MOperator [text=), form=Postfix]]]]]", layout("a-(b-c)"));
		layout("x+yz");
		// the names and the operator know their spans of the text
		assertEquals("[MIdentifier [text=x], MOperator [text=+, form=Infix], MIdentifier [text=y], MIdentifier [text=z]]",
				data.getNodes().toString());
		LayoutBox plus = (LayoutBox) data.getNodes().get(1);
		assertEquals(1, plus.getStyleInfo().start);
		assertEquals(2, plus.getStyleInfo().end);
		assertEquals(3, ((LayoutBox) data.getNodes().get(3)).getStyleInfo().start);
	}
}
