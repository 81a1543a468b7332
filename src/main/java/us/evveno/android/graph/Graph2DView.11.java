package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;
import androidx.appcompat.app.AlertDialog;
import calc.expr.DoubleValue;
import app.expr3.TextBlock;
import app.engine.Graph2DTask;
import app.engine.GraphBranch;
import app.engine.Page2DSet;
import app.engine.Point2D;
import eval.AlgebraMarker;
import eval.EvalContext;
import expr.Expression;
import expr.Variable;
import plot.ExpressionEngine;
import app.settings.PreferencesWrapper;
import app.text.Constants;
import us.evveno.android.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A 2D graph view that reads and writes its axis state through preferences, lists roots, critical
 * points and intersections per legend item, and reloads each item's points when the visible area
 * changes.
 */
public class Graph2DView extends GraphView {
    /**
     * Precision 0 means unlimited digits, and UNNECESSARY makes any BigDecimal operation that
     * would need rounding throw ArithmeticException instead of returning an inexact result.
     */
    private static final MathContext exactMathContext = new MathContext(0,
        RoundingMode.UNNECESSARY);
    private String expression;
    private int activePointer;
    private boolean autoScale;
    private boolean axesVisible;
    private boolean polarMode;
    /**
     * With the default sizeOf, each entry counts as 1, so this holds at most 200 entries.
     */
    private final LruCache cacheY = new LruCache<>(200);
    private SparseArray cachedValues = new SparseArray<>();
    private final GraphSettings settings = new GraphSettings();
    private GraphStyle colorScheme;
    private final ZoomButtonsController zoomButtons;
    private final LegendScroller animator;
    private BigDecimal stepX,
        stepY;
    private double offsetX,
        offsetY;
    private float zoomX,
        zoomY;
    private int centerY;

    private final Rect bounds,
        textBounds;
    private final int maxLabels;
    private final float cellSize,
        labelSize;
    private final float[] axisDash;
    private final String[] axisLabels;
    private Graph2DInterceptor axisTool;
    private LegendLayer model;
    private final int extraWidth;
    private final ExpressionEngine mathRenderer;
    private boolean animating2;
    private double flingOriginY;

    @Override
    public void applySettings(PreferencesWrapper pref) {
        super.applySettings(pref);
        settings.setShowRoots(pref.getBoolean("showRoots", true));
        settings.setShowCriticals(pref.getBoolean("showCriticals", true));
        settings.setShowIntersections(pref.getBoolean("showIntersections", false));
        settings.setIndependentZoom(pref.getBoolean("graphXYIndependentZoom", false));
        settings.setXScaleMode(ScaleMode.valueOf(pref.getString("graphXScaleType", "standard")));
        settings.setXScale(pref.getString("graphXScale", "1"));
        settings.setYScaleMode(ScaleMode.valueOf(pref.getString("graphYScaleType", "standard")));
        settings.setYScale(pref.getString("graphYScale", "1"));
        settings.setRScaleMode(ScaleMode.valueOf(pref.getString("graphRScaleType", "standard")));
        settings.setRScale(pref.getString("graphRScale", "1"));
        settings.setTStart(pref.getString("graphTStart", "0"));
        settings.setTEnd(pref.getString("graphTEnd", "10"));
        settings.setTStep(pref.getString("graphTStep", "0.1"));
        String thetaStartString = pref.getString("graphThetaStart", "0");
        String thetaEndString = pref.getString("graphThetaEnd", "360");
        // The theta range is kept as a number of angle steps
        int angleStep = settings.angleStep;
        int end = 360 / angleStep;
        int start = 0;

        // If a stored value doesn't parse as an integer, start stays 0 and end stays at the full
        // turn.
        try {
            start = Integer.parseInt(thetaStartString) / angleStep;
        } catch (Exception e) {
        }

        try {
            end = Integer.parseInt(thetaEndString) / angleStep;
        } catch (Exception e) {
        }

        // A reversed pair is swapped, so thetaStart never exceeds thetaEnd.
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }

