package us.evveno.android.graph;

import android.graphics.Paint;
import android.util.SparseArray;
import android.view.View;

import java.math.BigDecimal;

import app.settings.ErrorInfo;
import app.engine.Graph2DTask;
import app.engine.Page2D;

public class Graph2DView extends BaseGraphView {

    private final GraphSettings settings = new GraphSettings();
    private SparseArray cachedValues = new SparseArray<>();

    private Paint axisPaint;
    private BigDecimal stepY;
    private float pinchDistance;
    private boolean moved;
    private boolean animating;

    private final int extraWidth;

    /**
     * Each listener serves one legend series; a null series sends errors to the whole view.
     */
    private final class GraphListener implements InterceptListener {
        LegendLayer.LegendItem series;

        GraphListener(LegendLayer.LegendItem series) {
            this.series = series;
        }

        @Override
        public void onPoints(Page2D page) {
            scheduleRedraw();
        }

        @Override
        public void onSpecials(Page2D page) {
            scheduleRedraw();
            // Redraw is scheduled even with no mode; intersection and curve scans run only when a
            // mode is set.
            if (getMode(Graph2DView.this) != null) {
                getMode(Graph2DView.this).scanIntersections(series, page);
                // X_fT series pass both lock checks, so a parametric curve can be scanned against
                // both locked coordinates.
                if (isYLocked(Graph2DView.this) && (series.icon.type == Graph2DTask.Form2D.Y_fX || series.icon.type == Graph2DTask.Form2D.X_fT)) {
                    double y = getInterceptY(Graph2DView.this);
                    getMode(Graph2DView.this).scanCurveY(series, page, y);
                }
                if (isXLocked(Graph2DView.this) && (series.icon.type == Graph2DTask.Form2D.X_fY || series.icon.type == Graph2DTask.Form2D.X_fT)) {
                    double x = getInterceptX(Graph2DView.this);
                    getMode(Graph2DView.this).scanCurveX(series, page, x);
                }
            }
        }

        @Override
        public void onIntersected(Page2D page, Page2D page1) {
            scheduleRedraw();
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            // An error without a series belongs to the whole view
            if (series != null) {
                series.text = errorInfo;
                getGestureHandler(Graph2DView.this).notifyErrorChanged();
            } else {
                Graph2DView.this.errorInfo = errorInfo;
            }

            scheduleRedraw();
        }

        @Override
        public void onBusy() {
            showProgress();
        }

        @Override
        public void onIdle() {
            // post queues the task on the view's UI thread, where visibility changes are allowed.
            post(new HideControlsTask());
        }
    }

    private final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            // Both controls may be absent, so each is null-checked.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (errorView != null) {
                // The error view tracks only the view-wide error; per-series errors are shown in
                // legend text instead.
                errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
            }

            updateControls();
        }
    }
}
