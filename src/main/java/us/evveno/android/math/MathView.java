/*
 * Draws a list of math items on a grid background and turns touch input into document scrolling,
 * pinch zoom, sideways item drags, item reordering and selection-handle drags. setMathList wraps
 * each Expression in a TextBlock inside a MathLayout, and onSizeChanged measures and lays it out
 * for the current width. Every later step converts between screen pixels and document units using
 * the shared zoom, padding and offsetY. onTouchEvent first passes each event to a GestureDetector,
 * whose GestureHandler handles taps and handle presses, then runs its own move and release logic.
 * computeScroll advances the two OverScrollers, and results reach the host through
 * MathViewListener.
 */
package us.evveno.android.math;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.OverScroller;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.EdgeEffectCompat;

import app.settings.AppFlags;
import app.settings.DebugLog;
import app.settings.ErrorInfo;
import app.settings.LicenseState;
import app.settings.PreferencesWrapper;
import app.settings.ScreenUtils;
import app.settings.ThemeHelper;

import app.expr3.Expression;
import app.expr3.ExpressionSavedState;
import app.expr3.MathConfig;
import app.expr3.MathLayout;
import app.expr3.TextBlock;

import app.math.render.LayoutBox;
import app.math.render.MeasureContext;
import app.math.render.OperatorBox;
import app.math.render.RowNode;
import app.math.render.SeparatedRow;
import app.math.render.Style;

import app.render.Renderer;

import formula.units.MColor;

import us.evveno.android.R;

import java.util.List;
import java.util.Objects;

public class MathView extends View {

    /**
     * Callbacks from this view to its host; each is called only when a listener has been set with
     * setMathViewListener.
     */
    public interface MathViewListener {
        /**
         * Fired from a tap in the strip to the right of an item when that item draws its selection
         * and has no ErrorInfo.
         */
        void onItemTap(int index);
        /**
         * Fired from reorderItem after two neighbouring items swap places; to is the dragged
         * item's new index.
         */
        void onItemMoved(int from, int to);
        /**
         * Fired on release after a reorder, once the dragged item has been snapped into its slot.
         */
        void onItemDropped(int index);
        void onMathChanged();
        void onSelectionChanged(int index, boolean focus);
        /**
         * Reports the node name and the end then start indices that selectNode passes, or the
         * caret's left and right indices after a tap moves focus.
         */
        void onNodeSelected(String name, int start, int end);
        /**
         * Fired when a start or end handle drag ends; the first pair is the focus element's old
         * range and the second pair is the new one.
         */
        void onRangeChanged(int oldStart, int oldEnd, int startIndex, int endIndex);
    }


    /**
     * State and drawing for three handles over the focused item in visual editing: the left handle
     * sits at the caret, the right handle at the start-handle point and the bottom handle at the
     * end-handle point.
     */
    private class Handles {
        boolean leftActive;
        boolean rightActive;
        boolean bottomActive;
        Drawable icon;
        HandleDrawable leftHandle;
        HandleDrawable rightHandle;
        HandleDrawable bottomHandle;
        /**
         * Operator box being dragged by the right (first operator) or bottom (last operator)
         * handle; set Inactive while dragged and back to Active in endHandleDrag. drawHandles
         * casts it to OperatorBox.
         */
        LayoutBox node;
        int handleIndex;
        /**
         * Document position where a dragged right or bottom handle is drawn, and the caret index
         * it currently points at; the update methods move these and endHandleDrag reports
         * handleIndex.
         */
        float handleX, handleY;
        Paint labelPaint;

        /**
         * Each handle drawable must be a TransitionDrawable because of the cast. The second
         * argument is the share of the width that lies left of the anchor: 0.5 centres the caret
         * handle, 0.8 puts the right handle mostly to the left and 0.2 puts the bottom handle
         * mostly to the right. Only the left handle starts out visible.
         */
        Handles(Drawable icon, Drawable leftHandle, Drawable rightHandle, Drawable bottomHandle) {
            this.icon = DrawableCompat.wrap(icon);

            this.leftHandle = new HandleDrawable((TransitionDrawable) leftHandle, 0.5f);
            this.leftHandle.visible = true;
            this.rightHandle = new HandleDrawable((TransitionDrawable) rightHandle, 0.8f);
            this.bottomHandle = new HandleDrawable((TransitionDrawable) bottomHandle, 0.2f);

            labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
        }

        /**
         * Each handle is translated to its anchor in screen pixels. The handle itself is scaled
         * only when zoom is above 1, so it grows with zoom but never shrinks below its intrinsic
         * size. The extra icon or label is scaled by zoom in both cases, because the second scale
         * applies only when zoom is below 1.
         */
        public void drawHandles(Canvas canvas, TextBlock caret) {
            if (caret.isCaretVisible() && leftHandle.isVisible()) {
                float left = toScreenX(caret.getCaretX() + caret.getAbsoluteX());
                float top = toScreenY(caret.getCaretY() + caret.getAbsoluteY());

                canvas.save();
                canvas.translate(left, top);
                if (zoom > 1f) {
                    canvas.scale(zoom, zoom);
                }
                leftHandle.drawable.draw(canvas);
                if (leftHandle.isTransitioning()) {
                    if (zoom < 1f) {
                        canvas.scale(zoom, zoom);
                    }
                    // The icon is centred over the caret and spans from the selection offset above
                    // it down to half its width above it. Example: an intrinsic width of 48 and an
                    // offset of 60.3 give bounds (-24, -60, 24, -24).
                    int width = icon.getIntrinsicWidth() / 2;
                    int dy = (int) (caret.getSelectionOffsetY() + 0.5f);
                    icon.setBounds(-width, -dy, width, -width);
                    icon.draw(canvas);
                }
                canvas.restore();
            }
            if (caret.isStartHandleVisible() && rightHandle.isVisible()) {
                float left = toScreenX(caret.getStartHandleX() + caret.getAbsoluteX());
                float top = toScreenY(caret.getStartHandleY() + caret.getAbsoluteY());

                // While the right handle is being dragged it follows handleX/handleY rather than
                // the caret's start-handle point.
                if (rightActive && node != null) {
                    left = toScreenX(handleX);
                    top = toScreenY(handleY);
                }

                canvas.save();
                canvas.translate(left, top);
                if (zoom > 1f) {
                    canvas.scale(zoom, zoom);
                }
                rightHandle.drawable.draw(canvas);
                if (rightActive && node != null) {
                    if (zoom < 1f) {
                        canvas.scale(zoom, zoom);
                    }
                    int width = icon.getIntrinsicWidth() / 2;
                    // The operator's text is drawn at 1.2 times the base size and narrowed to
                    // 0.88. It is right-aligned so that it ends two half-icon widths right of the
                    // anchor. Because descent is positive, dy lifts the baseline by descent/1.6.
                    float baseSize = node.getContext().baseSize;
                    labelPaint.setTextSize(baseSize * 1.2f);
                    labelPaint.setTextScaleX(0.88f);
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    float dy = -labelPaint.descent() / 1.6f;
                    canvas.drawText(((OperatorBox) node).getText(), width * 2, dy, labelPaint);
                }
                canvas.restore();
            }
            if (caret.isEndHandleVisible() && bottomHandle.isVisible()) {
                float left = toScreenX(caret.getEndHandleX() + caret.getAbsoluteX());
                float top = toScreenY(caret.getEndHandleY() + caret.getAbsoluteY());

                if (bottomActive && node != null) {
                    left = toScreenX(handleX);
                    top = toScreenY(handleY);
                }

                canvas.save();
                canvas.translate(left, top);
                if (zoom > 1f) {
                    canvas.scale(zoom, zoom);
                }
                bottomHandle.drawable.draw(canvas);
                if (bottomActive && node != null) {
                    if (zoom < 1f) {
                        canvas.scale(zoom, zoom);
                    }
                    int width = icon.getIntrinsicWidth() / 2;
                    float baseSize = node.getContext().baseSize;
                    labelPaint.setTextSize(baseSize * 1.2f);
                    labelPaint.setTextScaleX(0.88f);
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                    float dy = -labelPaint.descent() / 1.6f;
                    // Mirror of the right handle's label: left-aligned so that it starts two
                    // half-icon widths left of the anchor.
                    canvas.drawText(((OperatorBox) node).getText(), -width * 2, dy, labelPaint);
                }
                canvas.restore();
            }

        }

        /**
         * Negative height of the caret handle's touch bounds. Callers add it to the touch y so
         * that the point being edited sits above the finger. Example: an intrinsic height of 40
         * gives touch bounds 60 tall and an inset of -60.
         */
        float getHandleInset() {
            return -leftHandle.bounds.height();
        }

        boolean isRightActive() {
            return rightActive;
        }

        boolean isLeftActive() {
            return leftActive;
        }

        boolean hasActiveHandle() {
            return leftActive || rightActive || bottomActive;
        }

        boolean isBottomActive() {
            return bottomActive;
        }

