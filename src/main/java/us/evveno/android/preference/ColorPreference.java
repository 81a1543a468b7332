/*
 * Stores a color preference as a "#RRGGBB" string and edits it in a dialog with a hue wheel,
 * brightness and saturation bars and a hex text field. The dialog fragment copies the color on
 * creation or restores it from saved state, and keeps it both as an int and as an HSV array. Each
 * control's listener updates the other controls from those shared fields. On a positive close the
 * color goes back through setColor, which persists it and refreshes the row's preview tint.
 */
package us.evveno.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import us.evveno.android.R;

import us.evveno.android.view.ColorBrightnessView;
import us.evveno.android.view.ColorSaturationView;
import us.evveno.android.view.ColorWheelView;

public class ColorPreference extends DialogPreference {

	public static class ColorPreferenceDialogFragment extends
			PreferenceDialogFragmentCompat
			implements SeekBar.OnSeekBarChangeListener, ColorWheelView.OnColorChangeListener,
			TextWatcher {

		private static final String BUNDLE_COLOR = "ColorPreferenceDialogFragment.color";

		public static ColorPreferenceDialogFragment newInstance(String key) {
			final ColorPreferenceDialogFragment fragment = new ColorPreferenceDialogFragment();
			final Bundle args = new Bundle(1);
			args.putString("key", key);
			fragment.setArguments(args);
			return fragment;
		}

		private ColorWheelView colorWheel;
		private TextView hexField;
		private ColorBrightnessView brightnessBar;
		private ColorSaturationView saturationBar;

		private int color;
		private float[] hsv;
		// Set while one control updates the others, to avoid feedback loops.
		private boolean updating;

		@Override
		public void afterTextChanged(Editable arg0) {
			if (updating) {
				return;
			}
			updating = true;
			try {
				// The field is read as hex and forced opaque, so "3366CC" gives 0xFF3366CC; empty
				// or non-hex text, or a value past Integer.MAX_VALUE such as "FFFFFFFF", throws
				// and leaves the color as it was.
				int c = Integer.parseInt(arg0.toString(), 16) | 0xFF000000;
				if (color != c) {
					color = c;
					Color.colorToHSV(c, hsv);
					colorWheel.setHSV(hsv);
					colorWheel.invalidate();
					brightnessBar.setHSV(hsv);
					saturationBar.setHSV(hsv);
				}
			} catch (NumberFormatException e) {
			}
			// This is cleared after the catch as well, so a rejected entry does not block later
			// updates.
			updating = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saving the working color keeps unconfirmed edits across recreation; onCreate reads
			// it back.
			outState.putInt(BUNDLE_COLOR, color);
		}

		public ColorPreference getPreference() {
			return (ColorPreference) super.getPreference();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null) {
				ColorPreference pref = getPreference();
				color = getColor(pref);
			} else {
				color = savedInstanceState.getInt(BUNDLE_COLOR);
			}
			// hsv must exist before onBindDialogView binds the views, because s2 passes it to them.
			hsv = new float[3];
			Color.colorToHSV(color, hsv);
		}

		@Override
		public void onColorChanged(float[] color) {
			if (updating) {
				return;
			}
			// Only a hue difference is acted on, and the new int color is built from the wheel's
			// own array, not from hsv.
			if (hsv[0] != color[0]) {
				hsv[0] = color[0];
				this.color = Color.HSVToColor(color);
				updating = true;
				brightnessBar.setHSV(color);
				saturationBar.setHSV(color);
				// setText fires afterTextChanged, which returns early because updating is set.
				hexField.setText(formatColor(this.color));
				updating = false;
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Changes not made by the user, such as those from setHSV, are ignored. Progress is
			// divided by 100, so 50 becomes 0.5.
			if (!fromUser || updating) {
				return;
			}
			updating = true;
			float value = progress / 100f;
			// Each bar passes the new HSV only to the other bar.
			if (seekBar == brightnessBar) {
				if (hsv[2] != value) {
					hsv[2] = value;
					saturationBar.setHSV(hsv);
					color = Color.HSVToColor(hsv);
				}
			} else if (seekBar == saturationBar) {
				if (hsv[1] != value) {
					hsv[1] = value;
					brightnessBar.setHSV(hsv);
					color = Color.HSVToColor(hsv);
				}
			}
			// The wheel and hex field are refreshed even when the value did not change.
			colorWheel.setHSV(hsv);
			colorWheel.invalidate();
			hexField.setText(formatColor(color));
			updating = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);

			colorWheel = (ColorWheelView) view.findViewById(R.id.color_wheel);
			colorWheel.setHSV(hsv);
			colorWheel.setOnColorChangeListener(this);
			brightnessBar = (ColorBrightnessView) view
					.findViewById(R.id.color_brightness);
			brightnessBar.setHSV(hsv);
			brightnessBar.setOnSeekBarChangeListener(this);
			saturationBar = (ColorSaturationView) view
					.findViewById(R.id.color_saturation);
			saturationBar.setHSV(hsv);
			saturationBar.setOnSeekBarChangeListener(this);
			hexField = (TextView) view.findViewById(R.id.color_hex);
			// The text is set before the listener is added, so the initial text does not run
			// afterTextChanged.
			hexField.setText(formatColor(color));
			hexField.addTextChangedListener(this);
		}

		@Override
		public void onDialogClosed(boolean positiveResult) {
			if (positiveResult) {
				ColorPreference pref = getPreference();
				// setColor runs only when pref.callChangeListener accepts the color.
				if (pref.callChangeListener(color)) {
					pref.setColor(color);
				}
			}
		}
	}

	static int getColor(ColorPreference pref) {
		return pref.color;
	}

	static String formatColor(int color) {
		return toHexString(color);
	}

	// Six hex digits of the RGB part, alpha dropped.
	private static String toHexString(int value) {
		// For example, 0xFF3366CC formats as "3366CC".
		return String.format("%06X", value & 0xFFFFFF);
	}

	private int color;
	private String defaultColorString;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		initDialogLayout();
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initDialogLayout();
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// This returns the persisted string, or the default when none is stored; with neither,
		// color stays 0. Color.parseColor throws IllegalArgumentException for a string it cannot
		// read.
		String value = getPersistedString((String) defaultValue);
		if (value != null) {
			setColor(Color.parseColor(value));
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is kept so setColor can tell when a color equals it.
		return defaultColorString = a.getString(index);
	}

	protected void initDialogLayout() {
		setWidgetLayoutResource(R.layout.color_preference);
		setDialogLayoutResource(R.layout.color_dialog);
	}

	public void setColor(int color) {
		this.color = color;
		// The string is uppercase and has no alpha, so the default matches only when written the
		// same way, for example "#FF0000" for 0xFFFF0000.
		String string = '#' + toHexString(color);
		if (string.equals(defaultColorString)) {
			// A color equal to the default passes null instead of its string.
			persistString(null);
		} else {
			persistString(string);
		}
		// notifyChanged rebinds the row, where onBindViewHolder tints the preview.
		notifyChanged();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View view = holder.findViewById(R.id.color_preview);
		tintPreview(view);
	}

	private void tintPreview(View view) {
		// Only an ImageView preview is tinted; any other view is left as is.
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(color);
		}
	}
}