        settings.thetaStart = start;
        settings.thetaEnd = end;

        // If a stored step, position or offset doesn't parse, the field keeps whatever value it
        // had before this call.
        try {
            String strX = pref.getString("graphStepX", "1");
            stepX = new BigDecimal(strX);
        } catch (RuntimeException exc) {
        }
        try {
            String strY = pref.getString("graphStepY", "1");
            stepY = new BigDecimal(strY);
        } catch (RuntimeException exc) {
        }
        try {
            offsetX = Double.parseDouble(pref.getString("graphPositionX", "0"));
        } catch (RuntimeException exc) {
        }
        try {
            offsetY = Double.parseDouble(pref.getString("graphPositionY", "0"));
        } catch (RuntimeException exc) {
        }
        zoomX = pref.getFloat("graphZoomX", 1f);
        zoomY = pref.getFloat("graphZoomY", 1f);

        polarMode = pref.getBoolean("graphIsPolar", false);
        ScaleMode xLastMode;
        ScaleMode yLastMode;

        xLastMode = ScaleMode.valueOf(pref.getString("graphLastXScaleType", "standard"));
        yLastMode = ScaleMode.valueOf(pref.getString("graphLastYScaleType", "standard"));

        // The saved zoom is reapplied only if the scale modes it was saved under (see
        // savePreferences) equal the current ones. Otherwise it would be read in the wrong units,
        // so the scale is reset instead.
        if (xLastMode == settings.chooseXMode(polarMode) &&
            yLastMode == settings.chooseYMode(polarMode)) {
            updateUnitScale();
            updateScale(zoomX, zoomY);
        } else {
            resetScale();
        }

        settings.setLockMove(pref.getBoolean("graphLockMove", false));
        settings.setLockZoom(pref.getBoolean("graphLockZoom", false));
        settings.setXMin(pref.getString("graphMinX", null));
        settings.setXMax(pref.getString("graphMaxX", null));
        settings.setYMin(pref.getString("graphMinY", null));
        settings.setYMax(pref.getString("graphMaxY", null));

        // This runs after the zoom above has been restored, so in auto-scale mode an explicit axis
        // range wins over the saved zoom.
        if (autoScale && settings.isRangeSet()) {
            autoScaleAxes(settings.getXMin(), settings.getXMax(),
                settings.getYMin(), settings.getYMax());
        }

