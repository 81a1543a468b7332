package us.evveno.android.graph;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.ZoomButtonsController;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cache.EvaluationCache;
import app.engine.FormatSettings;
import plot.ExpressionEngine;
import app.settings.ScreenUtils;
import us.evveno.android.R;
import widget.StateSets;

import java.math.BigDecimal;

public class Graph2DView extends GraphView {
    private static final float MIN_OFFSET = 0.7f;
    private static final float MAX_OFFSET = 2.0f;
    private static final double SNAP_DIST_DEGREE = 22.5;
    private final GraphSettings settings = new GraphSettings();
    private final float tickLength;
    private float gridSpacingX;
    private float gridSpacingY;
    private final float minTickSpacing;
    private double offsetX;
    private double offsetY;
    private int rotationAngle;
    private BigDecimal xZoom;
    private BigDecimal yZoom;
    private final float pointRadius;
    private boolean polarMode;
    private float panX;
    private float panY;
    private boolean animating;
    private int centerY;
    private final float[] axisDash;
    private final String[] graphTypes;
    private final ZoomButtonsController zoomButtons;
    private final float labelSize;
    private final float dashWidth;
    private final Rect backgroundPadding;
    private final OverScroller scroller;

    private final float[] dashIntervals;

    private final Handler handler;
    private final Drawable background;

    private final Drawable addIcon;
    private final GestureDetector gestureDetector;
    private final ExpressionEngine mathRenderer;
    private final DisplayMetrics metrics;
    private final LegendScroller animator;
    private final EvaluationCache evaluationCache;
    private final int maxLabels;
    private final int gridSpacing;
    private boolean axesVisible;
    private VelocityTracker velocityTracker;
    private final int extraHeight;
    private boolean autoScale;
    private String expression;
    private final float density;
    private final float thickLineWidth;
    private float scaleX;
    private float scaleY;
    private boolean draggingY;
    private int gestureMode;
    private long lastTouchTime;
    private boolean axesDirty;
    private final float dashSpacing;
    private int precision;
    private long dragStartX;
    private long offsetUnits;
    private boolean axisLocked;
    private int highlightIndex;
    private final int extraWidth;
    private final int maxFlingVelocity;
    private boolean cursorVisible;
    private long downEventTime;
    private boolean dragging;
    private int activePointer;
    private LegendLayer model;
    private Graph2DInterceptor axisTool;
    private boolean moved;
    private float pinchDistance;
    private boolean animating2;
    private boolean scrollingX;
    private boolean optionEnabled;
    private final float arrowSize;
    private int centerX;
    private Paint axisPaint;
    private Paint textPaint;
    private final float[] dashIntervals2;
    private final Rect textBounds;
    private final float cellSize;