        /**
         * Called through moveLeftHandle while the right handle is dragged. It maps x to a caret
         * index in node and accepts the index only if its low 12 bits do not pass op2's right
         * index. The drawn position moves only when the index lies strictly before that limit, or
         * on it but left of op2 on screen. The method returns true for any accepted index, even
         * when the position stays where it was.
         */
        boolean updateLeftHandle(MathView view, TextBlock caret, LayoutBox node, OperatorBox op1, float x, float y, OperatorBox op2) {
            if (!node.hasStyle() || node == op2) {
                return false;
            }
            int index = node.getCaretIndex(x - node.getAbsoluteX());
            // Only the low 12 bits are compared with op2's right index; the full value, with any
            // higher bits, goes to getXAt and is stored in handleIndex.
            int idx = index & 0xfff;
            int end = op2.getRightIndex();
            if (index != -1 && idx <= end) {
                float newX = node.getXAt(index);
                // A result of Float.MIN_VALUE from getXAt leaves the handle where it was, but the
                // index still counts as accepted.
                if (newX != Float.MIN_VALUE && (idx < end || node.getAbsoluteX() + newX < op2.getAbsoluteX())) {
                    handleX = newX + node.getAbsoluteX();
                    handleY = node.getAbsoluteY() + caret.getFocusPadding().bottom / 2f;
                    handleIndex = index;
                }
                view.invalidate();
                return true;
            }
            return false;
        }

        /**
         * Mirror of updateLeftHandle for the bottom handle. moveRightHandle passes the row's first
         * operator as op2, so the index must be at or past that operator's right index. It must be
         * strictly past it, or on it but right of the operator on screen, before the drawn
         * position moves.
         */
        boolean updateRightHandle(MathView view, TextBlock caret, LayoutBox node, OperatorBox op1, float x, float y, OperatorBox op2) {
            if (!node.hasStyle() || node == op2) {
                return false;
            }
            int index = node.getCaretIndex(x - node.getAbsoluteX());
            int idx = index & 0xfff;
            int end = op2.getRightIndex();
            if (index != -1 && idx >= end) {
                float newX = node.getXAt(index);
                if (newX != Float.MIN_VALUE && (idx > end || node.getAbsoluteX() + newX > op2.getAbsoluteX())) {
                    handleX = newX + node.getAbsoluteX();
                    handleY = node.getAbsoluteY() + caret.getFocusPadding().bottom / 2f;
                    handleIndex = index;
                }
                view.invalidate();
                return true;
            }
            return false;
        }

        /**
         * Takes document coordinates from onDown and tests the left, bottom and right handles in
         * that order, each against its own anchor. The first handle hit becomes active and the
         * other two fade out. The caret handle can be hit only while it is in its shown
         * (transitioning) state. For the bottom and right handles the focus element is cast to
         * SeparatedRow, and its last or first operator becomes node, starting at that operator's
         * left or right edge.
         */
        public boolean onHandleDown(float x, float y, TextBlock caret) {
            if (leftHandle.isTransitioning() && caret.isCaretVisible()) {
                // The assignment stores the result of the hit test, so a miss also clears
                // leftActive.
                if (leftActive = leftHandle.bounds.contains(
                        (int) (x - caret.getCaretX() - caret.getAbsoluteX()),
                        (int) (y - caret.getCaretY() - caret.getAbsoluteY()))) {
                    leftHandle.show();
                    rightHandle.fadeOut();
                    bottomHandle.fadeOut();
                    invalidate();
                    return true;
                }
            }
            if (bottomHandle.isVisible() && caret.isEndHandleVisible()) {
                if (bottomActive = bottomHandle.bounds.contains(
                        (int) (x - caret.getEndHandleX() - caret.getAbsoluteX()),
                        (int) (y - caret.getEndHandleY() - caret.getAbsoluteY()))) {
                    SeparatedRow row = (SeparatedRow) caret.getFocusElement();
                    if (row != null) {
                        node = row.getLast();
                        node.setState(LayoutBox.VisualState.Inactive);
                        handleIndex = node.getRightIndex();

                        handleX = node.getAbsoluteX();
                        handleY = node.getAbsoluteY() + caret.getFocusPadding().bottom / 2f;
                    }
                    bottomHandle.show();
                    leftHandle.fadeOut();
                    rightHandle.fadeOut();
                    invalidate();
                    return true;
                }
            }
            if (rightHandle.isVisible() && caret.isStartHandleVisible()) {
                if (rightActive = rightHandle.bounds.contains(
                        (int) (x - caret.getStartHandleX() - caret.getAbsoluteX()),
                        (int) (y - caret.getStartHandleY() - caret.getAbsoluteY()))) {
                    SeparatedRow row = (SeparatedRow) caret.getFocusElement();
                    if (row != null) {
                        node = row.getFirst();
                        node.setState(LayoutBox.VisualState.Inactive);
                        handleIndex = node.getLeftIndex();

                        handleX = node.getAbsoluteX() + node.getBounds().right;
                        handleY = node.getAbsoluteY() + caret.getFocusPadding().bottom / 2f;
                    }
                    rightHandle.show();
                    leftHandle.fadeOut();
                    bottomHandle.fadeOut();
                    invalidate();
                    return true;
                }
            }
            return false;
        }

        /**
         * Called on ACTION_UP or ACTION_CANCEL while a handle is active. A caret-handle drag only
         * schedules the hide. The right handle reports handleIndex as the new start and keeps the
         * old end; the bottom handle keeps the start and reports handleIndex as the new end. Both
         * then make the caret handle visible again and return node to Active.
         */
        public void endHandleDrag() {
            if (leftActive) {
                leftHandle.scheduleHide();
                leftActive = false;
            } else if (rightActive) {
                rightHandle.scheduleFade();
                leftHandle.reset();
                rightActive = false;
                if (node != null) {
                    if (listener != null) {
                        LayoutBox focus = mathDocument.getFocusedItem().getFocusElement();
                        if (focus != null) {
                            listener.onRangeChanged(
                                    focus.getLeftIndex(), focus.getRightIndex(),
                                    handleIndex, focus.getRightIndex());
                        }
                    }
                    node.setState(LayoutBox.VisualState.Active);
                    node = null;
                    invalidate();
                }
            } else if (bottomActive) {
                bottomHandle.scheduleFade();
                leftHandle.reset();
                bottomActive = false;
                if (node != null) {
                    if (listener != null) {
                        LayoutBox focus = mathDocument.getFocusedItem().getFocusElement();
                        if (focus != null) {
                            listener.onRangeChanged(
                                    focus.getLeftIndex(), focus.getRightIndex(),
                                    focus.getLeftIndex(), handleIndex);
                        }
                    }
                    node.setState(LayoutBox.VisualState.Active);
                    node = null;
                    invalidate();
                }
            }
        }

        /**
         * Run after a tap selects a node. It shows the caret handle and queues its hide, and makes
         * the right and bottom handles visible again with a fade queued for each, all two seconds
         * out.
         */
        void resetHandles() {
            leftHandle.show();
            leftHandle.scheduleHide();
            rightHandle.reset();
            rightHandle.scheduleFade();
            bottomHandle.reset();
            bottomHandle.scheduleFade();
        }
    }

    /**
     * Wraps one TransitionDrawable with two flags. visible controls whether drawHandles draws it,
     * and transitioning means the forward transition was started and not yet reversed. It acts as
     * the drawable's callback so that transition frames invalidate this view and are posted on its
     * handler.
     */
    private class HandleDrawable implements Drawable.Callback {

        TransitionDrawable transition;
        Drawable drawable;
        Rect bounds;
        boolean transitioning = false;
        boolean visible = false;

        /**
         * Created once, so that removeCallbacks receives the same Runnable instance that
         * postDelayed queued.
         */
        private final Runnable hideRunnable = this::reverseTransition;
        private final Runnable fadeRunnable = this::fadeOut;

        public boolean isVisible() {
            return visible;
        }

        public boolean isTransitioning() {
            return transitioning;
        }

        /**
         * The intrinsic width is split around an anchor at x = 0, and the drawn bounds hang below
         * the anchor. The touch bounds are widened by a factor of 1/0.75 and made 1.5 times as
         * tall. Example: a 40x40 drawable with pos 0.8 gives lx 32, drawn bounds (-32, 0, 8, 40)
         * and touch bounds (-43, 0, 11, 60).
         */
        HandleDrawable(TransitionDrawable drawable, float pos) {
            this.transition = drawable;

            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            int lx = Math.round(width * pos);
            int rx = width - lx;
            int x1 = -lx;
            int x2 = rx;

            bounds = new Rect(Math.round(x1 / 0.75f), 0,
                    Math.round(x2 / 0.75f), Math.round(height * 1.5f));

            this.drawable = DrawableCompat.wrap(drawable);
            this.drawable.setBounds(x1, 0, x2, height);

            this.drawable.setCallback(this);
        }

        /**
         * Starts the forward transition (400 ms) only if it is not already shown. In both cases it
         * cancels any pending hide or fade, so a handle that has just been shown stays up.
         */
        public void show() {
            if (!transitioning) {
                transition.startTransition(400);
                transitioning = true;
                visible = true;
            }
            removeCallbacks(hideRunnable);
            removeCallbacks(fadeRunnable);
        }

        /**
         * Plays the transition backwards over 800 ms and leaves visible set. The handle is still
         * drawn, but isTransitioning turns false, which stops the caret icon and makes the caret
         * handle untouchable in onHandleDown.
         */
        void reverseTransition() {
            if (transitioning) {
                transition.reverseTransition(800);
                transitioning = false;
            }
            removeCallbacks(hideRunnable);
            removeCallbacks(fadeRunnable);
        }

        /**
         * Posting again first removes the earlier post, so each call restarts the two-second
         * countdown.
         */
        void scheduleHide() {
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, 2000);
        }

