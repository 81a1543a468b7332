package us.evveno.android.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.engine.FormatSettings;
import app.expr3.MathConfig;
import app.expr3.MathRenderer;
import app.expr3.MathViewModel;
import app.expr3.UndoableExpressionList;
import editor.AutoCompleteController;
import editor.CharFilter;
import us.evveno.android.R;

/** Bracket help while typing a worksheet row, wired as the calculator screen wires it. */
@RunWith(RobolectricTestRunner.class)
public class BracketEditorTest {
	private BracketEditor editor;
	private Editable text;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
		MathView view = new MathView(context, null);
		MathViewModel model = new MathViewModel(app);
		model.setConfig(MathConfig.fromStyleResource(app, R.style.MathStyle));
		model.setDisplayMetrics(app.getResources().getDisplayMetrics());
		model.setLoader(new MathRenderer(new FormatSettings()));
		EditText edit = new EditText(context);
		editor = new BracketEditor(new UndoableExpressionList(), edit, view, model);
		new AutoCompleteController(edit, new InputFilter[]{new CharFilter(), editor}).setEditor(editor);
		view.setMathViewListener(editor);
		editor.reload();
		text = edit.getText();
	}

	private void type(String keys) {
		for (char c : keys.toCharArray())
			editor.configure(String.valueOf(c), 1, false);
	}

	/** The highlighted characters, as "start-end" pairs. */
	private String highlights() {
		StringBuilder sb = new StringBuilder();
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
			sb.append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span)).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void pairsAnOpenerAndHighlightsTheMatch() {
		type("(2+3)");
		editor.hasFlag(-1);
		assertTrue(highlights(), highlights().matches("0-1 4-5|4-5 0-1"));
		// an opener typed inside the pair brings its closer, flagged; the caret stays between them
		type("(");
		assertEquals("(2+3())", text.toString());
		assertEquals(5, Selection.getSelectionEnd(text));
		// typing over the flagged closer keeps one
		type("1)");
		assertEquals("(2+3(1))", text.toString());
	}

	@Test
	public void aWordTypedBeforeAFlaggedCloserKeepsItsFlag() {
		type("(2+3)");
		editor.hasFlag(-1);
		type("(");
		assertEquals("(2+3())", text.toString());
		// two characters at once, as a pasted or completed word, before the flagged closer
		editor.configure("ab", 2, false);
		assertEquals("(2+3(ab))", text.toString());
		// typing over the flagged closer still keeps one
		type(")");
		assertEquals("(2+3(ab))", text.toString());
	}

	@Test
	public void deletesAPairAndMovesItToWrapARange() {
		type("(2)+3");
		// the closer's handle dragged to the end: the pair wraps 2+3
		editor.onRangeChanged(0, 3, 0, 5);
		assertEquals("(2+3)", text.toString());
		// backspace after the opener takes its closer with it
		Selection.setSelection(text, 1);
		editor.syncSelection(1, 1);
		editor.delete();
		assertEquals("2+3", text.toString());
	}
}
