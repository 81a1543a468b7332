/*
 * Stores an integer preference as a decimal string and edits it with a NumberPicker in a dialog.
 * The preference reads its range and optional display labels from XML attributes. The dialog
 * fragment copies range, value and labels on creation, or restores them from saved state, and
 * applies them to the picker when the dialog view is bound. On a positive close the picked value
 * goes through the change listener and, if accepted, setValue persists it.
 */
package us.evveno.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import us.evveno.android.R;

public class NumberPickerPreference extends DialogPreference {
	
	public static class NumberPickerPreferenceDialogFragment extends
				PreferenceDialogFragmentCompat {

		private static final String BUNDLE_MIN_VALUE = "NumberPickerPreferenceDialogFragment.minValue";
		private static final String BUNDLE_MAX_VALUE = "NumberPickerPreferenceDialogFragment.maxValue";
		private static final String BUNDLE_VALUE = "NumberPickerPreferenceDialogFragment.value";
		private static final String BUNDLE_ENTRIES = "NumberPickerPreferenceDialogFragment.entries";

		public static NumberPickerPreferenceDialogFragment newInstance(
				String key) {
			final NumberPickerPreferenceDialogFragment fragment = new NumberPickerPreferenceDialogFragment();
			final Bundle args = new Bundle(1);
			args.putString("key", key);
			fragment.setArguments(args);
			return fragment;
		}

		private NumberPicker picker;

		private int maxValue;
		private int minValue;
		private int value;
		private String[] entries;

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// All four fields are saved, the value as currently shown in the picker, so the dialog
			// can be rebuilt from the bundle alone.
			outState.putInt(BUNDLE_MIN_VALUE, minValue);
			outState.putInt(BUNDLE_MAX_VALUE, maxValue);
			outState.putInt(BUNDLE_VALUE, picker != null ? picker.getValue() : value);
			outState.putStringArray(BUNDLE_ENTRIES, entries);
		}

		public NumberPickerPreference getPreference() {
			return (NumberPickerPreference) super.getPreference();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fresh dialog copies from the preference; a recreated one uses only the bundle, so
			// edits made before recreation survive.
			if (savedInstanceState == null) {
				NumberPickerPreference pref = getPreference();
				minValue = getMinValue(pref);
				maxValue = getMaxValue(pref);
				value = getValue(pref);
				entries = getEntries(pref);
			} else {
				minValue = savedInstanceState.getInt(BUNDLE_MIN_VALUE);
				maxValue = savedInstanceState.getInt(BUNDLE_MAX_VALUE);
				value = savedInstanceState.getInt(BUNDLE_VALUE);
				entries = savedInstanceState.getStringArray(BUNDLE_ENTRIES);
			}
		}

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);
			// The range is set first because NumberPicker rejects displayed values shorter than
			// max - min + 1 and clamps setValue into the current range. With min 1, max 3 and
			// three entries, value 2 shows the second entry.
			picker.setMinValue(minValue);
			picker.setMaxValue(maxValue);
			if (entries != null) {
				picker.setDisplayedValues(entries);
			}
			// Scrolling stops at the ends instead of wrapping from max back to min.
			picker.setWrapSelectorWheel(false);
			picker.setValue(value);
		}

		@Override
		protected View onCreateDialogView(Context context) {
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			
			// Created here because onBindDialogView configures this picker.
			picker = new NumberPicker(context);
			picker.setLayoutParams(params);
			
			// The FrameLayout lets the picker be centered by its layout gravity.
			final FrameLayout dialogView = new FrameLayout(requireContext());
			dialogView.addView(picker);
			
			return dialogView;
		}

		@Override
		public void onDialogClosed(boolean positiveResult) {
			if (positiveResult) {
				// Clearing focus makes the picker take in a value still being typed in its input
				// field before getValue reads it.
				picker.clearFocus();
				int value = picker.getValue();
				NumberPickerPreference pref = getPreference();
				if (pref.callChangeListener(value)) {
					pref.setValue(value);
				}
			}
		}
	}
	
	/**
	 * These package-level accessors are used by the dialog fragment's onCreate to copy the
	 * preference state.
	 */
	static int getMaxValue(NumberPickerPreference pref) {
		return pref.maxValue;
	}
	static int getMinValue(NumberPickerPreference pref) {
		return pref.minValue;
	}
	static int getValue(NumberPickerPreference pref) {
		return pref.value;
	}
	static String[] getEntries(NumberPickerPreference pref) {
		return pref.entries;
	}

	private int minValue ;
	private int maxValue;
	private int value;
	private String[] entries;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		int value = Integer
				.parseInt(getPersistedString((defaultValue == null ? minValue : defaultValue).toString()));
		setValue(value);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.NumberPickerPreference);
		// Both bounds default to 0 when the attributes are absent.
		minValue = a.getInt(R.styleable.NumberPickerPreference_minValue, 0);
		maxValue = a.getInt(R.styleable.NumberPickerPreference_maxValue, 0);
		
		CharSequence[] entries = a
				.getTextArray(R.styleable.NumberPickerPreference_entries);
		// Without the entries attribute the field stays null and the picker shows plain numbers.
		if (entries != null) {
			this.entries = new String[entries.length];
			for (int i=0; i<entries.length; i++) {
				this.entries[i] = entries[i].toString();
			}
		}
		// The array is recycled only after all reads, since a recycled TypedArray must not be used
		// again.
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// This falls back to minValue when the default attribute is not defined.
		return a.getInt(index, minValue);
	}

	public void setValue(int value) {
		this.value = value;
		// The value is stored as a decimal string, which is what onSetInitialValue parses back.
		persistString(Integer.toString(value));
		notifyChanged();
	}

}
