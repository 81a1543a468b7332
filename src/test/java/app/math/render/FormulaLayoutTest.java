package app.math.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.text.CallbackMathMLBuilder;
import app.text.MathMLBuilder;
import us.evveno.android.R;

/** MathML written through the app's builder, laid out as boxes by FormulaContainer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormulaLayoutTest {

	private MathDictionary dictionary;
	private FormulaContainer container;
	private MathMLBuilder ml;

	@Before
	public void setUp() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		dictionary = new MathDictionary(res, res.getXml(R.xml.appConfig));
		container = new FormulaContainer(dictionary, new BitSet());
		ml = new CallbackMathMLBuilder(new CallbackMathMLBuilder.Callbacks() {
			@Override
			public void onStart() {
				container.startFormula();
			}

			@Override
			public void onElement(String tag, Map attrs, String content) {
				container.addElement(tag, attrs, content);
			}
		});
		ml.start();
	}

	private void tok(String tag, String text) {
		ml.token(tag, Collections.emptyMap(), text);
	}

	private Bitmap bitmap;

	private RowNode layout() {
		RowNode root = container.getRootNode();
		root.setContext(new Style());
		MeasureContext mc = new MeasureContext(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
		root.layout(mc, null);
		bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-root.getBounds().left, -root.getBounds().top);
		root.draw(canvas);
		return root;
	}

	@Test
	public void fractionRootPowerAndMatrixBecomeTheirBoxes() {
		// (1+2)/3 + root(x,3) + x^2 + [[1,2],[3,4]]
		ml.open("mfrac", null);
		ml.open("mrow", null);
		tok("mn", "1");
		tok("mo", "+");
		tok("mn", "2");
		ml.close();
		tok("mn", "3");
		ml.close();
		tok("mo", "+");
		ml.open("mroot", null);
		tok("mi", "x");
		tok("mn", "3");
		ml.close();
		tok("mo", "+");
		ml.open("msup", null);
		tok("mi", "x");
		tok("mn", "2");
		ml.close();
		tok("mo", "+");
		ml.open("mfenced", Collections.singletonMap("open", "["));
		ml.open("mtable", null);
		for (int r = 0; r < 2; r++) {
			ml.open("mtr", null);
			for (int c = 0; c < 2; c++) {
				ml.open("mtd", null);
				tok("mn", String.valueOf(2 * r + c + 1));
				ml.close();
			}
			ml.close();
		}
		ml.close();
		ml.close();
		RowNode root = layout();

		List children = root.getChildren();
		assertEquals(7, children.size());
		FractionElement frac = (FractionElement) children.get(0);
		assertEquals("MRow [children=[MNumber [text=1], MOperator [text=+, form=Infix], MNumber [text=2]]]",
				frac.getNumerator().toString());
		assertTrue("numerator above the bar", frac.getNumerator().getY() < frac.getDenominator().getY());
		RootNode root3 = (RootNode) children.get(2);
		assertEquals("MRoot [index=MNumber [text=3], base=MIdentifier [text=x]]", root3.toString());
		assertTrue("index left of the radicand", root3.getIndex().getX() < root3.getBase().getX());
		SupNode power = (SupNode) children.get(4);
		assertTrue("exponent raised", power.getSuperscript().getY() < 0);
		assertTrue("exponent smaller", power.getSuperscript().getContext().baseSize < power.getBase().getContext().baseSize);
		SeparatedRow matrix = (SeparatedRow) children.get(6);
		assertEquals("[", matrix.getFirst().getText());
		TableLayout table = (TableLayout) matrix.getChildren().get(1);
		assertEquals("MTable [rows=[MTr [cells=[MTd [element=MNumber [text=1]], MTd [element=MNumber [text=2]]]], "
				+ "MTr [cells=[MTd [element=MNumber [text=3]], MTd [element=MNumber [text=4]]]]]]", table.toString());
		TableRow row1 = (TableRow) table.getRows().get(0), row2 = (TableRow) table.getRows().get(1);
		assertTrue("second row below the first", row2.getY() > row1.getY());
		assertTrue("columns side by side", ((LayoutBox) row1.getCells().get(1)).getX() > ((LayoutBox) row1.getCells().get(0)).getX());
		assertTrue("brackets stretched to the matrix",
				matrix.getFirst().getBounds().height() > ((LayoutBox) children.get(5)).getBounds().height());
	}

	@Test
	public void operatorFormsComeFromTheDictionary() {
		// -a - b!: prefix minus, infix minus, postfix factorial
		tok("mo", "-");
		tok("mi", "a");
		tok("mo", "-");
		tok("mi", "b");
		tok("mo", "!");
		List children = layout().getChildren();

		OperatorBox prefix = (OperatorBox) children.get(0);
		OperatorBox infix = (OperatorBox) children.get(2);
		OperatorBox postfix = (OperatorBox) children.get(4);
		assertEquals("MOperator [text=-, form=Prefix]", prefix.toString());
		assertEquals("MOperator [text=-, form=Infix]", infix.toString());
		assertEquals("MOperator [text=!, form=Postfix]", postfix.toString());
		assertEquals(0f, prefix.getBox().leftSpace.getValue(), 0f);
		assertEquals(4f / 18, infix.getBox().leftSpace.getValue(), 1e-6f);
		assertEquals("a prefix minus sits closer than an infix one",
				true, prefix.getBounds().width() < infix.getBounds().width());
		// an operator the dictionary lacks keeps the default thick spaces
		assertEquals(5f / 18, dictionary.lookup("#", OperatorBox.Form.Infix).leftSpace.getValue(), 1e-6f);
	}

	@Test
	public void scriptShiftAndEmptySeparatorsFollowTheirAttributes() {
		// x_1^2 with its subscript shifted 40px down, then (a b) with no separators
		ml.open("msubsup", Collections.singletonMap("subscriptshift", "40px"));
		tok("mi", "x");
		tok("mn", "1");
		tok("mn", "2");
		ml.close();
		ml.open("mfenced", Collections.singletonMap("separators", ""));
		tok("mi", "a");
		tok("mi", "b");
		ml.close();
		List children = layout().getChildren();
		SubSupNode scripts = (SubSupNode) children.get(0);
		assertEquals(40f, scripts.getSubscript().getY(), 0f);
		assertTrue("superscript raised", scripts.getSuperscript().getY() < 0);
		SeparatedRow fence = (SeparatedRow) children.get(1);
		assertEquals("", ((OperatorBox) fence.getSeparators().getChildren().get(1)).getText());
	}

	@Test
	public void errorRowIsDrawnOnTheErrorBackground() {
		ml.open("merror", null);
		tok("mtext", "Syntax error");
		ml.close();
		ErrorLayout error = (ErrorLayout) layout().getChildren().get(0);
		assertEquals("MError [enclosed=MText [text=Syntax error]]", error.toString());
		assertEquals(Style.DEFAULT_BACKGROUND.getArgb(), bitmap.getPixel(1, 1));
	}
}