        settings.setPreferences(pref);
        applyThemePreferences(pref.getBase());
    }

    void showSpecialPoints() {
        Context context = getContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(R.string.special_points_menu);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.ok_button, null);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        View dialogContent = inflater.inflate(R.layout.graph_info, null);
        ViewGroup scrollContent = dialogContent.findViewById(R.id.infoLayout);
        LegendLayer model = this.model;

        // With no legend items, this returns before any dialog is shown.
        if (model == null || model.items.size() == 0) {
            return;
        }

        // itemBounds is read as [x0, x1, y0, y1] and multiplied by unitX or unitY below to get
        // graph coordinates.
        long[] itemBounds = computeBounds(5, 5);
        double unitX = getMajorStepXD() / maxLabels;
        double unitY = getMajorStepYD() / maxLabels;
        List items = model.items;
        int itemsCount = items.size();
        int verticalPadding = model.getVerticalPadding();
        int horizontalPadding = model.getHorizontalPadding();

        for (int i = 0; i < itemsCount; i++) {
            LegendLayer.LegendItem entry = (LegendLayer.LegendItem) items.get(i);
            Page2DSet points = entry.points;
            TextBlock block = entry.primaryElement;
            Graph2DTask item = entry.task;

            // Items that have no rendered formula, no computed points or empty input get no
            // section.
            if (block == null || points == null || item == null ||
                TextUtils.isEmpty(item.input)) {
                continue;
            }

            RectF blockBounds = block.getBounds();
            // The bitmap is the formula's size plus padding. Half the padding goes on each side.
            // Example: a 100x40 block with 20x10 padding gives a 120x50 bitmap, with the block
            // drawn from (10, 5).
            Bitmap bitmap = Bitmap.createBitmap(
                (int)blockBounds.width() + horizontalPadding,
                (int)blockBounds.height() + verticalPadding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(colorScheme.backgroundColor);
            canvas.translate(-blockBounds.left + horizontalPadding / 2f,
                -blockBounds.top + verticalPadding / 2f);

            // Focus is cleared only while drawing, so the snapshot never shows a focus state, and
            // it is restored afterwards.
            boolean originalFocus = block.isFocused();

            block.setFocused(false);
            block.draw(canvas);
            block.setFocused(originalFocus);

            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            scrollContent.addView(imageView);

            Graph2DTask.Form2D form = item.type;
            boolean paramMode = form == Graph2DTask.Form2D.X_fT ||
                form == Graph2DTask.Form2D.Y_fT;
            double rangeMin,
                rangeMax;
            // Y=f(x) is searched over the visible x span and X=f(y) over the visible y span. Polar
            // and parametric forms are searched without bounds, because their parameter doesn't
            // map to a screen axis.
            if (form == Graph2DTask.Form2D.Y_fX) {
                rangeMin = itemBounds[0] * unitX;
                rangeMax = itemBounds[1] * unitX;
            } else if (form == Graph2DTask.Form2D.R_fA ||
                paramMode) {
                rangeMax = Double.POSITIVE_INFINITY;
                rangeMin = Double.NEGATIVE_INFINITY;
            } else {
                rangeMin = itemBounds[2] * unitY;
                rangeMax = itemBounds[3] * unitY;
            }

            ScaleMode xMode = settings.chooseXMode(polarMode);
            ScaleMode yMode = settings.chooseYMode(polarMode);
            boolean degreesX = xMode == ScaleMode.degrees;
            boolean degreesY = yMode == ScaleMode.degrees;
            // This uses the x-axis mode, the same as degreesX.
            boolean plotDegrees = xMode == ScaleMode.degrees;

            Set roots = points.rootsInRange(rangeMin, rangeMax);
            Set allExtrae = points.extremaInRange(rangeMin, rangeMax);
            Set intersections = points.pointsInRange(rangeMin, rangeMax);

            // When intersections exist, an empty roots or criticals table is hidden rather than
            // showing a "none" text.
            boolean hasIntersections = intersections.size() > 0;
            ViewGroup viewContent = (ViewGroup)inflater.inflate(
                R.layout.graph_info_table, scrollContent, false);
            TextView rootView = viewContent.findViewById(R.id.rootsContent);

            if (roots.size() > 0) {
                if (paramMode) {
                    StringBuilder contentTime = new StringBuilder();
                    StringBuilder contentTimeX = new StringBuilder();
                    StringBuilder contentTimeY = new StringBuilder();
                    // Each column starts with its header line, so every data row, including the
                    // first, is preceded by a newline.
                    contentTime.append("t");
                    contentTimeX.append("x");
                    contentTimeY.append("y");
                    // Roots found on path 0 are shown as zeros of x(t): x is printed as 0.0 and y
                    // is evaluated at that t. All other roots are shown as zeros of y(t).
                    Set pathSet = points.rootsOnPath(rangeMin, rangeMax, 0);
                    Graph2DTask pickItem = entry.task;
                    Expression xExpr = new AlgebraMarker();
                    Expression yExpr = new AlgebraMarker();
                    Variable xVar;
                    Variable yVar;
                    if (pickItem != null) {
                        xVar = pickItem.variable;
                        if (pickItem.branches != null &&
                            pickItem.branches.size() > 0) {
                            xExpr = ((GraphBranch) pickItem.branches.get(0)).getExpression();
                        }

                        Graph2DTask child = pickItem.child;
                        if (child != null) {
                            yVar = child.variable;
                            if (child.branches != null &&
                                child.branches.size() > 0) {
                                yExpr = ((GraphBranch) child.branches.get(0)).getExpression();
                            }
                        } else {
                            yVar = null;
                        }
                    } else {
                        yVar = null;
                        xVar = null;
                    }

                    EvalContext evalContext = new EvalContext();
                    Point2D lastRoot = null;

                    for (Point2D root : (Set<Point2D>) roots) {
                        // This compares references with the previous root only, so just an
                        // immediately repeated object is skipped.
                        if (lastRoot == root) {
                            continue;
                        }

                        if (contentTime.length() > 0) {
                            contentTime.append("\n");
                            contentTimeX.append("\n");
                            contentTimeY.append("\n");
                        }

                        contentTime.append(
                            Constants.formatSignificant(root.valueX, 6));
                        if (pathSet.contains(root)) {
                            evalContext.bind(yVar, new DoubleValue(root.valueX));
                            double value = evaluateAt(yExpr, evalContext);
                            if (!Double.isNaN(value)) {
                                contentTimeY.append(
                                    formatAngle(value, degreesY, 6));
                            } else {
                                contentTimeY.append("-");
                            }

                            contentTimeX.append("0.0");
                        } else {
                            evalContext.bind(xVar, new DoubleValue(root.valueX));
                            double value = evaluateAt(xExpr, evalContext);
                            if (!Double.isNaN(value)) {
                                contentTimeX.append(
                                    formatAngle(value, degreesX, 6));
                            } else {
                                contentTimeX.append("-");
                            }

                            contentTimeY.append("0.0");
                        }
                        lastRoot = root;
                    }

                    TextView tColumn = (TextView)viewContent.findViewById(R.id.rootsTColumn);
                    TextView xColumn = (TextView)viewContent.findViewById(R.id.rootsXColumn);
                    TextView yColumn = (TextView)viewContent.findViewById(R.id.rootsYColumn);
                    tColumn.setText(contentTime);
                    xColumn.setText(contentTimeX);
                    yColumn.setText(contentTimeY);
                    // In parametric mode the t/x/y table replaces the single roots column.
                    viewContent.findViewById(R.id.rootsLayout).setVisibility(
                        View.GONE);
                    viewContent.findViewById(R.id.rootsTLayout).setVisibility(
                        View.VISIBLE);
                } else {
                    StringBuilder contentRoot = new StringBuilder();
                    Graph2DTask.Form2D headerType = item.type;
                    if (headerType == Graph2DTask.Form2D.Y_fX) {
                        contentRoot.append("x");
                    } else if (headerType == Graph2DTask.Form2D.X_fY) {
                        contentRoot.append("y");
                    } else if (headerType == Graph2DTask.Form2D.R_fA) {
                        contentRoot.append("\u03b8");
                    }

                    Point2D rootFrom = null;

                    for (Point2D root : (Set<Point2D>) roots) {
                        if (rootFrom == root) {
                            continue;
                        }

                        if (contentRoot.length() > 0) {
                            contentRoot.append("\n");
                        }

                        Graph2DTask.Form2D rootType = item.type;
                        // Polar roots are printed in degrees with 2 decimals, then a slash, then
                        // radians. For example, π/2 shows as 90.00 followed by its radian value.
                        if (rootType == Graph2DTask.Form2D.R_fA) {
                            contentRoot.append(
                                Constants.formatFixed(
                                    180.0 * root.valueX / 3.141592653589793,
                                    2));
                            contentRoot.append("/");
                            contentRoot.append(
                                Constants.formatSignificant(root.valueX, 6));
                        } else if (rootType == Graph2DTask.Form2D.Y_fX) {
                            contentRoot.append(
                                formatAngle(root.valueX, degreesX, 6));
                        } else {
                            contentRoot.append(
                                formatAngle(root.valueX, degreesY, 6));
                        }

                        rootFrom = root;
                    }

                    rootView.setText(contentRoot);
                }
            } else if (hasIntersections) {
                viewContent.findViewById(R.id.rootsLayout).setVisibility(
                    View.GONE);
            } else {
                rootView.setText("No roots");
            }

            TextView extraeXView = (TextView)viewContent.findViewById(R.id.criticalsXColumn);
            TextView extraeYView = (TextView)viewContent.findViewById(R.id.criticalsYColumn);

            if (allExtrae.size() > 0) {
                if (paramMode) {
                    StringBuilder contentTime = new StringBuilder();
                    StringBuilder contentTimeX = new StringBuilder();
                    StringBuilder contentTimeY = new StringBuilder();
                    StringBuilder contentTimeType = new StringBuilder();
                    contentTime.append("t");
                    contentTimeX.append("x");
                    contentTimeY.append("y");
                    contentTimeType.append("type");
                    Set takenTimeExtrae = points.extremaOnPath(rangeMin, rangeMax, 0);
                    // The negative-infinity start lets the first extremum through. After that,
                    // consecutive extrema with the same t are shown once.
                    double lastValue = Double.NEGATIVE_INFINITY;

                    for (Point2D extrae : (Set<Point2D>) allExtrae) {
                        double value = extrae.valueX;
                        if (lastValue == value) {
                            continue;
                        }

                        if (contentTime.length() > 0) {
                            contentTime.append("\n");
                            contentTimeX.append("\n");
                            contentTimeY.append("\n");
                            contentTimeType.append("\n");
                        }

                        contentTime.append(
                            Constants.formatSignificant(value, 6));
                        // Extrema on path 0 belong to x(t), so their value goes in the x column.
                        // The others belong to y(t).
                        if (takenTimeExtrae.contains(extrae)) {
                            contentTimeX.append(
                                formatAngle(extrae.valueY, degreesX, 6));
                            contentTimeY.append("-");
                        } else {
                            contentTimeX.append("-");
                            contentTimeY.append(
                                formatAngle(extrae.valueY, degreesY, 6));
                        }

                        // Type names are cut to four characters to keep the column narrow; for
                        // example, "minimum" would show as "mini".
                        String extraePoint = extrae.pointType.toString();
                        if (extraePoint.length() > 4) {
                            extraePoint = extraePoint.substring(0, 4);
                        }

                        contentTimeType.append(extraePoint);
                        lastValue = value;
                    }

                    TextView textTime = (TextView)viewContent.findViewById(R.id.criticalsTTColumn);
                    TextView textextra = (TextView)viewContent.findViewById(R.id.criticalsTXColumn);
                    TextView textextra2 = (TextView)viewContent.findViewById(R.id.criticalsTYColumn);
                    TextView typextra = (TextView)viewContent.findViewById(R.id.criticalsTTypeColumn);
                    textTime.setText(contentTime);
                    textextra.setText(contentTimeX);
                    textextra2.setText(contentTimeY);
                    typextra.setText(contentTimeType);
                    typextra.setHorizontallyScrolling(true);
                    viewContent.findViewById(R.id.criticalsLayout).setVisibility(
                        View.GONE);
                    viewContent.findViewById(R.id.criticalsTLayout).setVisibility(
                        View.VISIBLE);
                } else {
                    StringBuilder contentExtraeX = new StringBuilder();
                    StringBuilder contentExtraeY = new StringBuilder();
                    StringBuilder contentExtraeType = new StringBuilder();
                    Graph2DTask.Form2D headerType = item.type;
                    if (headerType == Graph2DTask.Form2D.Y_fX) {
                        contentExtraeX.append("x");
                        contentExtraeY.append("y");
                    } else if (headerType == Graph2DTask.Form2D.R_fA) {
                        contentExtraeX.append("\u03b8");
                        contentExtraeY.append("r");
                    } else if (headerType == Graph2DTask.Form2D.X_fY) {
                        contentExtraeX.append("y");
                        contentExtraeY.append("x");
                    }

                    contentExtraeType.append("type");
                    // Rows are de-duplicated by their formatted text, so extrema that differ only
                    // beyond 6 significant digits appear once.
                    Set takenExtrae = new HashSet<>();

                    for (Point2D extrae : (Set<Point2D>) allExtrae) {
                        double maxSample = extrae.valueX;
                        double maxY = extrae.valueY;
                        Graph2DTask.Form2D extraeType = item.type;
                        String maxXString,
                            maxYString;

                        if (extraeType == Graph2DTask.Form2D.R_fA) {
                            maxXString =
                                Constants.formatFixed(
                                    180.0 * maxSample / 3.141592653589793,
                                    2) +
                                    "/" +
                                    Constants.formatSignificant(maxSample, 6);

                            maxYString =
                                formatAngle(maxY, plotDegrees, 6);
                        } else if (extraeType == Graph2DTask.Form2D.Y_fX) {
                            maxXString =
                                formatAngle(maxSample, degreesX, 6);

                            maxYString =
                                formatAngle(maxY, degreesY, 6);
                        } else {
                            maxXString =
                                formatAngle(maxSample, degreesY, 6);

                            maxYString =
                                formatAngle(maxY, degreesX, 6);
                        }

                        if (takenExtrae.contains(maxXString + ":" + maxYString)) {
                            continue;
                        }

                        if (contentExtraeX.length() > 0) {
                            contentExtraeX.append("\n");
                            contentExtraeY.append("\n");
                            contentExtraeType.append("\n");
                        }

                        contentExtraeX.append(maxXString);
                        contentExtraeY.append(maxYString);
                        String extraePoint = extrae.pointType.toString();
                        if (extraePoint.length() > 4) {
                            extraePoint = extraePoint.substring(0, 4);
                        }

                        contentExtraeType.append(extraePoint);
                        takenExtrae.add(maxXString + ":" + maxYString);
                    }

                    extraeXView.setText(contentExtraeX);
                    extraeYView.setText(contentExtraeY);
                    TextView typeColumn = (TextView)viewContent.findViewById(R.id.criticalsTypeColumn);
                    typeColumn.setText(contentExtraeType);
                    typeColumn.setHorizontallyScrolling(true);
                }
            } else if (hasIntersections) {
                viewContent.findViewById(R.id.criticalsLayout).setVisibility(
                    View.GONE);
            } else {
                extraeYView.setText("No criticals");
            }

            // In parametric mode the intersections table is always hidden, even when intersections
            // exist.
            if (!hasIntersections || paramMode) {
                viewContent.findViewById(R.id.intersectionsLayout).setVisibility(
                    View.GONE);
            } else {
                TextView intersectXView = (TextView)viewContent.findViewById(R.id.intersectionsXColumn);
                TextView intersectYView = (TextView)viewContent.findViewById(R.id.intersectionsYColumn);
                StringBuilder contentIntersectX = new StringBuilder();
                StringBuilder contentIntersectY = new StringBuilder();
                Graph2DTask.Form2D headerType = item.type;
                if (headerType == Graph2DTask.Form2D.Y_fX) {
                    contentIntersectX.append("x");
                    contentIntersectY.append("y");
                } else if (headerType == Graph2DTask.Form2D.R_fA) {
                    contentIntersectX.append("\u03b8");
                    contentIntersectY.append("r");
                } else if (headerType == Graph2DTask.Form2D.X_fY) {
                    contentIntersectX.append("y");
                    contentIntersectY.append("x");
                }

                // Consecutive intersections with the same sample value are listed once.
                double lastValue = Double.NEGATIVE_INFINITY;

                for (Point2D invoked : (Set<Point2D>) intersections) {
                    double maxSample = invoked.valueX;
                    if (lastValue == maxSample) {
                        continue;
                    }

                    if (contentIntersectX.length() > 0) {
                        contentIntersectX.append("\n");
                        contentIntersectY.append("\n");
                    }

                    Graph2DTask.Form2D itemType = item.type;
                    if (itemType == Graph2DTask.Form2D.R_fA) {
                        contentIntersectX.append(
                            Constants.formatFixed(
                                180.0 * maxSample / 3.141592653589793,
                                2));
                        contentIntersectX.append("/");
                        contentIntersectX.append(
                            Constants.formatSignificant(maxSample, 6));
                        contentIntersectY.append(
                            formatAngle(invoked.valueY,
                                plotDegrees, 6));
                    } else if (itemType == Graph2DTask.Form2D.X_fY) {
                        contentIntersectX.append(
                            formatAngle(maxSample, degreesY, 6));
                        contentIntersectY.append(
                            formatAngle(invoked.valueY,
                                degreesX, 6));
                    } else {
                        contentIntersectX.append(
                            formatAngle(maxSample, degreesX, 6));
                        contentIntersectY.append(
                            formatAngle(invoked.valueY,
                                degreesY, 6));
                    }

                    lastValue = maxSample;
                }

                intersectXView.setText(contentIntersectX);
                intersectYView.setText(contentIntersectY);
            }

            scrollContent.addView(viewContent);
        }

        dialogBuilder.setView(dialogContent);
        dialogBuilder.create().show();
    }

    @Override
    public void savePreferences(SharedPreferences pref) {
        SharedPreferences.Editor edit = pref.edit();
        // Positions are stored as strings because SharedPreferences has no double type, and a
        // float would lose precision.
        edit.putString("graphStepX", stepX.toString());
        edit.putString("graphStepY", stepY.toString());
        edit.putString("graphPositionX", Double.toString(offsetX));
        edit.putString("graphPositionY", Double.toString(offsetY));
        edit.putFloat("graphZoomX", zoomX);
        edit.putFloat("graphZoomY", zoomY);
        edit.putBoolean("graphIsPolar", polarMode);
        // These modes let applySettings tell whether the stored zoom still matches the current
        // scale.
        edit.putString("graphLastXScaleType",
            settings.chooseXMode(polarMode).toString());
        edit.putString("graphLastYScaleType",
            settings.chooseYMode(polarMode).toString());
        edit.apply();
    }

    protected void clearLoaders() {
        // Every loader is shut down before the array is cleared, so none keeps running
        // unreferenced.
        for (int i = 0; i < cachedValues.size(); i++) {
            Graph2DLoader obj = (Graph2DLoader)cachedValues.valueAt(i);
            obj.shutdown();
        }

        cachedValues.clear();

        if (axisTool != null) {
            axisTool.shutdown();
            // Nulling the tool makes a second call skip it.
            axisTool = null;
        }
    }

    @Override
    public synchronized void update(int pointer, String content) {
        activePointer = pointer;
        expression = content;

        // The legend label changes size with the content, so it is invalidated and realigned
        // before the redraw.
        if (model != null) {
            model.setLabel(content);
            animator.invalidateLegend();
            animator.alignLegend(model);
        }

        requestDraw();
    }

    @Override
    public void setRange(int yOffset, int height) {
        // The zoom controls are padded so they sit above the bottom area.
        zoomButtons.getZoomControls()
                   .setPadding(0, 0, 0, yOffset + height);
        bottomLineHeight = height;

        // Bounds and points are recomputed only when the offset actually moves. The height above
        // is stored on every call.
        if (yOffset - bottomLine != 0) {
            bottomLine = yOffset;
            // centerY is the middle of the area above the offset. Example: view height 1000 and
            // yOffset 200 give 400.
            centerY = (getHeight() - yOffset) / 2;
            refreshItemBounds(model);
            requestDraw();
        }
    }

    public void refreshItemBounds(LegendLayer model) {
        if (model != null) {
            List items = model.items;
            long[] itemBounds = computeBounds(5, 5);
            int itemsCount = items.size();

            // For each item, the task bounds come from the view bounds, are checked against the
            // entry, and only then are points loaded for that range. Items without a loader are
            // skipped.
            for (int i = 0; i < itemsCount; i++) {
                long[] sampleBounds;
                LegendLayer.LegendItem entry = (LegendLayer.LegendItem)
                    items.get(i);
                Graph2DLoader sampleData = entry.loader;
                if (sampleData == null) {
                    continue;
                }

                sampleBounds = computeTaskBounds(entry.task, itemBounds);
                checkBounds(entry, itemBounds, sampleBounds);
                entry.points = sampleData.loadRange(sampleBounds[0],
                    sampleBounds[1]);
            }
        }
    }

}
