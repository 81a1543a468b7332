package us.evveno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void parameterListValidatorRefusesDuplicatesAndNonNamesWithItsMessage() {
        EditText params = new EditText(RuntimeEnvironment.getApplication());
        CommaListValidator validator = new CommaListValidator(params);

        params.setText("x,y,x");
        assertEquals("x appears twice", params.getError().toString());
        params.setText("x,2");
        assertEquals("2 is not a variable name", params.getError().toString());
        assertFalse(validator.isValid());
        params.setText("a,,b");
        assertNull(params.getError());
        assertEquals("a,b", params.getText().toString());
        assertFalse(CommaListValidator.validateList("t,t"));
        assertTrue(CommaListValidator.validateList("t,u"));
    }
}