    @Override
    protected void onDetachedFromWindow() {
        cancelDrawing();

        zoomButtons.setVisible(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // position legend
        final View parent = (ViewGroup) getParent();
        // The legend is looked up through the parent on every layout pass.
        animator.setLegendView((LegendView) parent.findViewById(R.id.legend));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Any other state type goes straight to the superclass, and no graph fields change.
        if (!(state instanceof GraphSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final GraphSavedState savedState = (GraphSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // restore state
        xZoom = savedState.xZoom;
        yZoom = savedState.yZoom;
        offsetX = savedState.offsetX;
        offsetY = savedState.offsetY;
        draggingY = savedState.draggingY;
        axesDirty = savedState.axesDirty;
        axisLocked = savedState.axisLocked;
        offsetUnits = savedState.offsetUnits;
        lastTouchTime = savedState.lastTouchTime;
        rotationAngle = savedState.rotationAngle;
        optionEnabled = savedState.optionEnabled;
        activePointer = savedState.activePointer;
        expression = savedState.expression;
        panX = savedState.panX;
        panY = savedState.panY;
        animator.restoreSelectionEnabled(savedState.selectionEnabled);
        // Scale values are derived from the pan factors, so they are recomputed after restoring
        // rather than saved.
        updateScale(panX, panY);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final GraphSavedState savedState = new GraphSavedState(superState);

        // save state
        savedState.xZoom = xZoom;
        savedState.yZoom = yZoom;
        savedState.offsetX = offsetX;
        savedState.offsetY = offsetY;
        savedState.draggingY = draggingY;
        savedState.axesDirty = axesDirty;
        savedState.axisLocked = axisLocked;
        savedState.offsetUnits = offsetUnits;
        savedState.lastTouchTime = lastTouchTime;
        savedState.rotationAngle = rotationAngle;
        savedState.optionEnabled = optionEnabled;
        savedState.activePointer = activePointer;
        savedState.expression = expression;
        savedState.panX = panX;
        savedState.panY = panY;
        savedState.legendState = animator.getState();
        savedState.selectionEnabled = animator.isSelectionEnabled();
        return savedState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = (h - bottomInset) / 2;
        autoScale = true;

        // A fixed range refits the axes to the configured bounds before the series are rebuilt.
        // Otherwise only the layers are rebuilt for the new size.
        if (settings != null && settings.isFixedRange()) {
            autoScaleAxes(settings.getMinX(), settings.getMaxX(), settings.getMinY(), settings.getMaxY());
            rebuildSeries(model);
        } else {
            rebuildLayers(model);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int x = (int) event.getX(), y = (int) event.getY();

        // detect gestures
        if (gestureDetector.onTouchEvent(event))
            return true;

        boolean consumed = false;
        // The tracker is obtained lazily and recycled on up or cancel, so each gesture starts with
        // a new one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                highlightIndex = x;
                precision = y;

                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }

                // These locals shadow the view-center fields. They hold the screen position of the
                // model origin, which is the point marker offsets are measured from.
                final long centerX = getZeroX();
                final long centerY = getZeroY();
                if (draggingY) {
                    // offsetUnits is in model units. Example: scaleX 40 and offsetUnits 3 put the
                    // marker 120 px right of the origin.
                    float screenX = centerX + (offsetUnits * scaleX);
                    if (Math.abs(screenX - x) <= tickLength) {
                        cursorVisible = true;
                        dragStartX = Math.round(screenX - centerX);
                        redraw();
                    }
                }

                // The y marker is only grabbed when the x marker was not, so a touch near both
                // drags a single marker.
                if (axesDirty && !cursorVisible) {
                    float screenY = centerY + ((float) lastTouchTime * scaleY);
                    if (Math.abs(screenY - y) <= tickLength) {
                        dragging = true;
                        downEventTime = Math.round(screenY - centerY);
                        redraw();
                    }
                }

                if (axisLocked) {
                    gestureMode = sideOfAxis(x, y);
                    if (gestureMode != 0) {
                        dragStartX = Math.round(x - centerX);
                        downEventTime = Math.round(y - centerY);
                        redraw();
                    }
                }

                // In polar mode only the positive half of the horizontal axis starts a rotation
                // drag, which always begins at angle 0.
                if (polarMode) {
                    if (Math.abs(centerY - y) <= tickLength) {
                        final long dx = x - centerX;
                        if (dx > 0) {
                            axisLocked = true;
                            rotationAngle = 0;
                            gestureMode = 1;
                            dragStartX = Math.round(dx);
                            downEventTime = Math.round(y - centerY);
                            redraw();
                            break;
                        }
                    }
                } else {
                    // A touch on the vertical axis creates a new x marker at 0 and grabs it
                    // immediately.
                    if (Math.abs(centerX - x) <= tickLength) {
                        draggingY = true;
                        offsetUnits = 0L;
                        cursorVisible = true;
                        dragStartX = 0L;
                        redraw();
                        break;
                    }

                    if (!cursorVisible) {
                        if (Math.abs(centerY - y) <= tickLength) {
                            axesDirty = true;
                            lastTouchTime = 0L;
                            dragging = true;
                            downEventTime = 0L;
                            redraw();
                            break;
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // update selection
                int dx = highlightIndex - x, dy = precision - y;
                // animating2 or moved means a pinch zoom is running; single-finger selection and
                // panning are skipped until all pointers lift.
                if (!animating2 && !moved) {
                    if (cursorVisible) {
                        // Converts the pixel drag back to whole model units, so the marker moves
                        // in integer steps. Example: dragStartX 120, scaleX 40 and a 40 px drag to
                        // the right give dx -40 and (120 + 40) / 40 = 4.
                        long newOffset = Math.round((dragStartX - dx) / scaleX);
                        if (newOffset != offsetUnits) {
                            draggingY = true;
                            offsetUnits = newOffset;
                            if (axisTool != null) {
                                double interceptX = getInterceptXD();
                                axisTool.setInterceptX(interceptX);
                            }
                            redraw();
                        }
                    } else if (dragging) {
                        long newOffset = Math.round((downEventTime - dy) / scaleY);
                        if (newOffset != lastTouchTime) {
                            axesDirty = true;
                            lastTouchTime = newOffset;
                            if (axisTool != null) {
                                double interceptY = getInterceptYD();
                                axisTool.setInterceptY(interceptY);
                            }
                            redraw();
                        }
                    } else if (gestureMode != 0) {
                        long newOffset1 = Math.round((dragStartX - dx) / scaleX);
                        long newOffset2 = Math.round((downEventTime - dy) / scaleY);
                        // gestureMode -1 means the touch started on the opposite side of the axis,
                        // so both offsets are mirrored before the angle is computed.
                        if (gestureMode == -1) {
                            newOffset1 = -newOffset1;
                            newOffset2 = -newOffset2;
                        }
                        // Screen y grows downward, so the vertical offset is negated before atan2;
                        // the angle is then counted in units of settings.angleStep. Example: a
                        // point 45 degrees above the axis with angleStep 5 gives 9.
                        int angle = (int) Math.round(Math.atan2(-newOffset2, newOffset1) / Math.PI * 180 / settings.angleStep);
                        if (angle != rotationAngle) {
                            axisLocked = true;
                            rotationAngle = angle;
                            redraw();
                        }
                    } else if (event.getPointerCount() == 1 && !settings.isFixedRange()) {
                        // movement below the touch slop is ignored until scrolling starts
                        if (dx != 0 && !scrollingX) {
                            // Each axis ignores movement until it exceeds the touch slop. The slop
                            // is then removed from the delta and from the stored reference point,
                            // so the graph does not jump by the slop distance. Example: slop 16
                            // and dx 20 leave a 4 px scroll.
                            if (Math.abs(dx) < extraHeight) {
                                dx = 0;
                            } else {
                                scrollingX = true;
                                float slop = Math.signum(dx) * extraHeight;
                                dx = (int) (dx - slop);
                                highlightIndex -= slop;
                            }
                        }
                        if (dy != 0 && !axesVisible) {
                            if (Math.abs(dy) < extraHeight) {
                                dy = 0;
                            } else {
                                axesVisible = true;
                                float slop = Math.signum(dy) * extraHeight;
                                dy = (int) (dy - slop);
                                precision -= slop;
                            }
                        }
                        if ((axesVisible && dy != 0) || (scrollingX && dx != 0)) {
                            if (dx != 0) // scroll in x
                                offsetX += dx / scaleX;
                            if (dy != 0) // scroll in y
                                offsetY += dy / scaleY;
                            // The reference point only moves by the delta actually applied, so
                            // movement along an axis that has not started scrolling keeps
                            // accumulating toward its slop.
                            highlightIndex -= dx;
                            precision -= dy;
                            rebuildLayers(model);
                            redraw();
                        }
                    }
                } else {
                    if (event.getPointerCount() == 2) {
                        // zoom graph
                        handleZoom(event);
                    }
                }
                consumed = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels every marker, rotation and pan drag before a pinch is
                // considered.
                if (cursorVisible) {
                    cursorVisible = false;
                    redraw();
                }
                if (dragging) {
                    dragging = false;
                    redraw();
                }
                if (gestureMode != 0) {
                    gestureMode = 0;
                    redraw();
                }
                if (scrollingX)
                    scrollingX = false;
                if (axesVisible)
                    axesVisible = false;

                // a zoom gesture is already running
                if (animating2 || moved)
                    break;

                // prepare to zoom in or out
                if (settings.canZoom(polarMode)) {
                    float dx1 = event.getX(0), dx2 = event.getX(1);
                    float dy1 = event.getY(0), dy2 = event.getY(1);

                    float distX = dx2 - dx1;
                    float distY = dy2 - dy1;
                    pinchDistance = (float) Math.hypot(distX, distY);
                    // Two pointers at the same spot give no distance to scale against, so no zoom
                    // starts.
                    if (pinchDistance != 0) {
                        if (!polarMode && settings.isAxisZoomEnabled()) {
                            // The angle of the line between the two fingers, folded into 0..90
                            // degrees. At or below 22.5 only x zooms, above 67.5 only y, and in
                            // between both. animating2 and moved record whether x and y may zoom.
                            double angle = Math.atan2(Math.abs(distY), Math.abs(distX)) / Math.PI * 180;
                            if (angle <= SNAP_DIST_DEGREE) {
                                // snap to x-axis
                                animating2 = settings.canZoomX(false);
                                moved = false;
                            } else if (angle < 90 - SNAP_DIST_DEGREE) {
                                // zoom in both directions
                                animating2 = settings.canZoomX(false);
                                moved = settings.canZoomY(false);
                            } else {
                                // snap to y-axis
                                animating2 = false;
                                moved = settings.canZoomY(false);
                            }
                        } else {
                            // zoom both axes
                            animating2 = settings.canZoomX(polarMode);
                            moved = settings.canZoomY(polarMode);
                        }
                        zoomButtons.setVisible(false);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final intercept is reported on release even if the last move already sent
                // it.
                if (cursorVisible) {
                    cursorVisible = false;
                    if (axisTool != null) {
                        double modelX = getInterceptXD();
                        axisTool.setInterceptX(modelX);
                    }
                    redraw();
                }
                if (dragging) {
                    dragging = false;
                    if (axisTool != null) {
                        double modelY = getInterceptYD();
                        axisTool.setInterceptY(modelY);
                    }
                    redraw();
                }
                if (gestureMode != 0) {
                    gestureMode = 0;
                    redraw();
                }

                // The fling is measured in pixels per second, capped at the maximum fling
                // velocity. It starts only if either axis exceeds the minimum fling velocity.
                if (scrollingX || axesVisible) {
                    // pan view
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int mVelocityX = (int) velocityTracker.getXVelocity();
                    int mVelocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(mVelocityY) > extraWidth ||
                            Math.abs(mVelocityX) > extraWidth) {
                        startFling(mVelocityX, mVelocityY);
                    }
                    scrollingX = false;
                    axesVisible = false;
                }
                if (animating2)
                    animating2 = false;
                if (moved)
                    moved = false;

                // The tracker is cleared before the end of the method, so this final event is not
                // added to any tracker.
                velocityTracker.recycle();
                velocityTracker = null;

                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (animating2)
                    animating2 = false;
                if (moved)
                    moved = false;
                if (cursorVisible) {
                    cursorVisible = false;
                    redraw();
                }
                if (dragging) {
                    dragging = false;
                    redraw();
                }
                if (gestureMode != 0) {
                    gestureMode = 0;
                    redraw();
                }
                // store current point to continue dragging
                if (event.getPointerCount() == 2) {
                    // With two pointers left before this one lifts, the other index is the one
                    // that stays. Using its position as the new reference keeps the pan from
                    // jumping. Example: actionIndex 0 selects pointer 1.
                    int index = (event.getActionIndex() + 1) % 2;
                    highlightIndex = (int) event.getX(index);
                    precision = (int) event.getY(index);
                }
                break;
        }
        if (velocityTracker != null)
            velocityTracker.addMovement(event);

        return consumed || super.onTouchEvent(event);
    }

    @Override
    public void setSelectionEnabled(boolean selectionEnabled) {
        animator.updateSelection(model, selectionEnabled);
        // The listener is read once, so the null check and the call use the same reference.
        GraphViewListener listener = this.listener;
        if (listener != null) {
            listener.onSelectionChanged(selectionEnabled);
        }
    }

    /**
     * maxX and maxY are the new axis bounds, and each factor is old bound divided by new bound. In
     * polar mode maxX must be non-null, and both axes share that value.
     */
    protected void zoomIn(BigDecimal maxX, BigDecimal maxY, boolean sameRatio) {
        float factorX, factorY;
        if (polarMode) {
            factorX = (float) (xZoom.doubleValue() / maxX.doubleValue());
            xZoom = yZoom = maxX;
            rescaleSteps();
            factorY = factorX;
        } else if (maxX != null) {
            if (sameRatio && maxY == null && !settings.getAxisX().isZoomEnabled())
                return;

            float ratioX = (float) (xZoom.doubleValue() / maxX.doubleValue());
            // While panX is below MIN_OFFSET, zooming only enlarges the pan scale and xZoom stays
            // unchanged. Example: panX 0.5 and ratio 2 give panX 1.0 with factorX 1.
            if (panX < MIN_OFFSET) {
                float newOffsetX = panX * ratioX;
                updateScale(newOffsetX, panY);
                factorX = 1;
            } else {
                xZoom = maxX;
                factorX = ratioX;
            }

            if (maxY != null) {
                factorY = (float) (yZoom.doubleValue() / maxY.doubleValue());
                // sameRatio keeps x and y magnified alike. A different y factor is offset through
                // panY, which must stay within MIN_OFFSET..MAX_OFFSET. Example: panY 1, ratioX 2
                // and factorY 2.5 give 0.8, inside the range.
                if (sameRatio && ratioX != factorY) {
                    float newOffsetY = panY * ratioX / factorY;
                    // Below the range, y keeps its bound and only the pan scale follows x.
                    if (newOffsetY < MIN_OFFSET) {
                        newOffsetY = panY * ratioX;
                        maxY = yZoom;
                        factorY = 1;
                    } else if (newOffsetY > MAX_OFFSET) {
                        yZoom = maxY;
                        BigDecimal stepY = computeStepY();
                        if (stepY != null) {
                            float factor = (float) (yZoom.doubleValue() / stepY.doubleValue());
                            factorY = factorY * factor;
                            newOffsetY = newOffsetY / factor;
                            maxY = stepY;
                        }
                    }
                    updateScale(panX, newOffsetY);
                }
                yZoom = maxY;
            } else {
                factorY = 1;
            }
        } else if (maxY != null) {
            if (sameRatio && !settings.getAxisY().isZoomEnabled())
                return;

            factorY = (float) (yZoom.doubleValue() / maxY.doubleValue());
            yZoom = maxY;
            factorX = 1;
        } else {
            return;
        }
        zoomBy(factorX, factorY);
        // Zoom-in is disabled as soon as either axis reports it is not precise. Zoom-out is always
        // re-enabled after zooming in.
        if (!(isXPrecise() && isYPrecise()))
            zoomButtons.setZoomInEnabled(false);
        zoomButtons.setZoomOutEnabled(true);

        rebuildSeries(model);
        redraw();
    }

    /**
     * Mirror of zoomIn, with factors as new bound over old bound. zoomBy therefore receives their
     * reciprocals.
     */
    protected void zoomOut(BigDecimal maxX, BigDecimal maxY, boolean sameRatio) {
        float factorX, factorY;
        if (polarMode) {
            factorX = (float) (maxX.doubleValue() / xZoom.doubleValue());
            // stripTrailingZeros keeps the stored bounds at minimal scale. Example: 2.00 is stored
            // as 2.
            xZoom = maxX.stripTrailingZeros();
            yZoom = xZoom;
            rescaleSteps();
            factorY = factorX;
        } else if (maxX != null) {
            if (sameRatio && maxY == null && !settings.getAxisX().isZoomEnabled())
                return;

            float ratioX = (float) (maxX.doubleValue() / xZoom.doubleValue());
            if (panX > MAX_OFFSET) {
                float newOffsetX = panX / ratioX;
                updateScale(newOffsetX, panY);
                factorX = 1;
            } else {
                xZoom = maxX.stripTrailingZeros();
                factorX = ratioX;
            }

            if (maxY != null) {
                factorY = (float) (maxY.doubleValue() / yZoom.doubleValue());
                if (sameRatio && ratioX != factorY) {
                    float newOffsetY = panY / ratioX * factorY;
                    if (newOffsetY > MAX_OFFSET) {
                        newOffsetY = panY / ratioX;
                        maxY = yZoom;
                        factorY = 1;
                    } else if (newOffsetY < 0.7) {
                        yZoom = maxY;
                        BigDecimal stepY = zoomBoundOut();
                        if (stepY != null) {
                            float factor = (float) (stepY.doubleValue() / yZoom.doubleValue());
                            factorY *= factor;
                            newOffsetY *= factor;
                            maxY = stepY;
                        }
                    }
                    updateScale(panX, newOffsetY);
                }
                yZoom = maxY.stripTrailingZeros();
            } else {
                factorY = 1;
            }
        } else if (maxY != null) {
            if (sameRatio && !settings.getAxisY().isZoomEnabled()) {
                return;
            }

            factorY = (float) (maxY.doubleValue() / yZoom.doubleValue());
            yZoom = maxY.stripTrailingZeros();
            factorX = 1;
        } else
            return;

        zoomBy(1 / factorX, 1 / factorY);
        // Zoom-out is disabled once either axis reaches its limit. Zoom-in is always re-enabled
        // after zooming out.
        if (!(isXWithinLimit() && isYWithinLimit())) {
            zoomButtons.setZoomOutEnabled(false);
        }
        zoomButtons.setZoomInEnabled(true);

        rebuildSeries(model);
        redraw();
    }

    public void setReadOnly(boolean readOnly) {
        // Read-only mode removes the input background from the legend layer.
        animating = readOnly;
        if (model != null) {
            model.setInputBackground(readOnly ? null : background);
        }
    }

    public Graph2DView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Looper mainLooper = Looper.getMainLooper();
        handler = new Handler(mainLooper) {
            @Override
            public void handleMessage(Message message) {
                // Message 1 only acts while the legend is active. It deactivates and refreshes it.
                if (message.what == 1 && Graph2DView.animatorOf(Graph2DView.this).isActive()) {
                    Graph2DView.animatorOf(Graph2DView.this).setActive(false);
                    Graph2DView.animatorOf(Graph2DView.this).refresh();
                }
            }
        };
        Resources resources = getResources();
        metrics = new DisplayMetrics();
        // A copy of the metrics is adjusted, so the resources' own metrics are left untouched. All
        // sizes below use this copy.
        metrics.setTo(resources.getDisplayMetrics());
        ScreenUtils.applyConfiguration(metrics, resources.getConfiguration());
        density = TypedValue.applyDimension(1, 1.0F, metrics);
        thickLineWidth = TypedValue.applyDimension(1, 1.5F, metrics);
        applyStyle(GraphStyle.obtain(getContext(), attrs));
        yZoom = xZoom = BigDecimal.ONE;
        panX = 1.0F;
        panY = 1.0F;
        maxLabels = 10;
        gridSpacing = (int) TypedValue.applyDimension(1, 40.0F, metrics);
        gridSpacingX = gridSpacing;
        gridSpacingY = gridSpacing;
        updateScale(panX, panY);
        // 360 / 5 gives 72 angle steps of 5 degrees.
        settings.angleStep = 5;
        settings.angleOffset = 0;
        settings.angleCount = 360 / 5;
        arrowSize = TypedValue.applyDimension(1, 6.5F, metrics);
        dashSpacing = TypedValue.applyDimension(1, 6.5F, metrics);
        pointRadius = TypedValue.applyDimension(1, 4.0F, metrics);
        dashWidth = TypedValue.applyDimension(1, 2.5F, metrics);
        labelSize = TypedValue.applyDimension(1, 8.0F, metrics);
        minTickSpacing = TypedValue.applyDimension(1, 12.0F, metrics);
        tickLength = TypedValue.applyDimension(1, 12.0F, metrics);
        cellSize = TypedValue.applyDimension(1, 11.0F, metrics);
        // Each pair of intervals sums to dashSpacing: 20/80, 70/30 and 50/50 splits.
        dashIntervals = new float[]{0.2F * dashSpacing, 0.8F * dashSpacing};
        dashIntervals2 = new float[]{0.7F * dashSpacing, 0.3F * dashSpacing};
        axisDash = new float[]{dashSpacing * 0.5F, dashSpacing * 0.5F};
        textBounds = new Rect();
        // This constructor never assigns textPaint, so it must already be set by this point.
        textPaint.getTextBounds("0", 0, 1, textBounds);
        zoomButtons = new ZoomButtonsController(this);
        zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
            @Override
            public void onZoom(boolean zoomIn) {
                if (zoomIn) {
                    // A step is null for an axis that cannot zoom further. The zoom call is
                    // skipped only when both steps are null.
                    BigDecimal maxX = Graph2DView.zoomInStepX(Graph2DView.this);
                    BigDecimal maxY = Graph2DView.zoomInStepY(Graph2DView.this);
                    if (maxX != null || maxY != null) {
                        Graph2DView.this.zoomIn(maxX, maxY, true);
                    }
                } else {
                    BigDecimal maxX = Graph2DView.zoomOutStepX(Graph2DView.this);
                    BigDecimal maxY = Graph2DView.zoomOutStepY(Graph2DView.this);
                    if (maxX != null || maxY != null) {
                        Graph2DView.this.zoomOut(maxX, maxY, true);
                    }
                }
            }

            @Override
            public void onVisibilityChanged(boolean visible) {}
        });
        ViewGroup.LayoutParams layoutParams = zoomButtons.getZoomControls().getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = 1;
        }
        int color = ContextCompat.getColor(context, R.color.secondary_daynight);
        int[] colors = {color, -8355712};
        int[][] states = {StateSets.ACTIVE, StateSets.INACTIVE};
        ColorStateList list = new ColorStateList(states, colors);
        background = ResourcesCompat.getDrawable(resources, R.drawable.abc_edit_text_material, null);
        DrawableCompat.setTintList(background, list);
        backgroundPadding = new Rect();
        background.getPadding(backgroundPadding);
        // The horizontal padding of the input background is doubled.
        backgroundPadding.left = backgroundPadding.left * 2;
        backgroundPadding.right = backgroundPadding.right * 2;
        addIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_add_small, null);
        DrawableCompat.setTint(addIcon, color);
        animator = new LegendScroller(context);
        evaluationCache = new EvaluationCache(20000, true);
        GestureHandler gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureHandler);
        FormatSettings.Type type = FormatSettings.Type.MATHML;
        FormatSettings formatSettings = new FormatSettings(type);
        mathRenderer = new ExpressionEngine(formatSettings);
        graphTypes = resources.getStringArray(R.array.graph2d_types);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // extraWidth is the minimum fling velocity and extraHeight is the touch slop used in
        // onTouchEvent.
        extraWidth = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        extraHeight = configuration.getScaledTouchSlop();
        scroller = new OverScroller(context);
        setLayerType(1, null);
        setupView();
    }
}
