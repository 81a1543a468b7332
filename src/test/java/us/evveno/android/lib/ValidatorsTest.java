package us.evveno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void nameValidatorRefusesBadNamesWithItsMessage() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        new EditTextValidator(name, 5, EditTextValidator.reservedNames);

        name.setText("x");
        assertEquals("This name is reserved", name.getError().toString());
        name.setText("a1");
        assertEquals("Use letters only", name.getError().toString());
        name.setText("abcdef");
        assertEquals("The name is too long", name.getError().toString());
        name.setText("");
        assertEquals("Enter a name", name.getError().toString());
        name.setText("mass");
        assertNull(name.getError());
    }
}
