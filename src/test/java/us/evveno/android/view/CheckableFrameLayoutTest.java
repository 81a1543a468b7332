package us.evveno.android.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckableFrameLayoutTest {

    @Test
    public void listSelectionChecksTheNestedWidget() {
        Context context = RuntimeEnvironment.getApplication();
        CheckableFrameLayout frame = new CheckableFrameLayout(context, null);
        LinearLayout row = new LinearLayout(context);
        CheckBox box = new CheckBox(context);
        row.addView(box);
        frame.addView(row);

        frame.setChecked(true);
        assertFalse("not bound yet", box.isChecked());

        frame.bindCheckable();
        frame.setChecked(true);
        assertTrue(box.isChecked());
        frame.toggle();
        assertFalse(frame.isChecked());
    }
}
