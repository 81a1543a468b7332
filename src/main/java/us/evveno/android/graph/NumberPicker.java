package us.evveno.android.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * A value picker dragged along its long side (vertical when taller than wide, else horizontal).
 * It shows the formatted value and reports, while dragging, the value reached plus the fraction
 * of a step dragged beyond it, so a follower (the 3D camera) can move smoothly between steps.
 */
public class NumberPicker extends TextView {

	public interface Formatter {
		String format(int value);
	}

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldValue, int newValue, float modifier);
	}

	private int minValue;
	private int maxValue;
	private int value;
	private boolean wrapSelectorWheel;
	private Formatter formatter;
	private OnValueChangeListener listener;

	/** Pixels dragged per step. */
	private final float stepSize;
	private float lastTouch;
	private float dragged;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		stepSize = ViewConfiguration.get(context).getScaledTouchSlop() * 2f;
	}

	private boolean isVertical() {
		return getHeight() > getWidth();
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		setValue(value);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		setValue(value);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = clamp(value);
		setText(formatter != null ? formatter.format(this.value) : String.valueOf(this.value));
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		setValue(value);
	}

	public void setWrapSelectorWheel(boolean wrap) {
		wrapSelectorWheel = wrap;
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		this.listener = listener;
	}

	private int clamp(int v) {
		int count = maxValue - minValue + 1;
		if (wrapSelectorWheel && count > 0) {
			return minValue + Math.floorMod(v - minValue, count);
		}
		return Math.max(minValue, Math.min(maxValue, v));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging up or right raises the value.
		float pos = isVertical() ? -event.getY() : event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouch = pos;
			dragged = 0;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			dragged += pos - lastTouch;
			lastTouch = pos;
			int steps = (int) (dragged / stepSize);
			dragged -= steps * stepSize;
			moveBy(steps, dragged / stepSize);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The drag ends on a whole step.
			moveBy(Math.round(dragged / stepSize), 0);
			dragged = 0;
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveBy(int steps, float modifier) {
		int old = value;
		int next = clamp(value + steps);
		// Without wrapping the picker stops at its ends, with no fraction beyond them.
		if (!wrapSelectorWheel && ((next == maxValue && modifier > 0) || (next == minValue && modifier < 0))) {
			modifier = 0;
		}
		setValue(next);
		if (listener != null) {
			listener.onValueChange(this, old, value, modifier);
		}
	}
}
