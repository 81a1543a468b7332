package us.evveno.android.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.evveno.android.R;

/** The colour and number picker preferences, opened from a settings screen as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceDialogsTest {

    /** A settings screen that opens the two custom dialogs, as SettingsFragment does. */
    public static class Screen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(requireArguments().getInt("xml"), rootKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            PreferenceDialogFragmentCompat f = preference instanceof ColorPreference
                    ? ColorPreference.ColorPreferenceDialogFragment.newInstance(preference.getKey())
                    : NumberPickerPreference.NumberPickerPreferenceDialogFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), "dialog");
        }
    }

    private Screen open(int xml) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Screen screen = new Screen();
        Bundle args = new Bundle();
        args.putInt("xml", xml);
        screen.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, screen).commitNow();
        return screen;
    }

    private static AlertDialog tap(Screen screen, String key) {
        screen.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) screen.getParentFragmentManager().findFragmentByTag("dialog");
        return (AlertDialog) f.requireDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void colorPickerStoresTheTypedColor() {
        Screen screen = open(R.xml.settings_theme_graph_colors);
        AlertDialog dialog = tap(screen, "themeGraph2DGraphColor3");
        EditText hex = dialog.findViewById(R.id.color_hex);
        assertEquals("FB8C00", hex.getText().toString());

        // a touch on the right of the ring picks hue 0 and keeps saturation and brightness
        View wheel = dialog.findViewById(R.id.color_wheel);
        float x = wheel.getWidth() - 2, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("FB0000", hex.getText().toString());

        hex.setText("336699");
        ok(dialog);

        SharedPreferences prefs = screen.getPreferenceManager().getSharedPreferences();
        assertEquals("#336699", prefs.getString("themeGraph2DGraphColor3", null));
    }

    @Test
    public void numberPickerStoresThePickedValue() {
        Screen screen = open(R.xml.settings_calc_rounding);
        screen.findPreference("roundingEnabled").performClick();
        AlertDialog dialog = tap(screen, "roundingDecimal");
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(17, picker.getValue());

        picker.setValue(5);
        ok(dialog);

        SharedPreferences prefs = screen.getPreferenceManager().getSharedPreferences();
        assertEquals("5", prefs.getString("roundingDecimal", null));
    }
}
