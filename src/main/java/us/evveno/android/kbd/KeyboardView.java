package us.evveno.android.kbd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.List;

import us.evveno.android.R;

/**
 * Draws the keys of a {@link Keyboard} loaded from an XML layout and reports presses, releases,
 * typed keys, key texts and swipes to its {@link KeyboardActionListener}.
 */
public class KeyboardView extends View {

    /**
     * Receives the keyboard's events. A key whose text is longer than one character is reported
     * through onText, every other key through onKey with its first code.
     */
    public interface KeyboardActionListener {
        void onPress(int primaryCode);

        void onRelease(int primaryCode);

        void onKey(int primaryCode, String keyName);

        /**
         * @param offset the caret position within the text once it is inserted
         */
        void onText(String text, int offset, boolean replace);

        void onSwipeLeft();

        void onSwipeRight();

        void onSwipeDown();

        void onSwipeUp();
    }

    private KeyboardActionListener listener;
    private Keyboard keyboard;
    private boolean resizeKeyboard;
    /** The tallest keyboard shown so far; the view keeps this height unless resizeKeyboard is set. */
    private int maxHeight;
    private Key pressedKey;
    private boolean swiped;
    private final GestureDetector gestureDetector;
    private final Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final int keyInset;
    private final int swipeDistance;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyInset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        swipeDistance = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(ContextCompat.getColor(context, R.color.keyboardKeyText));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                return swipe(dx, dy);
            }
        });
    }

    public void setOnKeyboardActionListener(KeyboardActionListener listener) {
        this.listener = listener;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    /**
     * Loads the keyboard of the given XML resource, laid out for the view's width (the screen's
     * until the view is measured).
     */
    public void setKeyboardMode(int xmlLayoutResId) {
        boolean shifted = isShifted();
        keyboard = new Keyboard(getResources(), xmlLayoutResId, 0, getWidth(), 0);
        keyboard.setModifierState(shifted);
        pressedKey = null;
        requestLayout();
        invalidate();
    }

    public boolean isShifted() {
        return keyboard != null && keyboard.isModifierOn();
    }

    public void updateShift(boolean shifted) {
        if (keyboard != null) {
            keyboard.setModifierState(shifted);
            invalidate();
        }
    }

    /**
     * Lets go of a pressed key without reporting it, and redraws.
     */
    public void release() {
        if (pressedKey != null) {
            pressedKey.release(false);
            pressedKey = null;
        }
        invalidate();
    }

    public void invalidateAll() {
        invalidate();
    }

    /**
     * With resizing on, the view takes the height of each keyboard; otherwise it keeps the height
     * of the tallest keyboard shown, so switching layouts does not move the views above it.
     */
    public void setResizeKeyboard(boolean resizeKeyboard) {
        this.resizeKeyboard = resizeKeyboard;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = keyboard == null ? 0 : keyboard.getTotalHeight();
        maxHeight = Math.max(maxHeight, height);
        if (!resizeKeyboard) {
            height = maxHeight;
        }
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * The keys are laid out for the width the keyboard was loaded with; a view of another width
     * stretches them across its own.
     */
    private float widthScale() {
        int width = keyboard.getTotalWidth();
        return width > 0 && getWidth() > 0 ? (float) getWidth() / width : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.keyboardBackground));
        if (keyboard == null) {
            return;
        }
        boolean shifted = keyboard.isModifierOn();
        float scale = widthScale();
        for (Object o : keyboard.getKeys()) {
            Key key = (Key) o;
            int left = Math.round(key.getScaledLeft() * scale);
            int right = Math.round((key.getScaledLeft() + key.getScaledWidth()) * scale);
            int top = key.top + getPaddingTop();
            bounds.set(left + keyInset, top + keyInset, right - keyInset, top + key.height - keyInset);
            int color = key.pressed ? R.color.keyboardKeyPressed
                    : key.activated ? R.color.keyboardKeyActive : R.color.keyboardKey;
            keyPaint.setColor(ContextCompat.getColor(getContext(), color));
            canvas.drawRect(bounds, keyPaint);
            Drawable icon = key.icon;
            if (icon != null) {
                canvas.save();
                canvas.translate(bounds.centerX() - icon.getIntrinsicWidth() / 2f,
                        bounds.centerY() - icon.getIntrinsicHeight() / 2f);
                icon.draw(canvas);
                canvas.restore();
                continue;
            }
            CharSequence label = key.caption != null ? key.caption : key.label;
            if (label != null) {
                String text = label.toString();
                if (shifted && text.length() == 1) {
                    text = text.toUpperCase();
                }
                float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, bounds.centerX(), y, textPaint);
            }
        }
    }

    /**
     * The key whose area holds the point, else the nearest of the candidates the keyboard gives
     * for it, else null.
     */
    Key findKey(int x, int y) {
        if (keyboard == null) {
            return null;
        }
        List keys = keyboard.getKeys();
        for (Object o : keys) {
            if (((Key) o).isInside(x, y)) {
                return (Key) o;
            }
        }
        Key nearest = null;
        int best = Integer.MAX_VALUE;
        for (int index : keyboard.getKeysAt(x, y)) {
            Key key = (Key) keys.get(index);
            int distance = key.distanceSquared(x, y);
            if (distance < best) {
                best = distance;
                nearest = key;
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = keyboard == null ? 0 : (int) (event.getX() / widthScale());
        int y = (int) event.getY() - getPaddingTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiped = false;
                gestureDetector.onTouchEvent(event);
                pressedKey = findKey(x, y);
                if (pressedKey != null) {
                    pressedKey.press();
                    if (isHapticFeedbackEnabled()) {
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    if (listener != null) {
                        listener.onPress(pressedKey.codes[0]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                gestureDetector.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_UP:
                gestureDetector.onTouchEvent(event);
                Key key = pressedKey;
                pressedKey = null;
                if (key != null) {
                    key.release(key.isInside(x, y));
                    if (listener != null) {
                        listener.onRelease(key.codes[0]);
                    }
                    // a swipe that started on a key types nothing
                    if (!swiped && key.isInside(x, y)) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        sendKey(key);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reports a finished swipe: the longer of the two distances decides the direction, and it has
     * to reach the swipe distance.
     */
    boolean swipe(float dx, float dy) {
        if (listener == null || Math.max(Math.abs(dx), Math.abs(dy)) < swipeDistance) {
            return false;
        }
        swiped = true;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                listener.onSwipeRight();
            } else {
                listener.onSwipeLeft();
            }
        } else if (dy > 0) {
            listener.onSwipeDown();
        } else {
            listener.onSwipeUp();
        }
        return true;
    }

    private void sendKey(Key key) {
        if (listener == null || key.codes == null || key.codes.length == 0) {
            return;
        }
        String keyName = key.label == null ? null : key.label.toString();
        if (key.codes[0] >= 0 && key.text != null && key.text.length() > 1) {
            listener.onText(key.text, key.text.length(), false);
        } else {
            listener.onKey(key.codes[0], keyName);
        }
    }
}
