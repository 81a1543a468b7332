package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.Selection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.evveno.android.graph.ExpressionList;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Test
    public void autocompleteOffersFunctionNames() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        AutoCompleteController completion = new AutoCompleteController(editText, new InputFilter[]{new CharFilter()});
        editText.setText("2*si");
        editText.setSelection(4);
        assertTrue(completion.suggest(editText.getText(), 4).contains("sin"));
        assertTrue(completion.suggest(editText.getText(), 4).contains("sinh"));
        completion.complete("sin");
        assertEquals("2*sin(", editText.getText().toString());
        // one letter, or letters inside a longer name, offer nothing
        assertEquals(0, completion.suggest("s", 1).size());
        assertEquals(0, completion.suggest("xsi", 3).size());
    }

    @Test
    public void enterAddsARowAndBackspaceInAnEmptyRowRemovesIt() {
        ExpressionList rows = new ExpressionList();
        BaseEditor editor = new BaseEditor(rows) {
        };
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        new AutoCompleteController(editText, new InputFilter[]{new CharFilter(), editor}).setEditor(editor);
        editor.configure("1+2", 3, false);
        assertTrue(editor.isReady());
        editor.configure("x\n", 1, false);
        assertEquals(2, rows.size());
        assertEquals("1+2", rows.getItem(0).getText());
        assertEquals("x", rows.getItem(1).getText());
        assertEquals(1, rows.getSelectedIndex());

        editor.delete();
        editor.delete();
        assertEquals(1, rows.size());
        assertEquals("1+2", editText.getText().toString());
        assertEquals(3, Selection.getSelectionEnd(editText.getText()));
    }

    @Test
    public void keyboardFilterKeepsAllowedCharactersUpToTheLength() {
        KeyboardFilter filter = new KeyboardFilter("abc", 3);
        filter.configure("abxcab", 6, false);
        assertEquals("abc", filter.text.toString());
    }
}
