package us.evveno.android.kbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.startup.KeyboardStateController;
import bottomsheet.BottomSheetController;
import editor.AutoCompleteController;
import editor.BaseEditor;
import editor.CharFilter;
import us.evveno.android.R;
import us.evveno.android.graph.ExpressionList;
import us.evveno.android.view.KeyboardSwitchView;

/**
 * The keyboard sheet as BaseActivity.setupKeyboard builds it, typing into an editor that the
 * keyboard reaches through KeyboardStateController.attachToEditText.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {
    private KeyboardView keyboardView;
    private KeyboardStateController controller;
    private BottomSheetController sheetController;
    private View sheet;
    private EditText editText;
    private ExpressionList rows;
    private final int[] heights = new int[]{-1, -1};

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        editText = new EditText(activity);
        content.addView(editText);
        activity.getLayoutInflater().inflate(R.layout.kbd_sheet, content, true);
        activity.setContentView(content);

        keyboardView = activity.findViewById(R.id.keyboard_main);
        controller = new KeyboardStateController(keyboardView,
                new int[]{R.xml.kbd_panels, R.xml.kbd_latin, R.xml.kbd_greek});
        controller.selectCycleIndex(0);
        rows = new ExpressionList();
        BaseEditor editor = new BaseEditor(rows) {
        };
        new AutoCompleteController(editText, new InputFilter[]{new CharFilter(), editor}).setEditor(editor);
        controller.attachToEditText(activity, editText, editor);
        sheet = activity.findViewById(R.id.bottomSheet);
        sheetController = new BottomSheetController(sheet, activity.findViewById(R.id.keyboardSwitchView));
        sheetController.setKeyboardController(controller);
        sheetController.setListener((position, rightPosition) -> {
            heights[0] = position;
            heights[1] = rightPosition;
        });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        editText.requestFocus();
    }

    private Key key(String label) {
        for (Object o : keyboardView.getKeyboard().getKeys()) {
            Key key = (Key) o;
            if (key.label != null && label.equals(key.label.toString())) {
                return key;
            }
        }
        throw new AssertionError("no key " + label);
    }

    private void touch(int action, long downTime, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        keyboardView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void press(String... labels) {
        for (String label : labels) {
            Key key = key(label);
            float x = key.getScaledLeft() + key.getScaledWidth() / 2f;
            float y = key.top + key.height / 2f;
            long now = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, now, now, x, y);
            touch(MotionEvent.ACTION_UP, now, now + 10, x, y);
        }
    }

    @Test
    public void keysTypeIntoTheEditor() {
        press("1", "+", "2");
        assertEquals("1+2", editText.getText().toString());
        assertEquals("1+2", rows.current().getText());
        // a key with a longer text types all of it
        press("sin");
        assertEquals("1+2sin(", editText.getText().toString());
    }

    @Test
    public void shiftSwitchesCase() {
        press("ABC", "a", "⇧", "b");
        assertTrue(keyboardView.isShifted());
        press("⇧", "c");
        assertFalse(keyboardView.isShifted());
        assertEquals("aBc", editText.getText().toString());
    }

    @Test
    public void nextLayoutKeyCyclesToGreekAndTheTabsFollow() {
        press("ABC");
        assertEquals("latin", keyboardView.getKeyboard().keyboardName);
        press("αβγ", "π");
        assertEquals("greek", keyboardView.getKeyboard().keyboardName);
        assertEquals(2, ((KeyboardSwitchView) sheet.findViewById(R.id.keyboardSwitchView)).getSelected());
        assertEquals("π", editText.getText().toString());
        press("123");
        assertEquals("panels", keyboardView.getKeyboard().keyboardName);
        // a tab chooses its layout
        ((KeyboardSwitchView) sheet.findViewById(R.id.keyboardSwitchView)).getChildAt(1).performClick();
        assertEquals("latin", keyboardView.getKeyboard().keyboardName);
    }

    @Test
    public void cursorKeysMoveTheCaret() {
        press("1", "2", "◀", "+");
        assertEquals("1+2", editText.getText().toString());
        press("◀", "◀", "◀", "(", "▶", "▶", "▶", ")");
        assertEquals("(1+2)", editText.getText().toString());
    }

    @Test
    public void closeKeyHidesTheSheetAndTabsShowItAgain() {
        sheetController.onHide();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertTrue(sheetController.getBackCallback().isEnabled());
        assertTrue(heights[0] > 0);

        press("hide");
        assertEquals(View.GONE, sheet.getVisibility());
        assertFalse(sheetController.getBackCallback().isEnabled());
        assertEquals(0, heights[0]);
        assertEquals("", editText.getText().toString());
    }

    @Test
    public void swipesCycleLayouts() {
        Key key = key("5");
        float y = key.top + key.height / 2f;
        long now = SystemClock.uptimeMillis();
        // left to right: the next layout; nothing is typed
        touch(MotionEvent.ACTION_DOWN, now, now, 10, y);
        touch(MotionEvent.ACTION_MOVE, now, now + 20, 150, y);
        touch(MotionEvent.ACTION_UP, now, now + 40, 300, y);
        assertEquals("latin", keyboardView.getKeyboard().keyboardName);
        // right to left: back, and from the first layout round to the last
        now += 100;
        touch(MotionEvent.ACTION_DOWN, now, now, 300, y);
        touch(MotionEvent.ACTION_MOVE, now, now + 20, 150, y);
        touch(MotionEvent.ACTION_UP, now, now + 40, 10, y);
        assertEquals("panels", keyboardView.getKeyboard().keyboardName);
        controller.onSwipeLeft();
        assertEquals("greek", keyboardView.getKeyboard().keyboardName);
        assertEquals("", editText.getText().toString());
    }

    @Test
    public void otherCodesAreTypedAsTheirCharacter() {
        // codes the controller does not know, negative ones included, are typed
        controller.onKey('7', "7");
        controller.onKey(-9, null);
        assertEquals("7\uFFF7", editText.getText().toString());
    }
}
