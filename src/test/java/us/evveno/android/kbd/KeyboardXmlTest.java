package us.evveno.android.kbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import us.evveno.android.R;

@RunWith(RobolectricTestRunner.class)
public class KeyboardXmlTest {

    private static Key find(List keys, String label) {
        for (Object o : keys) {
            if (label.equals(String.valueOf(((Key) o).label))) {
                return (Key) o;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void keysTakeTheirCodeLabelTextAndWidthFromTheXml() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Keyboard latin = new Keyboard(res, R.xml.kbd_latin, 0, 1000, 0);
        List keys = latin.getKeys();
        // without codes, the label's first character is the code and the label the text
        Key q = find(keys, "q");
        assertEquals('q', q.codes[0]);
        assertEquals("q", q.text);
        assertEquals(100, q.width);
        // explicit codes, and a width of 30%p of the panel
        Key space = find(keys, "␣");
        assertEquals(32, space.codes[0]);
        assertEquals(300, space.width);
        assertEquals(200, space.left);
        assertEquals(-1, find(keys, "⇧").codes[0]);
        assertEquals(-5, find(keys, "hide").codes[0]);
        // rows stack by key height; the keyboard is as wide as its layout
        assertEquals(find(keys, "a").top, q.top + q.height);
        assertEquals(1000, latin.getTotalWidth());
        assertEquals(4 * q.height, latin.getTotalHeight());

        Keyboard panels = new Keyboard(res, R.xml.kbd_panels, 0, 1000, 0);
        Key sin = find(panels.getKeys(), "sin");
        assertEquals('s', sin.codes[0]);
        assertEquals("sin(", sin.text);
        assertEquals(143, sin.width);
        assertEquals(-7, find(panels.getKeys(), "◀").codes[0]);
        assertEquals(10, find(panels.getKeys(), "⏎").codes[0]);
        assertNull(find(panels.getKeys(), "◀").text);
        // the panel is a pixel wider than the layout and so right-aligned: its right edge still finds keys
        assertTrue(panels.getKeysAt(999, sin.top + sin.height / 2).length > 0);
    }
}