        /**
         * Does nothing unless visible. It marks the handle hidden, cancels its timers and animates
         * alpha from 255 to 0 over 400 ms. When the animation ends, alpha goes back to 255 and the
         * transition is reset, so the next show starts from the first layer.
         */
        public void fadeOut() {
            if (visible) {
                visible = false;
                transitioning = false;
                removeCallbacks(hideRunnable);
                removeCallbacks(fadeRunnable);

                ObjectAnimator fade = ObjectAnimator.ofPropertyValuesHolder(drawable,
                        PropertyValuesHolder.ofInt("alpha", 255, 0));
                fade.setDuration(400);
                fade.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        drawable.setAlpha(255);
                        transition.resetTransition();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                fade.start();
            }
        }

        void scheduleFade() {
            removeCallbacks(fadeRunnable);
            postDelayed(fadeRunnable, 2000);
        }

        /**
         * Returns a hidden handle, or one in its shown state, to visible with the transition at
         * its first layer, and cancels pending hide and fade timers.
         */
        public void reset() {
            if (!visible || transitioning) {
                transitioning = false;
                visible = true;
                transition.resetTransition();
                invalidate();
            }
            removeCallbacks(hideRunnable);
            removeCallbacks(fadeRunnable);
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidate();
        }

        /**
         * The drawable itself is the token, so unscheduleDrawable removes only the callbacks
         * queued for that drawable. Without an attached handler, nothing is scheduled.
         */
        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.postAtTime(what, who, when);
            }
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(what, who);
            }
        }
    }

    /**
     * Sees every touch event before onTouchEvent's own switch. Only onDoubleTap returns true;
     * onDown and onSingleTapUp return false, so down and up events still reach the switch.
     */
    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * Set by onDown when the touch lands on an item other than the focused one. onSingleTapUp
         * then moves focus there and skips the hover popup for that tap.
         */
        boolean handledTap = false;

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * Returns the zoom to 1 through setZoomInternal, which lays the document out again and
         * keeps an anchor item at its screen position.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (zoom != 1f) {
                setZoomInternal(1f);
                invalidate();
            }
            return true;
        }

        /**
         * Uses document coordinates. In visual editing, a press on one of the focused item's
         * handles claims the gesture and returns before the item hit test, so selectedIndex keeps
         * its previous value.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            handledTap = false;

            MathLayout math = mathDocument;
            if (math != null) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                float docX = toDocX(x);
                float docY = toDocY(y);

                if (visualEditing) {
                    TextBlock caret = math.getItem(focusedIndex);
                    if (caret != null) {
                        if (handles.onHandleDown(docX, docY, caret)) {
                            return false;
                        }
                    }
                }

                // Item under the finger, or -1. When an item is hit, the parent is asked not to
                // intercept, so a sideways or vertical drag stays with this view.
                selectedIndex = math.indexAt(docX, docY);
                if (selectedIndex != -1) {
                    if (selectedIndex != focusedIndex) {
                        handledTap = true;
                        invalidate();
                    }
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            return false;
        }

        /**
         * Works in three steps. A tap that landed on a new item moves focus there and reports the
         * selection. A tap in the strip to the right of the item opens its error dialog or reports
         * onItemTap. The element under the tap then either opens the label popup or is selected
         * with directed set to true.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            MathLayout math = mathDocument;
            TextBlock caret = math == null ? null : math.getItem(selectedIndex);

            if (caret != null) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                float docX = toDocX(x);
                float docY = toDocY(y);

                if (handledTap) {
                    focusedIndex = selectedIndex;
                    math.setSelectedIndex(focusedIndex);
                    invalidate();
                    if (listener != null) {
                        listener.onSelectionChanged(selectedIndex, true);
                        LayoutBox root = caret.getSelectedElement();
                        if (root != null) {
                            int end = caret.getRightIndex();
                            if (end != -1) {
                                int start = caret.getLeftIndex();
                                listener.onNodeSelected(root.getName(), start, end);
                            }
                        }
                    }
                }

                // The strip starts past the item's right edge plus the document's right padding,
                // and is as tall as rightHandleIcon below the top padding. Example: an item at x
                // 0, 300 wide, with right padding 16 accepts taps where docX is above 316.
                float errorLeft = caret.getAbsoluteX() + caret.getBounds().width() + math.getPadding().right;
                float errorTop = caret.getAbsoluteY() + math.getPadding().top;
                if (docX > errorLeft && docY > errorTop &&
                        docY < errorTop + rightHandleIcon.getIntrinsicHeight()) {
                    ErrorInfo errorInfo = caret.getBreakListener();
                    if (errorInfo != null) {
                        Context context = getContext();
                        if (context instanceof AppCompatActivity) {
                            // The error dialog is shown only when the view's context is an
                            // AppCompatActivity, which supplies the fragment manager.
                            us.evveno.android.ErrorDialogFragment.newInstance(errorInfo, getRootView())
                                    .show(((AppCompatActivity) context).getSupportFragmentManager(), null);
                        }
                    } else if (caret.drawSelection && listener != null) {
                        listener.onItemTap(selectedIndex);
                    }
                }

                LayoutBox element = caret.findElementAt(docX, docY, null);
                if (element != null) {
                    if (element.hasExtra()) {
                        // Elements with extras get hover highlighting and, when they have a label
                        // and a listener is set, the copy popup at the touch point.
                        // getLocationInWindow turns view coordinates into window coordinates.
                        if (!handledTap) {
                            if (element != caret.getHoverElement()) {
                                caret.setHoverElement(element);
                                invalidate();
                            }
                            if (listener != null && element.getLabel() != null) {
                                int[] pos = new int[2];
                                getLocationInWindow(pos);
                                popup.showAtLocation(MathView.this, Gravity.NO_GRAVITY, x + pos[0], y + pos[1]);
                            }
                        }
                    } else if (selectNode(caret, element, docX, docY, true)) {
                        // A successful selection restarts the handles' show-then-fade cycle.
                        handles.resetHandles();
                    }
                }
            }

            return false;
        }
    }

    /**
     * Margin in pixels around the document.
     */
    private final int padding;

    /**
     * Footer height at the bottom of the view
     */
    private int bottomHeight;

    /**
     * Footer padding at the bottom
     */
    private int bottomPadding;

    /**
     * Factor used to map document units to view units
     */
    private float zoom = 1.0f;

    /**
     * Distance a touch may move before it counts as a drag
     */
    private final int touchSlop;

    /**
     * Set to true while visual editing is active.
     */
    private boolean visualEditing;

    /**
     * Set to true while the document is read-only.
     */
    private boolean readOnly;

    /**
     * Vertical offset (in document units) applied to the document contents.
     */
    private float offsetY;

    /**
     * Width and height of the view without the margins, in pixels.
     */
    private int contentWidth, contentHeight;

    /**
     * Height left above the footer, in pixels.
     */
    private int viewportHeight;

    /**
     * Last touch position used to derive scroll deltas.
     */
    private int lastX, lastY;

    /**
     * The margin, fonts and colors used to render the document.
     */
    private MathConfig mathStyle;

    /**
     * selectedIndex is the item under the current touch (-1 for none) and is cleared after an item
     * drag. focusedIndex is the item whose handles are drawn. flingIndex is the item that
     * itemScroller moves in computeScroll.
     */
    private int selectedIndex = -1;
    private int focusedIndex;
    private int flingIndex = -1;

    /**
     * Touch modes set during ACTION_MOVE and cleared on release; reordering is entered only from
     * draggingItem.
     */
    private boolean scrolling;
    private boolean reordering;
    private boolean draggingItem;

    /**
     * Finger distance at the start of the pinch divided by the zoom at that moment, so distance /
     * pinchBaseDistance equals the old zoom when the pinch begins. Example: zoom 1.5 and a
     * distance of 300 give 200, and spreading the fingers to 360 then gives zoom 1.8.
     */
    private float pinchBaseDistance;
    private boolean pinching;

    /**
     * True once the top edge glow is showing for the current gesture.
     */
    private boolean topOverscrolled;

    /**
     * True once the bottom edge glow is showing for the current gesture.
     */
    private boolean bottomOverscrolled;

    /**
     * Tinted in applyStyle and handed to each MathLayout as its error and trailing drawables;
     * rightHandleIcon's height also sets the height of the tap strip in onSingleTapUp.
     */
    private final Drawable leftHandleIcon;
    private final Drawable rightHandleIcon;

    private final Handles handles;

    /**
     * Document to be rendered.
     */
    private MathLayout mathDocument;

    private final DisplayMetrics metrics;

    private final GestureDetector gestureDetector;

    /**
     * Obtained on the first event of a gesture and recycled on ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker velocityTracker;

    /**
     * scroller drives vertical document scrolling, with its y equal to offsetY * zoom in pixels;
     * itemScroller drives the sideways fling of a single item.
     */
    private final OverScroller scroller;
    private final OverScroller itemScroller;

    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private final int overflingDistance;

    /**
     * Used as the top glow (leftEdgeEffect) and the bottom glow (rightEdgeEffect, drawn rotated at
     * the bottom of the viewport).
     */
    private final EdgeEffect leftEdgeEffect;
    private final EdgeEffect rightEdgeEffect;

    private final Paint gridPaint;

    /* Receives selection, reordering and range events */
    private MathViewListener listener;
    /**
     * Shows an element's label with a copy action; dismissing it clears the focused item's hover
     * element.
     */
    private final PopupWindow popup;

    public MathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The display metrics are copied into a new object before ScreenUtils adjusts them, so the
     * Resources' own metrics are left untouched. handles must exist before applyStyle runs,
     * because applyStyle tints the handles' drawables and label paint.
     */
    public MathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = getResources();

        metrics = new DisplayMetrics();
        metrics.setTo(resources.getDisplayMetrics());
        ScreenUtils.scaleForScreenLayout(metrics, resources.getConfiguration());

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1.0f);

        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, metrics);

        // requireNonNull makes construction fail at once if an icon resource cannot be loaded.
        leftHandleIcon = DrawableCompat.wrap(Objects.requireNonNull(ResourcesCompat.getDrawable(resources, R.drawable.math_handle_left_icon, null)));
        rightHandleIcon = DrawableCompat.wrap(Objects.requireNonNull(ResourcesCompat.getDrawable(resources, R.drawable.math_handle_right_icon, null)));

        handles = new Handles(
                ResourcesCompat.getDrawable(resources, R.drawable.math_handle_icon, null),
                ResourcesCompat.getDrawable(resources, R.drawable.math_handle_left, null),
                ResourcesCompat.getDrawable(resources, R.drawable.math_handle_right, null),
                ResourcesCompat.getDrawable(resources, R.drawable.math_handle_bottom, null));

        MathConfig style = ThemeHelper.loadAttributes(context, attrs);
        applyStyle(style);

        gestureDetector = new GestureDetector(context, new GestureHandler());

        scroller = new OverScroller(context);
        itemScroller = new OverScroller(context);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();

        overflingDistance = configuration.getScaledOverflingDistance();

        leftEdgeEffect = new EdgeEffect(context);
        rightEdgeEffect = new EdgeEffect(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.math_popup, null);
        popup = new PopupWindow(layout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new BitmapDrawable(resources, (Bitmap) null));
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(null);
        // Clears the hover highlight on the focused item when the popup closes, whether through
        // the copy action or an outside touch.
        popup.setOnDismissListener(() -> {
            MathLayout math = mathDocument;
            if (math != null) {
                TextBlock item = math.getFocusedItem();
                if (item != null) {
                    item.setHoverElement(null);
                    invalidate();
                }
            }
        });
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Toolbar toolbar = layout.findViewById(R.id.math_toolbar);
        toolbar.getMenu().add(0, android.R.id.copy, 0, android.R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Copy puts the hovered element's label on the clipboard as plain text, when there is one,
        // and closes the popup either way.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == android.R.id.copy) {
                MathLayout math = mathDocument;
                TextBlock caret = math == null ? null : math.getFocusedItem();
                LayoutBox node = caret == null ? null : caret.getHoverElement();
                String copyText = node == null ? null : node.getLabel();
                if (copyText != null) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, copyText);
                    clipboard.setPrimaryClip(clip);
                }
                popup.dismiss();
                return true;
            }
            return false;
        });
    }

    /**
     * Flings one item sideways in pixel units. A leftward fling from a position at or just past
     * the left edge (within touchSlop) can run until only 2*padding of the item remains visible;
     * otherwise it stops at 0. It cannot move right. A rightward fling is mirrored, running up to
     * contentWidth - 2*padding. Example: width 600, padding 36, x 0 and a leftward fling give
     * limits -528 to 0.
     */
    private void flingSelected(MathLayout math, int velocityX, int selectedIndex) {
        TextBlock caret = math.getItem(selectedIndex);
        if (caret != null) {
            int x = (int) (caret.getX() * zoom);
            int w = (int) (caret.getWidth() * zoom);

            int minX, maxX;
            if (velocityX < 0) {
                minX = x <= touchSlop ? -w + padding * 2 : 0;
                maxX = x;
            } else {
                maxX = x >= -touchSlop ? contentWidth - padding * 2 : 0;
                minX = x;
            }

            flingIndex = selectedIndex;
            itemScroller.fling(x, 0, velocityX, 0, minX, maxX, 0, 0, 0, 0);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Largest allowed scroll position (offsetY * zoom), never below 0. Example: a viewport of
     * 1000, a first offset of 200 and zoom 1 give 800.
     */
    private float topScrollLimit(MathLayout math) {
        return Math.max(viewportHeight - math.getFirstOffset() * zoom, 0);
    }

    /**
     * Smallest allowed scroll position: the lower of the viewport minus the scaled content height
     * and the negated scaled content bottom. Example: content 3000 tall with its bottom at 2800
     * and a viewport of 1000 give -2800.
     */
    private float bottomScrollLimit(MathLayout math) {
        return Math.min(viewportHeight - math.getContentHeight() * zoom, -math.getContentBottom() * zoom);
    }

    //
    // Conversions between document and view locations
    //

    private float toDocX(int x) {
        // Screen to document: remove padding, then divide by zoom. Y also removes offsetY, which
        // is in document units. Example: padding 36, zoom 2, offsetY -100 map screen y 436 to
        // document y 300, and toScreenY(300) returns 436.
        return (x - padding) / zoom;
    }

    private float toDocY(int y) {
        return (y - padding) / zoom - offsetY;
    }

    private float toScreenX(float x) {
        return x * zoom + padding;
    }

    private float toScreenY(float y) {
        return (y + offsetY) * zoom + padding;
    }

    /**
     * EXACTLY uses the given size. Otherwise the suggested minimum plus vertical padding is used,
     * capped by the size under AT_MOST and used as it is under UNSPECIFIED.
     */
    private int measureHeight(int measureSpec) {
        int n = MeasureSpec.getMode(measureSpec);
        int i = MeasureSpec.getSize(measureSpec);

        if (n == MeasureSpec.EXACTLY) {
            return i;
        } else {
            int j = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
            if (n == MeasureSpec.AT_MOST) {
                return Math.min(j, i);
            } else {
                return j;
            }
        }
    }

    private int measureWidth(int measureSpec) {
        int n = MeasureSpec.getMode(measureSpec);
        int i = MeasureSpec.getSize(measureSpec);

        if (n == MeasureSpec.EXACTLY) {
            return i;
        } else {
            int j = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
            if (n == MeasureSpec.AT_MOST) {
                return Math.min(j, i);
            } else {
                return j;
            }
        }
    }

    /**
     * Used while the caret handle is dragged. The touch point is lifted by the handle inset before
     * the lookup, and the element found is selected as a single caret position because directed is
     * false.
     */
    private void selectAt(int x, int y, TextBlock caret) {
        y += handles.getHandleInset();
        float docX = toDocX(x);
        float docY = toDocY(y);
        LayoutBox node = caret.findElementAt(docX, docY, null);
        if (node == null) {
            return;
        }
        selectNode(caret, node, docX, docY, false);
    }

    /**
     * Picks the drag routine for the active handle: the caret handle selects, the bottom handle
     * moves the range end and the right handle moves the range start. Returning true makes
     * ACTION_MOVE skip scrolling and item dragging for this event.
     */
    private boolean startHandleDrag(int x, int y, MathLayout math) {
        TextBlock caret = math.getFocusedItem();
        if (caret != null) {
            if (handles.isLeftActive()) {
                selectAt(x, y, caret);
                lastX = x;
                lastY = y;
                return true;
            } else if (handles.isBottomActive()) {
                moveRightHandle(x, y, caret);
                lastX = x;
                lastY = y;
                return true;
            } else if (handles.isRightActive()) {
                moveLeftHandle(x, y, caret);
                lastX = x;
                lastY = y;
                return true;
            }
        }
        return false;
    }

    /**
     * Only nodes with a style can be selected. A directed tap on a stretchy node selects the range
     * between its leading and trailing indices. Otherwise a single caret index is used, and flag
     * bits in it can move the selection into a fixed neighbour. end is passed before start to
     * selectElement, the selection setters and the listener. The method returns false when the
     * node has no style or no index is found.
     */
    private boolean selectNode(TextBlock caret, LayoutBox node, float x, float y, boolean directed) {
        if (node.hasStyle()) {
            float dx = x - node.getAbsoluteX();

            int start, end;
            if (directed && node.isStretchy()) {
                // Directed taps on stretchy nodes select a range
                end = node.getTrailingIndex(dx);
                start = node.getLeadingIndex(dx);
            } else {
                // Past an edge, step into a fixed neighbour
                start = end = node.getCaretIndex(dx);
                if (!node.isFixed() && start != -1) {
                    // Bit 0x1000000 of the index moves the selection to the previous sibling, and
                    // bit 0x2000000 to the next one, but only when that sibling exists and is
                    // fixed; the index is then recomputed inside the sibling.
                    if ((start & 0x1000000) != 0) {
                        LayoutBox sibling = caret.previousSibling(node);
                        if (sibling != null && sibling.isFixed()) {
                            node = sibling;
                            end = start = node.getCaretIndex(x - node.getAbsoluteX());
                        }
                    } else if ((start & 0x2000000) != 0) {
                        LayoutBox sibling = caret.nextSibling(node);
                        if (sibling != null && sibling.isFixed()) {
                            node = sibling;
                            end = start = node.getCaretIndex(x - node.getAbsoluteX());
                        }
                    }
                }
            }

            if (start != -1) {
                // When the same node is already selected with the same left index, only the focus
                // moves; otherwise the element is selected again first.
                if (caret.getSelectedElement() == node && caret.getLeftIndex() == end) {
                    caret.updateFocus(start & 0xfff);
                    if (visualEditing) {
                        LayoutBox pivot = caret.getPivotElement();
                        if (pivot != null) {
                            // In visual editing with a pivot element, bit 0x20000000 is set on
                            // both indices before they become the selection bounds. The pivot read
                            // beforehand, which may be null, is then set back.
                            end |= 0x20000000;
                            start |= 0x20000000;
                            caret.setSelectionStart(end);
                            caret.setSelectionEnd(start);
                        }
                        caret.setPivotElement(pivot);
                    }
                } else {
                    caret.selectElement(node, end, start);
                    caret.updateFocus(start & 0xfff);
                    if (visualEditing) {
                        LayoutBox pivot = caret.getPivotElement();
                        if (pivot != null) {
                            end |= 0x20000000;
                            start |= 0x20000000;
                            caret.setSelectionStart(end);
                            caret.setSelectionEnd(start);
                        }
                        caret.setPivotElement(pivot);
                    }
                }
                // Any hover highlight left from a popup is cleared, so the new selection shows on
                // its own.
                if (caret.getHoverElement() != null) {
                    caret.setHoverElement(null);
                }
                invalidate();
                if (listener != null) {
                    listener.onNodeSelected(node.getName(), end, start);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Used while the right handle is dragged. It hit-tests below the lifted touch point, passing
     * the row's first operator to findElementAt, and lets updateLeftHandle limit the new start by
     * the row's last operator. Nothing happens unless the focus element is a SeparatedRow.
     */
    private void moveLeftHandle(int x, int y, TextBlock caret) {
        y += handles.getHandleInset();

        float docX = toDocX(x);
        float docY = toDocY(y);
        LayoutBox node = caret.getFocusElement();
        if (node instanceof SeparatedRow) {
            SeparatedRow row = (SeparatedRow) node;
            OperatorBox op1 = row.getFirst();
            OperatorBox op2 = row.getLast();
            node = caret.findElementAt(docX, docY, op1);
            if (node != null) {
                handles.updateLeftHandle(this, caret, node, op1, docX, docY, op2);
            }
        }
    }

    /**
     * Used while the bottom handle is dragged, mirroring moveLeftHandle with the operators
     * swapped.
     */
    private void moveRightHandle(int x, int y, TextBlock caret) {
        y += handles.getHandleInset();

        float docX = toDocX(x);
        float docY = toDocY(y);
        LayoutBox node = caret.getFocusElement();
        if (node instanceof SeparatedRow) {
            SeparatedRow row = (SeparatedRow) node;
            OperatorBox op1 = row.getFirst();
            OperatorBox op2 = row.getLast();
            node = caret.findElementAt(docX, docY, op2);
            if (node != null) {
                handles.updateRightHandle(this, caret, node, op2, docX, docY, op1);
            }
        }
    }

    /**
     * dx is lastX - x, so it is positive when the finger moves left, and the item follows the
     * finger. The clamp keeps at least 2*padding of the item on screen. Example: contentWidth
     * 1000, zoom 1, padding 36 and x 900 limit dx to -28, leaving the item's left edge at 928.
     * Only lastX is updated here.
     */
    private void scrollItem(int x, int dx, TextBlock caret) {
        float newX = caret.getX();
        if (dx < 0) {
            int max = -(int) (contentWidth - zoom * newX) + padding * 2;
            if (dx < max) {
                dx = max;
            }
        } else {
            int max = (int) ((caret.getWidth() + newX) * zoom) - padding * 2;
            if (dx > max) {
                dx = max;
            }
        }
        newX -= dx / zoom;
        caret.setX(newX);
        lastX = x;
    }

    /**
     * deltaY is lastY - y, so it is positive when the finger moves up. The first clamp keeps the
     * item's centre between 0 and the content height. Then at most one neighbour swap is done per
     * event: the dragged item takes the neighbour's index, and the neighbour is moved into the
     * slot the dragged item came from.
     */
    private void reorderItem(int y, int deltaY, TextBlock caret) {
        float newY = caret.getY();
        float ch = caret.getHeight() / 2f;
        if (deltaY < 0) {
            int offset = (int) ((newY + ch - mathDocument.getContentHeight()) * zoom);
            if (deltaY < offset) {
                deltaY = Math.min(offset, 0);
            }
        } else if (deltaY > 0) {
            int offset = (int) ((newY + ch) * zoom);
            if (deltaY > offset) {
                deltaY = Math.max(offset, 0);
            }
        }
        newY -= deltaY / zoom;
        List<TextBlock> items = mathDocument.getItems();

        // Moving down, the next item swaps in once the dragged item's centre passes the next
        // item's centre or its bottom passes the next item's bottom. Example: items 100 tall at 0,
        // 100 and 200, dragging index 0 to y 101 puts its centre at 151, past 150, so item 1 moves
        // to y 0.
        if (deltaY < 0) {
            if (selectedIndex < items.size() - 1) {
                TextBlock item = items.get(selectedIndex + 1);
                float iy = item.getY();
                if (ch + newY > iy + item.getHeight() / 2f ||
                        newY + caret.getHeight() > iy + item.getHeight()) {
                    if (selectedIndex > 0) {
                        TextBlock previous = items.get(selectedIndex - 1);
                        item.setY(previous.getY() + previous.getHeight());
                    } else {
                        item.setY(0);
                    }

                    items.set(selectedIndex++, item);
                    items.set(selectedIndex, caret);
                    focusedIndex = selectedIndex;
                    mathDocument.setSelectedIndex(focusedIndex);

                    if (listener != null) {
                        listener.onItemMoved(selectedIndex - 1, selectedIndex);
                        listener.onSelectionChanged(focusedIndex, true);
                    }
                }
            }
        } else if (deltaY > 0) {
            // Moving up, the previous item swaps in once the dragged item's centre rises above the
            // previous item's centre or its top rises above the previous item's top. The previous
            // item is then placed one dragged-item height below the end of the item two places
            // back, or at that height when the dragged item reaches index 0.
            if (selectedIndex > 0) {
                TextBlock item = items.get(selectedIndex - 1);
                float iy = item.getY();
                if (ch + newY < iy + item.getHeight() / 2f || newY < iy) {
                    if (selectedIndex == 1) {
                        item.setY(caret.getHeight());
                    } else {
                        TextBlock previous = items.get(selectedIndex - 2);
                        item.setY(previous.getY() + previous.getHeight() + caret.getHeight());
                    }

                    items.set(--selectedIndex, caret);
                    items.set(selectedIndex + 1, item);

                    focusedIndex = selectedIndex;
                    mathDocument.setSelectedIndex(focusedIndex);

                    if (listener != null) {
                        listener.onItemMoved(selectedIndex + 1, selectedIndex);
                        listener.onSelectionChanged(focusedIndex, true);
                    }
                }
            }
        }

        caret.setY(newY);
        lastY = y;
    }

    /**
     * Scrolls the focused item into view with an animation, or the whole content when nothing is
     * focused. First every item is clamped sideways so that at least 2*padding of it stays on
     * screen. Then the view scrolls down when the target's top is above the view and it fits, or
     * up when its top is below 0 and it overflows the bottom, in each case by no more than needed.
     * Example: viewport 1000, top -150 and height 200 give dy 150.
     */
    private void positionMath(MathLayout mathState) {
        float top;
        float height;
        TextBlock caret = mathState.getFocusedItem();
        if (caret != null) {
            top = (caret.getAbsoluteY() + offsetY) * zoom;
            height = caret.getHeight() * zoom;
        } else {
            top = offsetY * zoom;
            height = mathState.getContentHeight() * zoom;
        }

        // Keep every item at least partly visible horizontally
        for (TextBlock item : mathState.getItems()) {
            float x = item.getX() * zoom;
            float dx = 0;
            if (x < -(item.getWidth() * zoom) + padding * 2) {
                dx = -(item.getWidth() * zoom);
                dx += padding * 2;
            } else if (x > contentWidth - padding * 2) {
                dx = contentWidth - padding * 2;
            }
            if (dx != 0) {
                item.setX(dx / zoom);
            }
        }

        float dy = 0;
        float viewHeight = viewportHeight;

        if (top + height < viewHeight) {
            if (top < 0) {
                dy = Math.min(-top, viewHeight - top - height);
            }
        } else if (top + height > viewHeight) {
            if (top > 0) {
                dy = -Math.min(top, height + top - viewHeight);
            }
        }

        DebugLog.info("MathView", "positionMathState: dy=" + dy);

        if (dy != 0) {
            // The animation starts from the current pixel offset; computeScroll copies the
            // scroller's y back into offsetY.
            scroller.startScroll(0, Math.round(offsetY * zoom), 0, Math.round(dy));
            postInvalidateOnAnimation();
        }
    }

    /**
     * Called when the footer shrinks by dy pixels. It uses the same downward rule as positionMath
     * but moves at most dy, and changes offsetY at once without animation.
     */
    private void positionMathDown(MathLayout mathState, int dy) {
        DebugLog.info("MathView", "positionMathStateDown: " + dy);
        float top;
        float height;
        TextBlock caret = mathState.getFocusedItem();
        if (caret != null) {
            top = (caret.getAbsoluteY() + offsetY) * zoom;
            height = caret.getHeight() * zoom;
        } else {
            top = offsetY * zoom;
            height = mathState.getContentHeight() * zoom;
        }
        float viewHeight = viewportHeight;
        float delta = 0;
        if (top + height < viewHeight) {
            if (top < 0) {
                delta = Math.min(-top, viewHeight - top - height);
                delta = Math.min(delta, dy);
            }
        }

        DebugLog.info("MathView", "positionMathStateDown: dy=" + delta);

        if (delta != 0) {
            offsetY += delta / zoom;
            invalidate();
        }
    }

    /**
     * Called when the footer grows by dy pixels. It scrolls up only when the target starts below
     * the top and runs past the viewport, by at most dy, without animation.
     */
    private void positionMathUp(MathLayout mathState, int dy) {
        DebugLog.info("MathView", "positionMathStateUp: " + dy);
        float top;
        float height;
        TextBlock caret = mathState.getFocusedItem();
        if (caret != null) {
            top = (caret.getAbsoluteY() + offsetY) * zoom;
            height = caret.getHeight() * zoom;
        } else {
            top = offsetY * zoom;
            height = mathState.getContentHeight() * zoom;
        }

        float delta = 0;
        float viewHeight = viewportHeight;
        if (top + height > viewHeight) {
            if (top > 0) {
                delta = -Math.min(top, height + top - viewHeight);
                delta = Math.max(delta, -dy);
            }
        }
        DebugLog.info("MathView", "positionMathStateUp: dy=" + delta);

        if (delta != 0) {
            offsetY += delta / zoom;
            invalidate();
        }
    }

    /**
     * Runs after a zoom change. It applies the same sideways clamp as positionMath and then picks
     * offsetY so that the selected item's top lands at offsetYPx, its pixel position before the
     * change. The update works out to offsetYPx / zoom - item y. Example: item y 400, 300 px and
     * new zoom 2 give offsetY -250.
     */
    private void adjustOffset(MathLayout mathState, TextBlock selected, float offsetYPx) {
        for (TextBlock item : mathState.getItems()) {
            float x = item.getX() * zoom;
            float dx = 0;
            if (x < -(item.getWidth() * zoom) + padding * 2) {
                dx = -(item.getWidth() * zoom);
                dx += padding * 2;
            } else if (x > contentWidth - padding * 2) {
                dx = contentWidth - padding * 2;
            }
            if (dx != 0) {
                item.setX(dx / zoom);
            }
        }

        if (selected != null) {
            offsetY += (offsetYPx - (offsetY + selected.getY()) * zoom) / zoom;
        }
    }

    /**
     * Releases both glows and lets the next overscroll or fling pull them again.
     */
    private void clearOverscroll() {
        topOverscrolled = false;
        bottomOverscrolled = false;
        leftEdgeEffect.onRelease();
        rightEdgeEffect.onRelease();
    }

    /**
     * dy is lastY - y in pixels, positive when the finger moves up, which lowers offsetY. Movement
     * past either scroll limit is clamped and the excess, as a fraction of the viewport height,
     * pulls that edge's glow. Example: top limit 0, position -30 and dy -50 pull 20/viewportHeight
     * and move 30. lastY is updated even when nothing moved.
     */
    private void overscrollBy(int x, int y, int dy) {
        if (dy < 0) {
            int offset = (int) (offsetY * zoom - topScrollLimit(mathDocument));
            if (dy < offset) {
                leftEdgeEffect.setSize(getWidth(), viewportHeight);
                EdgeEffectCompat.onPull(leftEdgeEffect, (float) (offset - dy) / viewportHeight, (float) x / getWidth());
                topOverscrolled = true;
                dy = Math.min(offset, 0);
                postInvalidateOnAnimation();
            }
        } else if (dy > 0) {
            int offset = (int) (offsetY * zoom - bottomScrollLimit(mathDocument));
            if (dy > offset) {
                rightEdgeEffect.setSize(getWidth(), viewportHeight);
                EdgeEffectCompat.onPull(rightEdgeEffect, (float) (dy - offset) / viewportHeight, 1f - (float) x / getWidth());
                bottomOverscrolled = true;
                dy = Math.max(offset, 0);
                postInvalidateOnAnimation();
            }
        }

        if (dy != 0) {
            offsetY -= dy / zoom;
            // awakenScrollBars returns true when it has already invalidated the view, so a second
            // invalidate is needed only when it returns false.
            if (!awakenScrollBars()) {
                invalidate();
            }
        }
        lastY = y;
    }

    /**
     * Measures every item's layout again with a new context built from the current style and
     * metrics. It then lays out the document for a width of contentWidth / zoom, so that zoom and
     * size changes change the wrap width in document units.
     */
    private void updateMath() {
        MeasureContext context = new MeasureContext(metrics);
        context.setMargin(mathStyle.margin);
        context.setOuterMargin(mathStyle.outerMargin);

        List<TextBlock> items = mathDocument.items;
        for (int i = 0; i < items.size(); i++) {
            TextBlock item = items.get(i);
            RowNode node = item.caret.getLayout();
            if (node != null) {
                Renderer.measure(node, context);
            }
        }

        mathDocument.setWidth((int) (contentWidth / zoom));
        mathDocument.layout(context, null);
    }

    /**
     * Keeps one item at the same screen position across a zoom change. The anchor is the first
     * item whose pixel top under the old zoom is positive, replaced by a later focused item whose
     * top is also inside the viewport. zoom is stored before updateMath so that the new layout
     * uses it.
     */
    private void setZoomInternal(float zoom) {
        float oldZoom = this.zoom;
        this.zoom = zoom;
        MathLayout mathState = mathDocument;
        if (mathState != null) {
            TextBlock selected = null;
            float offset = 0;
            List<TextBlock> items = mathState.items;
            for (int i = 0; i < items.size(); i++) {
                TextBlock caret = items.get(i);
                float y = (offsetY + caret.getY()) * oldZoom;
                if (y > 0 && (selected == null || (caret.isFocused() && y < viewportHeight))) {
                    selected = caret;
                    offset = y;
                }
            }
            updateMath();
            adjustOffset(mathDocument, selected, offset);
        }
    }

    /**
     * Does nothing unless LicenseState.isLicensed() returns true. A missing "themeCalcStyle" means
     * "default". "custom" edits the current style object in place, ignoring colour strings that
     * Color.parseColor rejects. When the grid is switched off, that style's grid colour becomes
     * transparent, which also changes the current object in the custom and unknown cases.
     */
    private void applyThemePrefs(SharedPreferences preferences) {
        if (!LicenseState.isLicensed())
            return;

        MathConfig style;
        String mode = preferences.getString("themeCalcStyle", null);
        if (mode == null) {
            mode = "default";
        }
        switch (mode) {
            case "dark":
                style = ThemeHelper.loadStyle(getContext(), R.style.MathStyle_Dark);
                break;
            case "custom":
                style = mathStyle;
                String strValue = preferences.getString("themeCalcTextColor", null);
                if (strValue != null) {
                    try {
                        style.textColor = Color.parseColor(strValue);
                    } catch (IllegalArgumentException e) {
                        // Ignore invalid color
                    }
                }
                strValue = preferences.getString("themeCalcBackgroundColor", null);
                if (strValue != null) {
                    try {
                        style.backgroundColor = Color.parseColor(strValue);
                    } catch (IllegalArgumentException e) {
                        // Ignore invalid color
                    }
                }
                strValue = preferences.getString("themeCalcGridColor", null);
                if (strValue != null) {
                    try {
                        style.gridColor = Color.parseColor(strValue);
                    } catch (IllegalArgumentException e) {
                        // Ignore invalid color
                    }
                }
                mathStyle = style;
                break;
            case "light":
                style = ThemeHelper.loadStyle(getContext(), R.style.MathStyle_Light);
                break;
            case "default":
                style = ThemeHelper.loadStyle(getContext(), R.style.MathStyle);
                break;
            default:
                // Unknown values keep the current style
                style = mathStyle;
                break;
        }
        if (!preferences.getBoolean("themeCalcGridOn", true)) {
            style.gridColor = Color.TRANSPARENT;
        }
        applyStyle(style);
    }

    /**
     * The handle label paint takes the accent colour's RGB with alpha 0xB0; for example an accent
     * of 0xFF2196F3 becomes 0xB02196F3.
     */
    private void applyStyle(MathConfig config) {
        this.mathStyle = config;

        gridPaint.setColor(config.gridColor);

        DrawableCompat.setTint(leftHandleIcon, config.secondaryColor);
        DrawableCompat.setTint(rightHandleIcon, config.accentColor);

        DrawableCompat.setTint(handles.icon, config.accentColor);
        handles.labelPaint.setColor(0xB0000000 | (config.accentColor & 0xFFFFFF));
        DrawableCompat.setTint(handles.rightHandle.drawable, config.accentColor);
        DrawableCompat.setTint(handles.leftHandle.drawable, config.accentColor);
        DrawableCompat.setTint(handles.bottomHandle.drawable, config.accentColor);
    }

    /**
     * Handles are drawn only in visual editing, over the item at focusedIndex.
     */
    private void drawFocus(Canvas canvas) {
        MathLayout math = mathDocument;
        if (visualEditing && math != null) {
            TextBlock caret = math.getItem(focusedIndex);
            if (caret != null) {
                handles.drawHandles(canvas, caret);
            }
        }
    }

    /**
     * The top glow is drawn at the view's origin. The bottom glow is moved to the bottom-right
     * corner above the footer and rotated 180 degrees so that it grows upward. Another frame is
     * requested while either glow reports it is still animating.
     */
    private void drawEdgeEffects(Canvas canvas) {
        boolean needsInvalidate = false;

        if (!leftEdgeEffect.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.translate(0, 0);
            needsInvalidate = leftEdgeEffect.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        if (!rightEdgeEffect.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.translate(getWidth(), getHeight() - bottomHeight - bottomPadding);
            canvas.rotate(180, 0, 0);
            if (rightEdgeEffect.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }

        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * A positive velocity raises the scroll position toward the top limit. A fling that would
     * start already at or past the limit it is heading for is skipped, and otherwise the scroller
     * may overshoot by overflingDistance.
     */
    private void flingMath(MathLayout math, int velocityY) {
        clearOverscroll();

        int max = (int) topScrollLimit(math);
        int min = (int) bottomScrollLimit(math);
        int y = (int) (offsetY * zoom);

        if (velocityY < 0) {
            if (y <= min) {
                return;
            }
        } else {
            if (y >= max) {
                return;
            }
        }

        scroller.fling(0, y, 0, velocityY, 0, 0, min, max, 0, overflingDistance);
        postInvalidateOnAnimation();
    }

    //
    // Public interface
    //

    public void loadState(PreferencesWrapper prefs) {
        // The zoom is read straight into the field without a new layout; a later size change or
        // setMathList lays out with it.
        setKeepScreenOn(prefs.getBaseBoolean("keepScreenOn", false));

        zoom = prefs.getFloat("calcZoom", 1.0f);

        applyThemePrefs(prefs.getBase());
    }

    /**
     * apply() queues the write, so the call returns before the value reaches storage.
     */
    public void saveZoom(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("calcZoom", zoom);
        editor.apply();
    }

    /**
     * Runs only when the combined footer height changes, and then updates viewportHeight. Growth
     * of the footer scrolls the focused content up by at most that growth, and shrinking scrolls
     * it down. Example: going from 0 to 300 plus 0 calls positionMathUp with 300.
     */
    public void setBottomHeights(int height, int paddingBottom) {
        DebugLog.info("MathView", "setBottomHeight: " + height + "/" + paddingBottom);

        int oldHeight = bottomHeight + bottomPadding;

        int dy = height + paddingBottom - oldHeight;
        if (dy != 0) {
            bottomHeight = height;
            bottomPadding = paddingBottom;
            viewportHeight = contentHeight - bottomHeight - bottomPadding;

            MathLayout math = mathDocument;
            if (math != null) {
                if (dy > 0) {
                    positionMathUp(math, dy);
                } else {
                    positionMathDown(math, -dy);
                }
            }
        }
    }

    public void setItemPadding(int padding, int bottomPadding) {
        MathLayout math = mathDocument;
        if (math != null) {
            TextBlock caret = math.getFocusedItem();
            if (caret != null) {
                // Forwards both values to the focused item's setSelection; nothing happens without
                // a focused item.
                caret.setSelection(padding, bottomPadding);
                invalidate();
            }
        }
    }

    /**
     * Builds a new MathLayout in which every TextBlock shares one Style taken from mathStyle.
     * Before the first size change contentWidth is 0, so the document is laid out with width 0 and
     * positioning is skipped until onSizeChanged runs updateMath and positionMath. offsetY is left
     * unchanged.
     */
    public void setMathList(List<Expression> items, int focusedIndex) {
        Style style = new Style();
        style.baseSize = mathStyle.baseSize;
        style.mathColor = new MColor(mathStyle.textColor);
        style.depth = mathStyle.accentColor;

        MeasureContext context = new MeasureContext(metrics);
        context.setMargin(mathStyle.margin);
        context.setOuterMargin(mathStyle.outerMargin);

        MathLayout mathDocument = new MathLayout((int) (contentWidth / zoom));
        mathDocument.setBackgroundDrawable(mathStyle.backgroundDrawable);
        mathDocument.setPrefixDrawable(mathStyle.prefixDrawable);
        mathDocument.setMarkerDrawable(mathStyle.markerDrawable);
        mathDocument.setPlaceholder(mathStyle.placeholder);
        mathDocument.setErrorDrawable(leftHandleIcon);
        mathDocument.setTrailingDrawable(rightHandleIcon);
        mathDocument.setContext(style);

        int len = items.size();
        for (int i = 0; i < len; i++) {
            TextBlock item = new TextBlock();
            item.setContext(style);
            item.caret = items.get(i);
            mathDocument.items.add(item);
        }
        mathDocument.layout(context, null);

        this.focusedIndex = focusedIndex;
        mathDocument.setSelectedIndex(focusedIndex);
        this.mathDocument = mathDocument;

        if (contentWidth > 0) {
            positionMath(mathDocument);
        }

        invalidate();
        if (listener != null) {
            listener.onMathChanged();
        }
    }

    //
    // View overrides
    //

    @Override
    public void computeScroll() {
        // While the document scroll runs, reaching the top or bottom limit hands the current
        // velocity to that glow once per gesture, guarded by the overscrolled flags, and offsetY
        // follows the scroller's pixel y divided by zoom. The item scroller moves the item at
        // flingIndex. Frames keep being requested while either scroller is active.
        MathLayout mathState = mathDocument;
        if (mathState != null) {
            boolean invalidate = false;

            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                if (y >= (int) topScrollLimit(mathState) && leftEdgeEffect.isFinished() && !topOverscrolled) {
                    leftEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                    topOverscrolled = true;
                } else if (y <= (int) bottomScrollLimit(mathState) && rightEdgeEffect.isFinished() && !bottomOverscrolled) {
                    rightEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                    bottomOverscrolled = true;
                }

                offsetY = scroller.getCurrY() / zoom;
                invalidate = true;
            }

            if (itemScroller.computeScrollOffset()) {
                TextBlock caret = mathState.getItem(flingIndex);
                if (caret != null) {
                    caret.setX(itemScroller.getCurrX() / zoom);
                    invalidate = true;
                }
            }

            if (invalidate) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // The base offset minus offsetY in pixels, floored at 0; for example a base of 0 and
        // offsetY -500 at zoom 1 give 500.
        int scrollY = super.computeVerticalScrollOffset();
        if (mathDocument != null) {
            scrollY -= offsetY * zoom;
        }
        return Math.max(0, scrollY);
    }

    @Override
    protected int computeVerticalScrollRange() {
        // The scrollbar range is the scaled document height plus both paddings, as returned by
        // getDrawHeight.
        return getDrawHeight();
    }

    public int getDrawHeight() {
        // Falls back to the view's height when there is no document or its scaled height rounds to
        // 0.
        int drawHeight = getHeight();
        MathLayout math = mathDocument;
        if (math != null) {
            int contentHeight = (int) (math.getContentHeight() * zoom);
            if (contentHeight != 0) {
                drawHeight = contentHeight + padding * 2;
            }
        }
        return drawHeight;
    }

    public int getDrawWidth() {
        int drawWidth = getWidth();
        MathLayout math = mathDocument;
        if (math != null) {
            int contentWidth = (int) (math.getContentWidth() * zoom);
            if (contentWidth != 0) {
                drawWidth = contentWidth + padding * 2;
            }
        }
        return drawWidth;
    }

    public int getDrawX() {
        LayoutBox math = mathDocument;
        if (math == null) {
            return 0;
        }
        // Document x plus its bounds' left edge, scaled to pixels.
        return (int) ((math.getX() + mathDocument.getBounds().left) * zoom);
    }

    public int getDrawY() {
        MathLayout math = mathDocument;
        if (math == null) {
            return 0;
        }
        return (int) (offsetY * zoom);
    }

    public Paint getGridPaint() {
        return gridPaint;
    }

    public MathConfig getMathStyle() {
        return mathStyle;
    }

    public float getOffsetY() {
        // Returns 0 while no document exists, since setOffsetY also ignores values until then.
        return mathDocument != null ? offsetY : 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The grid is drawn after translating by the view's scroll offsets so that it stays fixed
        // on screen. The document, glows and handles follow in that order, so handles are drawn on
        // top.
        int width = getWidth();
        int height = getHeight();
        int x = getScrollX();
        int y = getScrollY();

        canvas.translate(x, y);
        drawGrid(canvas, width, height);

        canvas.translate(-x, -y);
        drawMath(canvas);

        drawEdgeEffects(canvas);
        drawFocus(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Other state types go to the superclass unchanged.
        if (!(state instanceof ExpressionSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        ExpressionSavedState savedState = (ExpressionSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Reads the fields written by onSaveInstanceState: scrollX holds the zoom, and
        // selectedIndex and cursorPos hold the view's scroll x and y.
        zoom = savedState.scrollX;
        scrollTo(savedState.selectedIndex, savedState.cursorPos);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        ExpressionSavedState savedState = new ExpressionSavedState(superState);
        savedState.selectedIndex = getScrollX();
        savedState.cursorPos = getScrollY();
        savedState.scrollX = zoom;

        return savedState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Content size is the view size less padding on both sides, and viewportHeight also
        // subtracts the footer. Layout and positioning run only when a document exists and the
        // width is positive.
        contentWidth = getWidth() - padding * 2;
        contentHeight = getHeight() - padding * 2;
        viewportHeight = contentHeight - bottomHeight - bottomPadding;

        MathLayout mathState = mathDocument;
        if (mathDocument != null && contentWidth > 0) {
            updateMath();
            positionMath(mathState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Flow per event: get a velocity tracker, let the gesture detector consume the event (only
        // a double tap does), run the switch below, record the event in the tracker, and fall back
        // to the superclass when nothing consumed the event.
        final int action = event.getActionMasked();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean result = false;

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The detector's onDown has already run, so selectedIndex refers to the item just
                // touched, and only that item's fling is stopped. Any document fling is stopped as
                // well.
                lastX = x;
                lastY = y;

                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }

                if (selectedIndex == flingIndex && !itemScroller.isFinished()) {
                    itemScroller.forceFinished(true);
                }

                clearOverscroll();
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A pinch starts only with exactly two pointers while not reordering, and it
                // cancels scrolling and item dragging. A base distance of 0 (both fingers at one
                // point) does not start it.
                if (!pinching && !reordering && event.getPointerCount() == 2) {
                    float ax = event.getX(0);
                    float bx = event.getX(1);
                    float ay = event.getY(0);
                    float by = event.getY(1);
                    float distance = (float) Math.hypot(bx - ax, by - ay);

                    pinchBaseDistance = distance / zoom;
                    if (pinchBaseDistance != 0) {
                        pinching = true;
                        scrolling = false;
                        draggingItem = false;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                if (pinching) {
                    pinching = false;
                }
                // When two pointers become one, (actionIndex + 1) % 2 is the remaining pointer,
                // and tracking continues from its position so the next move does not jump.
                if (event.getPointerCount() == 2) {
                    int index = (event.getActionIndex() + 1) % 2;
                    lastX = (int) event.getX(index);
                    lastY = (int) event.getY(index);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (pinching && event.getPointerCount() == 2) {
                    // Calculating new distance and scale factor
                    float ax = event.getX(0);
                    float bx = event.getX(1);
                    float ay = event.getY(0);
                    float by = event.getY(1);
                    float distance = (float) Math.hypot(bx - ax, by - ay);

                    // The new zoom is limited to the range 0.5 to 2.
                    float newZoom = distance / pinchBaseDistance;
                    if (newZoom > 2.0f) {
                        newZoom = 2.0f;
                    } else if (newZoom < 0.5f) {
                        newZoom = 0.5f;
                    }
                    setZoomInternal(newZoom);
                    invalidate();

                } else if (event.getPointerCount() == 1) {
                    // lastX and lastY stay at the down position until a mode consumes movement, so
                    // dx and dy measure the total travel used for the thresholds below.
                    int dx = lastX - x;
                    int dy = lastY - y;
                    if (dx == 0 && dy == 0) {
                        result = true;
                        break;
                    }

                    MathLayout math = mathDocument;
                    if (math != null) {
                        // An active handle drag takes every single-finger move.
                        if (result = startHandleDrag(x, y, math)) {
                            break;
                        }

                        if (dy != 0 && !scrolling) {
                            if (!draggingItem) {
                                // Vertical scrolling starts once |dy| reaches 6/8 of touchSlop,
                                // and that threshold is removed from dy and lastY so the content
                                // does not jump. Example: touchSlop 24 gives 18, and dy 25 becomes
                                // 7. During an item drag, a vertical move of a full touchSlop
                                // turns on reordering instead.
                                if (Math.abs(dy) >= touchSlop * 6 / 8) {
                                    scrolling = true;
                                    float slop = Math.signum(dy) * touchSlop * 6f / 8f;
                                    dy -= slop;
                                    lastY -= slop;
                                }
                            } else if (Math.abs(dy) >= touchSlop * 8 / 8 && selectedIndex != -1) {
                                reordering = true;
                            }
                        }

                        if (dx != 0 && !scrolling && !draggingItem && selectedIndex != -1) {
                            // A sideways item drag needs 9/8 of touchSlop and then removes 3/8 of
                            // touchSlop from dx. Example: touchSlop 24 needs 27 and removes 9.
                            if (Math.abs(dx) >= touchSlop * 9 / 8) {
                                draggingItem = true;
                                dx -= Math.signum(dx) * touchSlop * 3f / 8f;
                            }
                        }

                        if (scrolling) {
                            overscrollBy(x, y, dy);

                        } else if (draggingItem) {
                            TextBlock caret = mathDocument.getItem(selectedIndex);
                            if (caret != null) {
                                if (dx != 0) {
                                    scrollItem(x, dx, caret);
                                }

                                if (reordering) {
                                    reorderItem(y, dy, caret);
                                }

                                invalidate();
                            }
                        }
                    }
                }

                // Single-finger and pinch moves are always reported as consumed.
                result = true;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (pinching) {
                    pinching = false;
                }

                // A handle drag is ended first, so its range is reported before any fling starts.
                if (handles.hasActiveHandle()) {
                    handles.endHandleDrag();
                }

                MathLayout math = mathDocument;
                if (math != null) {
                    // Velocities are in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    if (scrolling) {
                        int velocity = (int) velocityTracker.getYVelocity();
                        if (Math.abs(velocity) > minFlingVelocity) {
                            flingMath(math, velocity);
                        }
                        scrolling = false;
                    }

                    if (draggingItem) {
                        if (reordering) {
                            TextBlock caret = math.getItem(selectedIndex);
                            if (caret != null) {
                                // A reordered item is snapped to y 0 at index 0, or to just below
                                // its previous item's bounds, before the drop is reported.
                                if (selectedIndex == 0) {
                                    caret.setY(0);
                                } else {
                                    TextBlock previous = math.getItem(selectedIndex - 1);
                                    if (previous != null) {
                                        caret.setY(previous.getY() + previous.getBounds().height());
                                    }
                                }

                                if (listener != null) {
                                    listener.onItemDropped(selectedIndex);
                                }

                                invalidate();
                            }
                            reordering = false;
                        }

                        // After any item drag, a fast enough sideways release flings the item, and
                        // selectedIndex is cleared.
                        int velocity = (int) velocityTracker.getXVelocity();
                        if (Math.abs(velocity) > minFlingVelocity) {
                            flingSelected(math, velocity, selectedIndex);
                        }
                        draggingItem = false;
                        selectedIndex = -1;
                    }
                }

                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
        }

        // After release the tracker has been recycled and set to null, so the final event is not
        // recorded.
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }

        if (!result) {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    public void setFocusedItem(int index) {
        // The index is stored even without a document. Repositioning happens only when the
        // document's selection differs from the new index.
        focusedIndex = index;
        
        MathLayout math = mathDocument;
        if (math != null && math.getSelectedIndex() != index) {
            math.setSelectedIndex(index);
            positionMath(math);
            invalidate();
        }
    }

    public void setMathViewListener(MathViewListener listener) {
        this.listener = listener;
    }

    public void setOffsetY(float offsetY) {
        if (mathDocument != null) {
            // Ignored while no document exists; the caller must invalidate to show the change.
            this.offsetY = offsetY;
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        MathLayout math = mathDocument;
        if (math != null) {
            // Read-only mode removes the item background; drawMath also skips clipping to the
            // background's padding while read-only.
            math.setBackgroundDrawable(readOnly ? null : mathStyle.backgroundDrawable);
        }
    }

    public void setVisualEditing(boolean visualEditing) {
        this.visualEditing = visualEditing;
    }

    // Fills the background and draws the grid lines
    public void drawGrid(Canvas canvas, float width, float height) {
        canvas.drawColor(mathStyle.backgroundColor);

        // The spacing is scaled by zoom, and lines start half a spacing in from the top and left.
        // The first loop draws horizontal lines down to the height and the second draws vertical
        // lines across to the width. Example: spacing 20 at zoom 1.5 gives lines at 15, 45, 75 and
        // so on.
        int gridSize = Math.round(mathStyle.gridSpacing * zoom);

        int x = gridSize / 2;
        while (x < height) {
            canvas.drawLine(0, x, width, x, gridPaint);
            x += gridSize;
        }

        int y = gridSize / 2;
        while (y < width) {
            canvas.drawLine(y, 0, y, height, gridPaint);
            y += gridSize;
        }
    }

    public void drawMath(Canvas canvas) {
        MathLayout mathState = mathDocument;
        if (mathState != null) {
            canvas.save();

            Drawable background = getBackground();

            // The clip rectangle is the view less the background's padding, shifted by the scroll
            // offsets to match the canvas.
            if (!readOnly && background != null) {
                // Clip to the background's padding
                Rect rect = new Rect();
                background.getPadding(rect);
                rect.right = getWidth() - rect.right;
                rect.bottom = getHeight() - rect.bottom;
                rect.offset(getScrollX(), getScrollY());
                canvas.clipRect(rect);
            }

            // When AppFlags.cachedFlag is set, the whole document is drawn rotated 180 degrees
            // about the view's centre.
            if (AppFlags.cachedFlag) {
                canvas.rotate(180.0f, getWidth() / 2f, getHeight() / 2f);
            }

            // The origin moves to the screen position of document (0, 0), which is padding plus
            // offsetY * zoom, and scaling by zoom lets the MathLayout draw in document units.
            canvas.translate(toScreenX(0), toScreenY(0));
            canvas.scale(zoom, zoom);

            mathState.draw(canvas);

            canvas.restore();
        }
    }
}
