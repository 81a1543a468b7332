/*
 * Draws a scrollable numeric table with a left argument column and one value column per legend
 * item, under a header row of typeset legend labels. In step mode, row n shows n × stepY; in
 * point-list mode, the rows are the points of the selected list series. setDataSeries queues a
 * LegendUpdateTask, which builds a new LegendLayer and Graph2DLoader map off the UI thread and
 * swaps them in only while its request id still equals requestCounter. Each draw runs layoutTable
 * (rows and columns derived from scrollOffset and scrollX), then drawHeaders and drawRows, which
 * read arguments and cached loader pages. Touches scroll, resize columns by dragging borders, and
 * pinch-zoom the step, which rescales scrollOffset and rebuilds every loader.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import algebra.ListResult;
import calc.expr.BigIntValue;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import us.evveno.android.c.RequestQueue;
import config.ExpressionParser;
import config.FunctionTypes;
import app.engine.FormatSettings;
import app.engine.Graph2DOptions;
import app.engine.Graph2DTask;
import app.engine.GraphBranch;
import app.engine.Page2D;
import app.engine.Page2DSet;
import app.engine.PageCache;
import app.engine.Path2D;
import app.engine.Point2D;
import eval.AlgebraMarker;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import expr.Expression;
import expr.NamedFunction;
import app.expr3.MathViewModel;
import app.expr3.TextBlock;
import measure.AngleMeasure;
import measure.MeasuredQuantity;
import plot.CurvePlotter;
import plot.ExpressionSeries;
import app.math.render.FormulaContainer;
import app.math.render.FormulaRoot;
import app.math.render.MeasureContext;
import app.math.render.OperatorBox;
import app.math.render.RowNode;
import app.math.render.Style;
import app.math.render.TokenAttributes;
import app.settings.ErrorInfo;
import app.settings.LicenseState;
import app.settings.PreferencesWrapper;
import app.settings.ScreenUtils;
import app.text.Constants;
import app.text.LabelSpec;
import formula.units.MColor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import us.evveno.android.CommonApplication;
import us.evveno.android.R;
import us.evveno.android.graph.LegendLayer.LegendItem;
import us.evveno.android.lib.LibraryManager;

/**
 * Table view whose geometry (firstRow, firstColumn, column widths) is recomputed from the scroll
 * state before every draw, so the scroll fields are the source of truth and the layout fields are
 * derived.
 */
public class Table2DView extends GraphView {
  /**
   * Runs LegendUpdateTask instances submitted by setDataSeries.
   */
  private final RequestQueue taskQueue;
  /**
   * Bumped by setDataSeries and reset; a LegendUpdateTask publishes its model only if the id it
   * captured still equals this value, so results from superseded requests are discarded.
   */
  private int requestCounter;

  private final DisplayMetrics displayMetrics;
  private final Paint gridPaint;
  private final Paint rulePaint;
  private final TextPaint dataPaint;
  private final TextPaint headerPaint;
  private final Drawable overflowIcon;
  private final Drawable headerHighlight;
  private final Drawable cellHighlight;
  /**
   * Width, in digit characters, of each value column by column index; values read from preferences
   * or set by dragging stay within 6..18, and computeColumnWidths pads new columns with 12.
   */
  private int[] digitsPerColumn;
  /**
   * Padding of the cell highlight drawable, used to enlarge highlighted cell bounds beyond the
   * text.
   */
  private final Rect cellPadding;
  /**
   * Average digit width, measured from the bounds of "000"; all column widths and drag thresholds
   * are multiples of it.
   */
  private float charWidth;
  private int headerHeight;
  private int headerWidth;
  /**
   * Gap between a column's right border and where its right-aligned text ends; also the left inset
   * of cell highlights.
   */
  private int dataStartX;
  private int rowPadding;
  private int rowHeight;
  private final int fontPadding;
  private final float fontSpacing;
  /**
   * Distance between consecutive argument rows in step mode; row n shows n × stepY, so row -3 with
   * step 0.1 shows -0.3.
   */
  private BigDecimal stepY;

  private final int iconHeight;
  private final int iconWidth;
  private GraphTableStyle style;
  private boolean sized;

  private int[] columnWidths;
  private int totalWidth;
  /**
   * Digit width of the argument column; layoutTable only raises it, and dragging the header border
   * can set it anywhere in 4..18.
   */
  private int maxDigits;

  /**
   * Index of the topmost drawn row; firstRowOffset is that row's top y in view pixels and may lie
   * above the header line.
   */
  private long firstRow;
  private int firstRowOffset;
  /**
   * First value column with any part right of the header column; columnOffset is its left x after
   * horizontal scrolling.
   */
  private int firstColumn;
  private int columnOffset;

  private boolean verticalScrolling;
  private boolean horizontalScrolling;

  private VelocityTracker velocityTracker;

  private int touchX;
  private int touchY;
  /**
   * Vertical scroll in pixels, with whole rows being scrollOffset / rowHeight; as a BigInteger it
   * is not limited to int range. Zooming and row-padding changes rescale it so the same row stays
   * in place.
   */
  private BigInteger scrollOffset;
  private int scrollX;

  /**
   * Offset captured when a fling starts; computeScroll subtracts the scroller's current y from it.
   */
  private BigInteger lastScrollOffset;

  /**
   * Set once a header selection or a new legend has been applied; onShowPress then asks for a
   * redraw on header taps.
   */
  private boolean redrawPending2;
  private boolean tapHandled;

  private PopupWindow copyPopup;
  private PopupWindow deletePopup;

  /**
   * True while a column border is being dragged; resizeColumn is -1 for the argument column or a
   * value column index, and dragValue holds the width that the release commits.
   */
  private boolean dragSelecting;
  private int dragValue;
  private float dragX;
  private float dragOriginX;
  private int resizeColumn;

  /**
   * Pinch zoom is only started in step mode; pinchSpan is the vertical distance between the two
   * pointers, scaled after each zoom step so that the next step needs a further spread.
   */
  private boolean pinching;
  private float pinchSpan;

  private final OverScroller scroller;
  private final GestureDetector gestureDetector;

  private final int touchSlop;
  private final int minFlingVelocity;
  private final int maxFlingVelocity;
  /**
   * 0 for an item's main row, 1 for the second row that "T" items add; indexOfSeriesRow adds it to
   * the item's position.
   */
  private int selectedLine;
  private int selectedSeries;
  /**
   * In point-list mode, the focused row of the argument column (selectedArg) or of the selected
   * value column (selectedValue); -1 means none, and update keeps at most one of them set.
   */
  private int selectedArg = -1;
  private int selectedValue = -1;
  /**
   * True when the selected item is a P_xy task whose first branch slope is an ExpressionSeries;
   * rowCount is then that series' number of points.
   */
  private boolean xyMode;
  private int rowCount;

  private LegendLayer model;

  /**
   * Loaders keyed by item identifier, with "T" second rows stored under the negated identifier; it
   * is replaced wholesale when a LegendUpdateTask publishes.
   */
  private SparseArray graphMap = new SparseArray<>();

  public Table2DView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Renders one cell within at most maxLength characters. An integer or decimal that is too long
   * falls back to significant-digit form, or to "###" when its double value is infinite. An
   * over-long angle is shown as a bare number in radians, or else converted to degrees with one
   * character kept for the degree sign. For example, the BigInteger 10^20 with maxLength 12 has 21
   * digits, so it is printed as formatSignificant(1e20, 12).
   */
  private String formatValue(RealValue value, int scale, int maxLength) {
    if (value instanceof BigIntValue) {
      BigInteger number = ((BigIntValue)value).getValue();
      String text = number.toString();
      if (text.length() > maxLength) {
        double doubleValue = number.doubleValue();
        if (Double.isInfinite(doubleValue)) {
          text = "###";
        }
        else {
          text = Constants.formatSignificant(doubleValue, maxLength);
        }
      }
      return text;
    }
    else if (value instanceof Decimal) {
      BigDecimal number = ((Decimal)value).getValue();
      String text = formatDecimal(number, scale);
      if (text.length() > maxLength) {
        double doubleValue = number.doubleValue();
        if (Double.isInfinite(doubleValue)) {
          text = "###";
        }
        else {
          text = Constants.formatSignificant(doubleValue, maxLength);
        }
      }
      return text;
    }
    else if (value instanceof MeasuredQuantity) {
      MeasuredQuantity quantity = (MeasuredQuantity)value;
      String text = quantity.format(true);
      if (text.length() > maxLength) {
        if (quantity.getMeasure() == AngleMeasure.RADIAN) {
          text = Constants.formatSignificant(NumberUtils.toDouble(quantity), maxLength);
        }
        else {
          quantity = AngleMeasure.DEGREE.convert(quantity);
          text = Constants.formatSignificant(NumberUtils.toDouble(quantity), maxLength - 1) + FunctionTypes.DEGREE_SYMBOL.text();
        }
      }
      return text;
    }
    else if (value instanceof DoubleValue) {
      return Constants.formatSignificant(((DoubleValue)value).getValue(), maxLength);
    }
    else {
      return value.format(true);
    }
  }

  /**
   * EXACTLY uses the spec size, AT_MOST caps the suggested minimum plus vertical padding at the
   * spec size, and UNSPECIFIED uses that sum unchanged.
   */
  private int measureHeight(int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    switch (specMode) {
      case MeasureSpec.EXACTLY:
        return specSize;
      default:
        int innerHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
        return (specMode == MeasureSpec.AT_MOST) ? Math.min(innerHeight, specSize) : innerHeight;
    }
  }

  /**
   * Same rule as measureHeight, using horizontal padding.
   */
  private int measureWidth(int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    switch (specMode) {
      case MeasureSpec.EXACTLY:
        return specSize;
      default:
        int innerWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        return (specMode == MeasureSpec.AT_MOST) ? Math.min(innerWidth, specSize) : innerWidth;
    }
  }

  /**
   * With CENTER_HORIZONTAL, the x offset is measured from the window centre, so subtracting half
   * the view width centres the popup on cellX when the view spans the window; width 1000 and cellX
   * 300 give an offset of -200.
   */
  private void showCopyMenu(float cellX, float cellY) {
    int[] location = new int[2];
    getLocationInWindow(location);
    copyPopup.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
        - getWidth() / 2 + (int)cellX + location[0], (int)cellY + location[1]);
  }

  /**
   * With END gravity, the x offset is measured from the right edge, so this offset puts the
   * popup's right edge at cellX in window coordinates when the view spans the window.
   */
  private void showDeleteMenu(float cellX, float cellY) {
    int[] location = new int[2];
    getLocationInWindow(location);
    deletePopup.showAtLocation(this, Gravity.END | Gravity.TOP,
        getWidth() - ((int)cellX + location[0]), (int)cellY + location[1]);
  }

  /**
   * Adjusts scrollX so the selected column lies between the header column and the right edge. For
   * headerWidth 100, scrollX 50, widths {200, 200} and index 1, the column spans 250..450; in a
   * 400-pixel view, scrollX becomes 50 + 450 - 400 = 100.
   */
  private void ensureSelectedVisible() {
    int newScrollX = scrollX;
    int[] widths = columnWidths;
    int index = selectedSeries;
    if (index >= 0 && index < widths.length) {
      float cellX = headerWidth - newScrollX;
      for (int i = 0; i < index; i++) {
        cellX += widths[i];
      }
      float cellRight = cellX + widths[index];
      // When the column's left edge is hidden under the header column, scroll back by that
      // overlap.
      if (cellX < headerWidth) {
        newScrollX = scrollX - headerWidth + (int)cellX;
      }
      else if (cellRight > getWidth()) {
        newScrollX = scrollX + (int)cellRight - getWidth();
      }
    }

    if (newScrollX != scrollX) {
      scrollX = newScrollX;
    }
  }

  /**
   * Picks the table colours from preferences, but only when licensed; otherwise the current style
   * is left untouched. "custom" edits the current style in place and skips colours that fail to
   * parse. The named themes replace the style from a style resource, and an unknown value keeps
   * the current style but still reapplies it.
   */
  private void loadTheme(SharedPreferences prefs) {
    if (!LicenseState.isLicensed()) {
      return;
    }
    String themeTable = prefs.getString("themeTableStyle", null);
    if (themeTable == null) {
      themeTable = "default";
    }
    switch (themeTable) {
      case "custom":
        String tableTextColor = prefs.getString("themeTableTextColor", null);
        if (tableTextColor != null) {
          try {
            style.textColor = Color.parseColor(tableTextColor);
          } catch (IllegalArgumentException e) {
          }
        }
        String tableBackgroundColor = prefs.getString("themeTableBackgroundColor", null);
        if (tableBackgroundColor != null) {
          try {
            style.backgroundColor = Color.parseColor(tableBackgroundColor);
          }catch (IllegalArgumentException e){
          }
        }
        String tableGridColor = prefs.getString("themeTableGridColor", null);
        if (tableGridColor != null) {
          try {
            style.gridColor = Color.parseColor(tableGridColor);
          } catch (IllegalArgumentException e) {
          }
        }
         String tableRuleColor = prefs.getString("themeTableRuleColor", null);
        if (tableRuleColor != null) {
          try {
            style.ruleColor = Color.parseColor(tableRuleColor);
          } catch (IllegalArgumentException e) {
          }
        }
        break;
      case "dark":
        style = GraphTableStyle.fromStyleResource(getContext(), R.style.TableStyle_Dark);
        break;
      case "default":
        style = GraphTableStyle.fromStyleResource(getContext(), R.style.TableStyle);
        break;
      case "light":
        style = GraphTableStyle.fromStyleResource(getContext(), R.style.TableStyle_Light);
        break;
    }
    applyTableStyle(style);
  }

  /**
   * Largest upward finger movement (a decrease of scrollOffset) allowed in point-list mode, which
   * stops at row 0; step mode has no limit.
   */
  private int getMaxDownScrollY() {
    return xyMode ? scrollOffset.intValue() : Integer.MAX_VALUE;
  }

  /**
   * In point-list mode, this is negative while content remains below. The limit lets scrollOffset
   * reach headerHeight + (rowCount + 2) × rowHeight - client height, which keeps the points, the
   * "+" row and one spare row reachable.
   */
  private int getMaxUpScrollY() {
    return xyMode ? getClientHeight() - headerHeight - (rowCount + 2) * rowHeight +
        scrollOffset.intValue() : -Integer.MAX_VALUE;
  }

  /**
   * Copies style colours and sizes into the paints, and tints both highlight drawables: the
   * focused state uses the secondary colour and the window-focused state uses the text colour.
   */
  private void applyTableStyle(GraphTableStyle style) {
    this.style = style;
    dataPaint.setColor(style.textColor);
    dataPaint.setTextSize(style.tableTextSize);

    gridPaint.setColor(style.gridColor);

    rulePaint.setColor(style.ruleColor);

    headerPaint.setColor(style.textColor);
    headerPaint.setTextSize(style.legendTextSize);

    androidx.core.graphics.drawable.DrawableCompat.setTint(overflowIcon, style.textColor);
    ColorStateList colors = new ColorStateList(
      new int[][] { TextBlock.ENABLED_FOCUSED_STATE, TextBlock.ENABLED_WINDOW_FOCUSED_STATE },
      new int[] { style.secondaryColor, style.textColor });
    androidx.core.graphics.drawable.DrawableCompat.setTintList(headerHighlight, colors);
    androidx.core.graphics.drawable.DrawableCompat.setTintList(cellHighlight, colors);
  }

  /**
   * Left inset of cell text: the row padding, plus one character, plus the line width.
   */
  private void updateDataStart(int rowPadding) {
    int dataStartX = rowPadding + Math.round(charWidth + dataPaint.getStrokeWidth());
    if (dataStartX != this.dataStartX) {
      this.dataStartX = dataStartX;
    }
  }

  /**
   * Rescales scrollOffset so the top row stays put when the row height changes: whole rows are
   * multiplied by the new height, and the remainder is kept. With rowHeight 40, an old padding of
   * 0, scrollOffset 130 and a new padding of 5, this gives 3 rows and 10 pixels, so 3 × 50 + 10 =
   * 160. updateRowHeight must run afterwards, because the new height is derived from the old
   * rowHeight.
   */
  private void setRowPadding(int rowPadding) {
    if (rowPadding != this.rowPadding) {
      BigInteger[] division = scrollOffset.divideAndRemainder(
          BigInteger.valueOf(rowHeight)
      );
      int height = rowHeight - this.rowPadding * 2 + rowPadding * 2;
      scrollOffset = division[1].add(division[0].multiply(
          BigInteger.valueOf(height)
      ));
      this.rowPadding = rowPadding;
      updateRowHeight();
    }
  }

  /**
   * Recomputes xyMode and rowCount for the selected item. Cell focus is clamped to the "+" row
   * (index rowCount) and reported to the listener, and focus defaults to argument 0 when nothing
   * is focused.
   */
  private void updateSelection(LegendLayer.LegendItem item) {
    xyMode = false;
    Graph2DTask task = null;
    if (item != null && (task = item.icon) != null && task.type == Graph2DTask.Form2D.P_xy) {
      List<GraphBranch> branches = task.branches;
      if (branches != null && branches.size() > 0) {
        GraphBranch branch = branches.get(0);
        if (branch.getSlope() instanceof ExpressionSeries) {
          ExpressionSeries series = (ExpressionSeries)branch.getSlope();
          xyMode = true;
          rowCount = series.size();
          if (selectedArg > rowCount) {
            selectedArg = rowCount;
            listener.onItemUpdated(item.count, "arg" + selectedArg);
          }
          if (selectedValue > rowCount) {
            selectedValue = rowCount;
            listener.onItemUpdated(item.count, "value" + selectedValue);
          }
          if (selectedArg == -1 && selectedValue == -1) {
            selectedArg = 0;
          }
          // A scroll position past the end is pulled back by the excess reported by
          // getMaxUpScrollY, so a shorter point list doesn't leave the table scrolled into empty
          // rows.
          if (scrollOffset.signum() < 0) {
            scrollOffset = BigInteger.ZERO;
          }
          else {
            BigInteger maxUpScrollY = BigInteger.valueOf(getMaxUpScrollY());
            if (maxUpScrollY.signum() > 0) {
              scrollOffset = scrollOffset.subtract(maxUpScrollY);
              if (scrollOffset.signum() < 0) {
                scrollOffset = BigInteger.ZERO;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Argument cells for rowCount rows starting at firstRow. Step mode yields (firstRow + i) × stepY
   * as exact Decimals, built by repeated addition; firstRow -2 with step 0.1 gives -0.2, -0.1,
   * 0.0, and so on. Point-list mode evaluates each point's argument expression, leaves rows
   * outside the list null, and stores NaN for results that are not real unless the slot is an
   * empty AlgebraMarker.
   */
  private RealValue[] getValuesForRows(long firstRow, int rowCount) {
    RealValue[] numbers = new RealValue[rowCount];
    if (xyMode) {
      LegendLayer.LegendItem item = model.getSelectedItem();
      Graph2DTask task = null;
      if ((task = item.icon) != null && task.type == Graph2DTask.Form2D.P_xy) {
        List<GraphBranch> branches = task.branches;
        if (branches != null && branches.size() > 0) {
          GraphBranch branch = branches.get(0);
          if (branch.getSlope() instanceof ExpressionSeries) {
            EvalContext ctx = item.detail.getProgress();
            CurvePlotter plotter = new CurvePlotter();
            ExpressionSeries series = (ExpressionSeries)branch.getSlope();
            int size = series.size();
            for (int i = 0; i < rowCount; i++) {
              long arg = firstRow + i;
              if (arg >= 0 && arg < size) {
                Expression marker = series.getArgExpression((int)arg);
                Expr value = plotter.computeValue(marker, ctx);
                if (value instanceof RealValue) {
                  value = NumberUtils.withRounding(value, FormatSettings.NumberNotation.DECIMAL);
                  if (value instanceof BigIntValue) {
                    // Integer results become Decimals so drawRows formats them through its Decimal
                    // branch.
                    value = new Decimal(new BigDecimal(((BigIntValue)value).getValue()));
                    numbers[i] = (RealValue)value;
                  }
                  else if (value instanceof Decimal) {
                    numbers[i] = (RealValue)value;
                  }
                  else {
                    numbers[i] = (RealValue)value;
                  }
                }
                else if (!(marker instanceof AlgebraMarker)) {
                  numbers[i] = DoubleValue.NAN;
                }
              }
            }
          }
        }
      }
    }
    else {
      Decimal step = new Decimal(stepY);

      RealValue number = new Decimal(new BigDecimal(firstRow).multiply(stepY));
      numbers[0] = number;
      for (int i = 1; i < rowCount; i++) {
        number = (RealValue) number.add(step);
        numbers[i] = number;
      }
    }
    return numbers;
  }

  /**
   * Value cells for one column, aligned with the values argument array. Point-list mode evaluates
   * the selected item's own value expressions per point; other items evaluate their first branch's
   * slope with task.var1 and the row's argument. Step mode samples the cached pages instead: each
   * point whose x lies in the visible rows is placed in row round(x / step).
   */
  private RealValue[] computeSeriesValues(LegendLayer.LegendItem item,
      long firstRow, int rowCount, RealValue[] values, Page2DSet pages) {
    RealValue[] numbers = new RealValue[rowCount];
    if (xyMode) {
      Graph2DTask task = item.icon;
      if (task != null) {
        List<GraphBranch> branches = task.branches;
        if (branches != null && branches.size() > 0) {
          GraphBranch branch = branches.get(0);
          EvalContext ctx = item.detail.getProgress();
          CurvePlotter plotter = new CurvePlotter();
          if (item == model.getSelectedItem()) {
            if (task.type == Graph2DTask.Form2D.P_xy) {
              if (branch.getSlope() instanceof ExpressionSeries) {
                ExpressionSeries series = (ExpressionSeries)branch.getSlope();
                Expr value;
                int size = series.size();
                for (int i = 0; i < rowCount; i++) {
                  long arg = firstRow + i;
                  if (arg >= 0 && arg < size) {
                    Expression marker = series.getValueExpression((int)arg);
                    value = plotter.evaluateWith(marker, ctx, task.var1, values[i]);
                    value = NumberUtils.roundTo(value, CurvePlotter.mathContext);
                    if (value instanceof RealValue) {
                      numbers[i] = (RealValue)value;
                    }
                    else if (!(marker instanceof AlgebraMarker)) {
                      numbers[i] = DoubleValue.NAN;
                    }
                  }
                }
              }
            }
          }
          else {
            for (int i = 0; i < rowCount; i++) {
              if (values[i] != null) {
                Expr value = plotter.evaluateWith(branch.getSlope(), ctx, task.var1, values[i]);
                value = NumberUtils.roundTo(value, CurvePlotter.mathContext);
                if (value instanceof RealValue) {
                  numbers[i] = (RealValue)value;
                }
              }
            }
          }
        }
      }
    }
    else {
      double step = stepY.doubleValue();
      if (pages != null) {
        double x, y;
        Graph2DTask.Form2D graphType = item.icon.type;
        boolean isXY = (graphType == Graph2DTask.Form2D.P_xy);
        for (Page2D page : pages) {
          List<Path2D> paths = page.getPaths();
          // Only pages that are flagged dirty, hold paths and overlap the requested rows
          // contribute.
          if (page.dirty && paths != null && paths.size() != 0) {
            long pageFirst = page.startOffset();
            long pageLast = page.endOffset();
            if (pageLast < firstRow) {
              continue;
            }
            if (pageFirst > firstRow + rowCount) {
              continue;
            }
            Path2D path = paths.get(0);
            for (Point2D pp : (Iterable<Point2D>) path) {
              x = pp.valueX;
              y = pp.valueY;
              // Snaps the sample to the nearest row, for example x = 0.30000000000000004 with step
              // 0.1 maps to row 3.
              long index = Math.round(x / step);
              if (index >= firstRow && index < firstRow + rowCount) {
                // P_xy curves may produce points between grid positions; those further than 1e-10
                // from index × step are skipped rather than shown in a neighbouring row.
                if (isXY && (Math.abs(index * step - x) > 1E-10)) {
                  continue;
                }
                if (!Double.isNaN(y)) {
                  numbers[(int)(index - firstRow)] = new DoubleValue(y);
                }
              }
            }
          }
        }
      }
    }
    return numbers;
  }

  /**
   * With a legend, the header height is the legend's vertical extent plus half a line width and
   * the legend's padding; without one, it is a single text line with an extra descent.
   */
  private void updateHeaderHeight(LegendLayer model) {
    int headerHeight;
    if (model != null) {
      float lineWidth = dataPaint.getStrokeWidth();
      headerHeight = Math.round(model.maxBottom - model.minTop + lineWidth / 2 + model.getVerticalPadding());
    }
    else {
      headerHeight = Math.round(headerPaint.descent() * 2 - headerPaint.ascent());
    }
    this.headerHeight = headerHeight;
  }

  /**
   * Derives firstRow, firstRowOffset, maxDigits, column widths and firstColumn from scrollOffset,
   * scrollX and the view size; it runs before each draw and on size changes.
   */
  private void layoutTable(int w, int h, LegendLayer model) {
    updateHeaderHeight(model);

    int bodyHeight = h - headerHeight;
    // Two extra rows cover the partial rows at the top and the bottom.
    int visibleRows = bodyHeight / rowHeight + 2;

    BigInteger[] division = scrollOffset.divideAndRemainder(
      BigInteger.valueOf(rowHeight)
    );
    if (xyMode) {
      firstRow = division[0].longValue();
      firstRowOffset = headerHeight - division[1].intValue();

      if (maxDigits < 5) {
        maxDigits = 5;
      }
    }
    else {
      firstRow = division[0].longValue();
      // In step mode, scroll offset 0 places row -2 a quarter of the way down the body; the loop
      // then steps back until the first drawn row starts at or above the header line, so no gap
      // opens under the header.
      firstRowOffset = (h - headerHeight) / 4 + headerHeight - rowHeight * 2 - division[1].intValue();
      while (firstRowOffset > headerHeight) {
        firstRow--;
        firstRowOffset -= rowHeight;
      }

      // Sizes the argument column for the larger magnitude at either end of the visible rows. For
      // example, firstRow -3 with 20 visible rows and step 0.1 gives row 17, so the label "1.7"
      // needs a width of max(3 + 1, 4) = 4.
      long row = Math.max(Math.abs(firstRow + visibleRows), Math.abs(firstRow));
      BigDecimal value = new BigDecimal(row).multiply(stepY);

      String text;
      int scale = value.scale();
      if (scale > 6) {
        text = value.movePointRight(scale).toPlainString() + "E-" + scale;
      }
      else {
        text = value.toPlainString();
      }
      int columnWidth = Math.max(text.length() + 1, 4);
      if (columnWidth > maxDigits) {
        maxDigits = columnWidth;
      }
    }

    computeColumnWidths(model);

    // Horizontal scroll is clamped after the widths change, so narrowing columns cannot leave
    // blank space on the right.
    int maxScrollX = Math.max(totalWidth - w, 0);
    if (scrollX > maxScrollX) {
      scrollX = maxScrollX;
    }
    int columnLimit = model == null ? 1 : Math.max(1, model.items.size());
    columnOffset = headerWidth - scrollX;
    firstColumn = 0;
    // Skips columns whose right edge is at or left of the header border, always keeping the last
    // legend column.
    while (columnOffset + columnWidths[firstColumn] <= headerWidth &&
        firstColumn < columnLimit - 1) {
      columnOffset += columnWidths[firstColumn];
      firstColumn++;
    }
  }

  /**
   * For example, a font spacing of 40 and a font padding of 10 with no row padding give rows 60
   * pixels high.
   */
  private void updateRowHeight() {
    rowHeight = Math.round(fontSpacing) + fontPadding * 2 + rowPadding * 2;
  }

  /**
   * Every column, the header included, gets two characters beyond its digit count; with charWidth
   * 10 and 12 digits a column is 140 pixels. digitsPerColumn is extended for new items without
   * losing stored widths, and totalWidth includes the header column.
   */
  private void computeColumnWidths(LegendLayer model) {
    int columnCount = model == null ? 1 : Math.max(1, model.items.size());
    headerWidth = Math.round(charWidth * (maxDigits + 2));
    if (digitsPerColumn.length < columnCount) {
      int[] newWidths = new int[columnCount];
      Arrays.fill(newWidths, 12);
      System.arraycopy(digitsPerColumn, 0, newWidths, 0, digitsPerColumn.length);
      digitsPerColumn = newWidths;
    }

    int[] widths = new int[columnCount];
    int width = headerWidth;
    for (int i = 0; i < columnCount; i++) {
      widths[i] = Math.round(charWidth * (digitsPerColumn[i] + 2));
      width += widths[i];
    }
    this.totalWidth = width;
    this.columnWidths = widths;
  }

  /**
   * Builds the popup toolbar shown over an enabled selected header. Action 1 only dismisses it;
   * action 2 sends the listener a new empty "P" series through onSeriesChanged when an item is
   * selected.
   */
  private void createCopyMenu() {
    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup popupContent = (ViewGroup)layoutInflater.inflate(R.layout.copy_toolbar, null);

    this.copyPopup = new PopupWindow(popupContent);
    copyPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    copyPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    copyPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
    copyPopup.setOutsideTouchable(true);
    copyPopup.setTouchInterceptor(null);
    copyPopup.setOnDismissListener(() -> {
    });

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    popupContent.setLayoutParams(params);
    Toolbar toolbar = popupContent.findViewById(R.id.copy_toolbar);
    Menu menu = toolbar.getMenu();
    menu.add(Menu.NONE, 1, Menu.NONE, R.string.function_text)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(Menu.NONE, 2, Menu.NONE, R.string.points_text)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    toolbar.setOnMenuItemClickListener((item) -> {
      int key = item.getItemId();
      switch (key) {
        case 1:
          copyPopup.dismiss();
          return true;
        case 2:
          if (listener != null) {
            LegendLayer.LegendItem legendItem = model.getSelectedItem();
            if (legendItem != null) {
              ExpressionItem series = new ExpressionItem("[]", -1);
              series.setType("P");
              listener.onSeriesChanged(series);
            }
          }
          copyPopup.dismiss();
          return true;
      }
      return false;
    });
  }

  /**
   * Builds the popup with a single delete action; it passes the selected item's count, its
   * position in the expression list, to listener.onIndexChanged.
   */
  private void createDeleteMenu() {
    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup popupContent = (ViewGroup)layoutInflater.inflate(R.layout.copy_toolbar, null);

    this.deletePopup = new PopupWindow(popupContent);
    deletePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    deletePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    deletePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
    deletePopup.setOutsideTouchable(true);
    deletePopup.setTouchInterceptor(null);
    deletePopup.setOnDismissListener(() -> {
    });

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    popupContent.setLayoutParams(params);
    Toolbar toolbar = popupContent.findViewById(R.id.copy_toolbar);
    toolbar.getMenu().add(Menu.NONE, R.id.buttonDelete, Menu.NONE, R.string.delete_button)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    toolbar.setOnMenuItemClickListener((item) -> {
      if (item.getItemId() == R.id.buttonDelete) {
        if (listener != null) {
          LegendLayer.LegendItem legendItem = model.getSelectedItem();
          if (legendItem != null) {
            listener.onIndexChanged(legendItem.count);
          }
        }
        deletePopup.dismiss();
        return true;
      }
      return false;
    });
  }

  /**
   * Draws the "var" label, the header border and the grid line under the header, then each visible
   * column's legend label, highlight and separator. Drawing is clipped to the right of the header
   * column so that scrolled columns don't cover it.
   */
  private void drawHeaders(Canvas canvas, LegendLayer model) {
    List<LegendItem> items = model == null ? null : model.items;

    int[] widths = columnWidths;
    int columnCount = model == null ? 1 : Math.min(items.size(), widths.length);
    int maxBottom = getHeight();
    int maxRight = getWidth();
    float lineWidth = dataPaint.getStrokeWidth();

    int translateY;
    float y;
    if (model != null && columnCount > 0) {
      y = -model.minTop;
      translateY = model.getPaddingTop();
    }
    else {
      y = headerHeight - headerPaint.descent() * 1.5f;
      translateY = 0;
    }
    canvas.drawText("var", headerWidth / 2f, translateY + y, headerPaint);

    gridPaint.setStrokeWidth(dataPaint.getStrokeWidth());
    canvas.drawLine(headerWidth, 0, headerWidth, maxBottom, rulePaint);
    canvas.drawLine(2, headerHeight, maxRight - 2, headerHeight, gridPaint);

    Rect clip = new Rect();
    canvas.getClipBounds(clip);
    clip.left = (int)(headerWidth + lineWidth);
    canvas.clipRect(clip);

    float x = columnOffset;
    for (int i = firstColumn; i < columnCount; i++) {
      float halfWidth = widths[i] / 2f;
      x += halfWidth;
      if (model != null && i < items.size()) {
        LegendItem legendItem = items.get(i);
        RectF bounds = legendItem.bounds;
        // Items whose legend has not been laid out only get their separator line.
        if (bounds == null) {
          x += halfWidth;
          if (x > 0) {
            canvas.drawLine(x, 0, x, maxBottom, gridPaint);
          }
          continue;
        }
        TextBlock primaryElement = legendItem.primaryElement;
        boolean isSelected = selectedSeries == legendItem.index;
        canvas.save();
        // The label is centred in the column when it fits and left-aligned otherwise. A selected
        // label also keeps clear of the icon: with halfWidth 100, a label centre at 80 and an icon
        // width of 30, translateX becomes 90. The label then ends at x + 70, which is the column's
        // right edge minus the icon width.
        float translateX = Math.min(bounds.centerX(), halfWidth);
        if (isSelected && translateX < halfWidth) {
          if (halfWidth < translateX + iconWidth) {
            translateX = Math.min(halfWidth, translateX * 2 - halfWidth + iconWidth);
          }
        }
        canvas.translate(x - translateX, y);
        canvas.getClipBounds(clip);
        // Clips the label at the column's right edge, leaving room for the icon when the column is
        // selected.
        clip.right = (int)(translateX + halfWidth) - (isSelected ? iconWidth : 0);
        canvas.clipRect(clip);
        if (headerHighlight != null) {
          if (isSelected) {
            headerHighlight.setState(TextBlock.ENABLED_FOCUSED_STATE);
            primaryElement.setFocused(true);
          }
          else {
            headerHighlight.setState(TextBlock.ENABLED_WINDOW_FOCUSED_STATE);
            primaryElement.setFocused(false);
          }
          headerHighlight.setBounds((int)bounds.left, (int)bounds.top,
              (int)Math.min(bounds.right, clip.right), (int)bounds.bottom);
          headerHighlight.draw(canvas);
        }

        boolean hasErrored = isSelected && legendItem.enabled;
        if (primaryElement != null && !hasErrored) {
          clip.right -= model.getPaddingRight();
          canvas.clipRect(clip);
          canvas.translate(primaryElement.getX(), primaryElement.getY());
          primaryElement.draw(canvas);
        }

        canvas.restore();

        // Shows the overflow icon at the right of the selected header when its item is not
        // enabled; the touch handler opens the delete menu from this same area.
        if (!legendItem.enabled && isSelected) {
          // layout marker
          int right = (int)(x + halfWidth);
          int top = (headerHeight - iconHeight) / 2;
          overflowIcon.setBounds(
              right - iconWidth, top,
              right, top + iconHeight);
          overflowIcon.draw(canvas);
        }
      }

      x += halfWidth;
      if (x > 0) {
        canvas.drawLine(x, 0, x, maxBottom, gridPaint);
      }
    }
  }

  /**
   * Draws the argument column, then each value column's cells, for all rows from firstRow down to
   * the bottom edge. In point-list mode it also outlines the editable cells and the "+" row,
   * highlighting the focused one.
   */
  private void drawRows(Canvas canvas, LegendLayer model) {
    int width = getWidth();
    int height = getHeight();
    int rowCount = Math.max((height - headerHeight) / rowHeight + 2, 0);
    int[] widths = columnWidths;

    // Baseline of the first row: its top, minus the ascent (which is negative), plus the padding
    // above the text.
    float rowPosition = firstRowOffset - dataPaint.ascent() + 1 +
        rowPadding + fontPadding;
    float lineWidth = dataPaint.getStrokeWidth();
    Rect clip = new Rect();
    canvas.getClipBounds(clip);
    clip.top = (int)(headerHeight + lineWidth / 2);
    canvas.clipRect(clip);

    dataPaint.setTextAlign(Paint.Align.RIGHT);
    dataPaint.setColor(style.textColor);
    gridPaint.setStrokeWidth(lineWidth / 2);

    RealValue[] values = getValuesForRows(firstRow, rowCount);
    // Step mode formats arguments to the step's own scale; point-list mode uses a scale of 2 and
    // falls back to significant digits when the text exceeds maxDigits.
    int scale = xyMode ? 2 : stepY.scale();
    for (int i = 0; i < rowCount; i++) {
      float x = headerWidth - charWidth;
      float y = rowPosition + i * rowHeight;
      float bottom = y + dataPaint.descent() + rowPadding + fontPadding;
      canvas.drawLine(2, bottom, width - 2, bottom, gridPaint);

      RealValue value = values[i];
      long index = i + firstRow;
      if (value != null) {
        if (value instanceof Decimal) {
          BigDecimal number = ((Decimal)value).getValue();
          String text = formatDecimal(number, scale);
          if (xyMode && text.length() > maxDigits) {
            text = Constants.formatSignificant(number.doubleValue(), maxDigits);
          }
          canvas.drawText(text, x, y, dataPaint);
        }
        else if (value instanceof MeasuredQuantity) {
          canvas.drawText(((MeasuredQuantity) value).format(true), x, y, dataPaint);
        }
        else if (value instanceof DoubleValue) {
          canvas.drawText(Constants.formatSignificant(((DoubleValue)value).getValue(), maxDigits), x, y, dataPaint);
        }
      }
      else if (xyMode && index == this.rowCount && selectedArg != this.rowCount && this.rowCount < maxPointsSize) {
        dataPaint.setColor(style.secondaryColor);
        canvas.drawText("+", x, y, dataPaint);
        dataPaint.setColor(style.textColor);
      }

      if (xyMode && (index < this.rowCount || index == this.rowCount && this.rowCount < maxPointsSize)) {
        if (index == selectedArg) {
          cellHighlight.setState(TextBlock.ENABLED_FOCUSED_STATE);
        }
        else {
          cellHighlight.setState(TextBlock.ENABLED_ACTIVE_STATE);
        }
        cellHighlight.setBounds(
            dataStartX - cellPadding.left,
            (int)(y - dataPaint.getTextSize()),
            (int)(x + cellPadding.right),
            (int)(y + dataPaint.descent() + cellPadding.bottom)
        );
        cellHighlight.draw(canvas);
      }
    }

    if (model == null || model.items.size() == 0) {
      return;
    }
    clip.left = (int)(headerWidth + lineWidth / 2);
    canvas.clipRect(clip);

    List<LegendItem> items = model.items;
    int columnCount = Math.min(items.size(), widths.length);
    boolean drewDrag = dragSelecting;
    // right starts dataStartX short of the column's left edge, so after adding each width it is
    // the x where right-aligned text ends.
    float right = columnOffset - dataStartX;
    for (int i = firstColumn; i < columnCount; i++) {
      right += widths[i];
      float ox = 0;
      int scolumn;
      // While a column is being dragged narrower, its text is shifted left by the removed
      // characters. When it is dragged wider, the current width is kept until release.
      if (drewDrag && i == resizeColumn) {
        scolumn = dragValue;
        if (scolumn < digitsPerColumn[i]) {
          ox = 0 - (digitsPerColumn[i] - scolumn) * charWidth;
        }
        else {
          scolumn = digitsPerColumn[i];
        }
      }
      else {
        scolumn = digitsPerColumn[i];
      }

      LegendItem item = items.get(i);
      RealValue[] seriesValues = computeSeriesValues(item, firstRow, rowCount, values, item.decimal);
      boolean isXYAxis = xyMode;
      boolean isSelected = isXYAxis && item == model.getSelectedItem();
      // In point-list mode, columns other than the selected one are drawn at half alpha.
      if (!isXYAxis || item == model.getSelectedItem()) {
        dataPaint.setColor(style.textColor);
      }
      else {
        dataPaint.setAlpha(128);
      }
      for (int j = 0; j < rowCount; j++) {
        float y = rowPosition + j * rowHeight;
        RealValue value = seriesValues[j];
        if (value != null) {
          canvas.drawText(formatValue(value, 0, scolumn), right + ox, y, dataPaint);
        }
        if (isSelected) {
          long index = j + firstRow;
          if (index < this.rowCount || index == this.rowCount && this.rowCount < maxPointsSize) {
            if (index == selectedValue) {
              cellHighlight.setState(TextBlock.ENABLED_FOCUSED_STATE);
            }
            else {
              cellHighlight.setState(TextBlock.ENABLED_ACTIVE_STATE);
            }
            cellHighlight.setBounds(
                (int)(right - widths[i] + dataStartX * 2 - cellPadding.left),
                (int)(y - dataPaint.getTextSize()),
                (int)(right + ox + cellPadding.right),
                (int)(y + dataPaint.descent() + cellPadding.bottom)
            );
            cellHighlight.draw(canvas);
          }
        }
      }

      // Moves the clip past this column's border so that text overflowing to the left in the next
      // column cannot paint over this one.
      clip.left = (int)(dataStartX + right);
      canvas.clipRect(clip);
    }
  }

  /**
   * Maps a view x to a legend item index. It returns -1 over the header column, over columns
   * beyond the items, and past the last column.
   */
  private int columnIndexAt(LegendLayer model, int x) {
    int[] widths = columnWidths;
    if (widths != null) {
      int columnPos = x - columnOffset;
      if (columnPos > 0) {
        for (int i = firstColumn; i < widths.length; i++) {
          if (columnPos >= 0 && columnPos <= widths[i]) {
            if (i < model.items.size()) {
              return ((LegendItem) model.items.get(i)).index;
            }
            return -1;
          }
          columnPos -= widths[i];
        }
      }
    }
    return -1;
  }

  /**
   * Converts an expression-list position into a row of the model: only level-0 items count as list
   * entries, and selectedLine is added to reach an item's second row. With levels {0, 1, 0, 0} and
   * index 1, the loop stops at row 2.
   */
  private int indexOfSeriesRow(LegendLayer model, int index) {
    int count = 0;
    for (int i = 0; i < model.items.size(); i++) {
      if (((LegendItem) model.items.get(i)).level == 0) {
        if (index == 0) {
          break;
        }
        index--;
      }
      count++;
    }
    return count + selectedLine;
  }

  /**
   * Starts a fling only if there is room in its direction; the scroller runs from y = 0 within the
   * current limits, and computeScroll applies its position relative to lastScrollOffset.
   */
  private void flingScroll(int velocity) {
    int maxDown = getMaxDownScrollY();
    int maxUp = getMaxUpScrollY();

    lastScrollOffset = scrollOffset;
    if (velocity < 0 ? (maxUp < 0) : (maxDown > 0)) {
      scroller.fling(0, 0, 0, velocity, 0, 0, maxUp, maxDown, 0, 0);
      scheduleRedrawOnUi();
    }
  }

  /**
   * Typesets the task's function as the header legend label.
   */
  private RowNode buildExpression(Graph2DTask task) {
    FormulaContainer container = new FormulaContainer(dictionary, null);
    new LabelSpec(true, MathViewModel.wrapCallbacks(container)).writeElement(task.func);
    return container.getRootNode();
  }

  /**
   * Scales above 6 are printed as the digits shifted right by scale - 1 followed by an exponent;
   * for example, 0.0000001 (scale 7) becomes "0.1E-6". The text is then localised for the decimal
   * separator.
   */
  public String formatDecimal(BigDecimal number, int scale) {
    String text;
    if (scale > 6) {
      text = number.movePointRight(scale - 1).toPlainString() + "E-" + (scale - 1);
    } else {
      text = number.toPlainString();
    }
    return Constants.localizeDecimal(text);
  }

  public String formatRowLabel(long row) {
    BigDecimal value = new BigDecimal(row).multiply(stepY);
    return formatDecimal(value, value.scale());
  }

  /**
   * Row range for the loaders: the drawn rows widened by padding on each side; firstRow 10 with 20
   * rows and padding 8 gives [2, 38].
   */
  public long[] getVisibleRange(int padding) {
    int visibleRows = (getHeight() - headerHeight) / rowHeight + 2;
    return new long[] { firstRow - padding, firstRow + visibleRows + padding };
  }

  /**
   * A double tap in step mode returns to step 0.1 with row 0 at the home position, then rebuilds
   * the loaders for the new step.
   */
  protected void resetZoom() {
    if (!xyMode) {
      stepY = new BigDecimal("0.1");
      scrollOffset = BigInteger.ZERO;
      rebuildGraphs(model);
      requestDraw();
    }
  }

  /**
   * Replaces every item's loader with a new one built for the current step, because a loader's
   * options carry the step. Each page cache holds half the requested row range, and graphMap is
   * updated under the same key.
   */
  public synchronized void rebuildGraphs(LegendLayer model) {
    if (model == null) {
      return;
    }
    List<LegendItem> items = model.items;
    long[] range = getVisibleRange(8);

    int count = items.size();
    for (int i = 0; i < count; i++) {
      LegendItem legendItem = items.get(i);
      Graph2DLoader loader = legendItem.detail;
      if (loader == null) {
        continue;
      }

      loader.shutdown();
      Graph2DOptions options = new Graph2DOptions(null, null, stepY.toPlainString(),
          FormatSettings.OutputFormat.NONE);
      PageCache pageCache = new PageCache((int)(range[1] - range[0]) / 2);
      loader = new Graph2DLoader(pageCache, loader.getFunction(), options,
          new TableGraphListener(legendItem));
      legendItem.detail = loader;
      legendItem.decimal = loader.loadRange(range[0], range[1]);
      graphMap.put(legendItem.depth, loader);
    }
  }

  protected void showProgress() {
    if (progressBar != null) {
      post(() -> progressBar.setVisibility(VISIBLE));
    }
  }

  /**
   * Shuts down every loader in graphMap and empties it.
   */
  protected void releaseGraphs() {
    for (int i = 0; i < graphMap.size(); i++) {
      Graph2DLoader loader = (Graph2DLoader)graphMap.valueAt(i);
      loader.shutdown();
    }
    graphMap.clear();
  }

  /**
   * Asks each existing loader for the currently visible range without rebuilding it;
   * computeSeriesValues reads the returned page set from the item's decimal field.
   */
  public synchronized void refreshGraphRanges(LegendLayer model) {
    if (model == null) {
      return;
    }
    List<LegendItem> items = model.items;
    int count = items.size();

    long[] range = getVisibleRange(8);
    for (int i = 0; i < count; i++) {
      LegendItem legendItem = items.get(i);
      Graph2DLoader loader = legendItem.detail;
      if (loader == null) {
        continue;
      }
      legendItem.decimal = loader.loadRange(range[0], range[1]);
    }
  }

  /**
   * Moves the step down a 1-2-5 ladder (0.1 to 0.05 to 0.02 to 0.01) based on the step's last
   * unscaled digit, and multiplies scrollOffset by the same factor so that the value at the top
   * stays in view. Zoom stops at scale 9, and steps ending in other digits are left unchanged;
   * loaders are rebuilt either way.
   */
  protected void zoomIn() {
    int scale = stepY.scale();
    if (scale < 9) {
      int unscaled = stepY.unscaledValue().remainder(BigInteger.TEN).intValue();
      if (unscaled == 1 || unscaled == 2) {
        stepY = stepY.divide(new BigDecimal(2), ROUNDING_CONTEXT);
        scrollOffset = scrollOffset.multiply(BigInteger.valueOf(2));
      }
      else if (unscaled == 5) {
        stepY = stepY.divide(new BigDecimal("2.5"), ROUNDING_CONTEXT);
        scrollOffset = scrollOffset.multiply(BigInteger.valueOf(5)).divide(BigInteger.valueOf(2));
      }
    }
    rebuildGraphs(model);
    requestDraw();
  }

  /**
   * Precision 0 means unlimited precision, and UNNECESSARY makes a division that is not exact
   * throw; dividing steps of the 1-2-5 ladder by 2 or 2.5 is always exact.
   */
  private static final MathContext ROUNDING_CONTEXT = new MathContext(0, RoundingMode.UNNECESSARY);

  /**
   * Moves the step up the 1-2-5 ladder (0.01 to 0.02 to 0.05 to 0.1) and divides scrollOffset to
   * match. stripTrailingZeros turns 0.05 × 2 = 0.10 into 0.1, so the next last-digit test sees 1
   * rather than 0.
   */
  protected void zoomOut() {
    int scale = stepY.scale();
    if (scale > -9) {
      int unscaled = stepY.unscaledValue().remainder(BigInteger.TEN).intValue();
      if (unscaled == 1 || unscaled == 5) {
        stepY = stepY.multiply(new BigDecimal(2));
        stepY = stepY.stripTrailingZeros();
        scrollOffset = scrollOffset.divide(BigInteger.valueOf(2));
      }
      else if (unscaled == 2) {
        stepY = stepY.multiply(new BigDecimal("2.5"));
        stepY = stepY.stripTrailingZeros();
        scrollOffset = scrollOffset.multiply(BigInteger.valueOf(2)).divide(BigInteger.valueOf(5));
      }
    }
    rebuildGraphs(model);
    requestDraw();
  }

  /**
   * Headers and rows each narrow the clip, so each is drawn between save and restore; the drag
   * guide line is drawn last over both.
   */
  @Override
  protected void drawGraph(Canvas canvas) {
    LegendLayer model = this.model;

    canvas.drawColor(style.backgroundColor);

    canvas.save();
    drawHeaders(canvas, model);
    canvas.restore();

    canvas.save();
    drawRows(canvas, model);
    canvas.restore();

    if (dragSelecting) {
      int h = getHeight();
      canvas.drawLine(dragX, 0, dragX, h, dataPaint);
    }
  }

  /**
   * While a fling runs, each frame derives scrollOffset from the scroller and extends the loaders
   * to the new rows.
   */
  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      int currY = scroller.getCurrY();
      scrollOffset = lastScrollOffset.subtract(BigInteger.valueOf(currY));
      refreshGraphRanges(model);
      scheduleRedrawOnUi();
    }
  }

  /**
   * Takes a copy of the item list so that later edits to the list cannot reach the background
   * task. If submitting fails, the error is published at once through the same id check.
   */
  @Override
  public synchronized void setDataSeries(ExpressionList expressions, String focusText) {
    int requestId = ++requestCounter;
    List<ExpressionItem> items = new ArrayList<>(expressions.getItems());

    LegendUpdateTask task = new LegendUpdateTask(items, requestId, expressions.getSelectedIndex());
    try {
      taskQueue.submit(task);
    }
    catch (RuntimeException e) {
      task.error = new ErrorInfo(items.toString(), e);
      task.publishResult(null);
    }
  }

  /**
   * Layout must be recomputed from the scroll state before every draw.
   */
  @Override
  protected void prepareDraw() {
    layoutTable(getWidth(), getHeight(), model);
  }

  @Override
  public int getBottomLine() {
    return bottomLine;
  }

  @Override
  public ProgressBar getProgressBar() {
    return progressBar;
  }

  public BigDecimal getStepY() {
    return stepY;
  }

  @Override
  public Paint getTextPaint() {
    return dataPaint;
  }

  /**
   * Bumping requestCounter makes any pending legend task discard its result. View changes are
   * posted so they run on the UI thread.
   */
  @Override
  public synchronized void reset() {
    requestCounter++;
    releaseGraphs();
    errorInfo = null;
    selectedSeries = 0;
    selectedLine = 0;
    stepY = new BigDecimal("0.1");
    scrollOffset = BigInteger.ZERO;
    scrollX = 0;
    post(() -> {
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      if (errorView != null) {
        errorView.setVisibility(View.GONE);
      }
      requestDraw();
    });
  }

  /**
   * An unparsable step keeps the current one. Column widths are comma-separated and clamped to
   * 6..18; a bad entry stops parsing there, so "8,30,x" keeps 8 and 18.
   */
  @Override
  public void applySettings(PreferencesWrapper prefs) {
    super.applySettings(prefs);
    String tableStep = prefs.getString("tableStepY", "0.1");
    try {
      stepY = new BigDecimal(tableStep);
    } catch (RuntimeException ignored) {
    }
    String columnDigits = prefs.getString("tableColumnDigits", null);
    if (!TextUtils.isEmpty(columnDigits)) {
      try {
        String[] items = columnDigits.split(",");
        if (digitsPerColumn.length < items.length) {
          digitsPerColumn = new int[items.length];
        }
        for (int i = 0; i < items.length; i++) {
          String s = items[i];
          digitsPerColumn[i] = Math.min(18, Math.max(6, Integer.parseInt(s)));
        }
      } catch (RuntimeException ignored) {
      }
    }
    loadTheme(prefs.getBase());
  }

  /**
   * Writes the current step and the column widths back to the given preferences, in the same
   * comma-separated form that applySettings reads.
   */
  @Override
  public void loadPreferences(SharedPreferences prefs) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("tableStepY", stepY.toString());
    int[] columnDigits = digitsPerColumn;
    if (columnDigits != null && columnDigits.length > 0) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < digitsPerColumn.length; i++) {
        if (i > 0) {
          builder.append(",");
        }
        builder.append(digitsPerColumn[i]);
      }
      editor.putString("tableColumnDigits", builder.toString());
    }
    editor.apply();
  }

  /**
   * Selection coming from the expression list. A null key selects an item's main row, "line1" its
   * second row, and "argN" or "valueN" focus a cell. In point-list mode a plain selection reports
   * the current cell focus back to the listener.
   */
  @Override
  public void update(int select, String what) {
    if (what == null) {
      selectedLine = 0;
    }
    else if (what.equals("line1")) {
      selectedLine = 1;
    }
    else if (what.startsWith("arg")) {
      selectedArg = Integer.parseInt(what.substring(3));
      selectedValue = -1;
      selectedLine = 0;
    }
    else if (what.startsWith("value")) {
      selectedValue = Integer.parseInt(what.substring(5));
      selectedArg = -1;
      selectedLine = 0;
    }
    selectedSeries = indexOfSeriesRow(model, select);
    model.setSelectedIndex(selectedSeries);
    updateSelection(model.getSelectedItem());
    if (what == null && xyMode && listener != null) {
      String key = selectedValue >= 0 ? "value" + selectedValue : "arg" + selectedArg;
      listener.onItemUpdated(select, key);
    }
    requestDraw();
  }

  /**
   * Redraws only when start + finish differs from the stored bottom line.
   */
  @Override
  public void setRange(int start, int finish) {
    int line = start + finish;
    if (line - bottomLine != 0) {
      bottomLine = line;
      requestDraw();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    releaseGraphs();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = measureWidth(widthMeasureSpec);
    int height = measureHeight(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  /**
   * State objects not written by onSaveInstanceState are passed straight to the superclass.
   * Otherwise the fields are read back in the same pairing that onSaveInstanceState uses.
   */
  @Override
  protected void onRestoreInstanceState(Parcelable superState) {
    if (!(superState instanceof Table2DState)) {
      super.onRestoreInstanceState(superState);
      return;
    }
    Table2DState state = (Table2DState)superState;
    super.onRestoreInstanceState(state.getSuperState());

    stepY = state.tableStep;
    scrollOffset = state.tableStart;
    selectedSeries = state.columnCount;
    selectedLine = state.rowCount;
    digitsPerColumn = state.hiddenColumns;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    Table2DState state = new Table2DState(superState);
    state.tableStep = stepY;
    state.tableStart = scrollOffset;
    state.columnCount = selectedSeries;
    state.rowCount = selectedLine;
    state.hiddenColumns = digitsPerColumn;
    return state;
  }

  /**
   * Setting sized releases any LegendUpdateTask that is waiting for the first size, since its row
   * range depends on the view height.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    layoutTable(w, h, model);
    sized = true;
  }

  /**
   * Multiple gestures are handled here. Taps and double taps go to the gesture detector first.
   * Touching a column border below the header drags a width, vertical and horizontal drags scroll,
   * a fling follows a vertical drag, and two pointers pinch to change row padding and the zoom
   * step.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    int x = (int)event.getX();
    int y = (int)event.getY();

    boolean handled = false;
    if (gestureDetector.onTouchEvent(event)) {
      return true;
    }
    LegendLayer model = this.model;
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        handled = true;
        touchX = x;
        touchY = y;
        if (!scroller.isFinished()) {
          scroller.forceFinished(true);
        }
        // A touch within one character of the header column border starts resizing the argument
        // column.
        if (touchY > headerHeight && Math.abs(headerWidth - touchX) <= charWidth) {
          dragSelecting = true;
          resizeColumn = -1;
          dragX = dragOriginX = headerWidth;
          dragValue = maxDigits;
          requestDraw();
        }
        else if (columnWidths != null && model != null) {
          int columnPos = firstColumn;
          float columnX = columnOffset;
          while (columnX <= touchX + charWidth && columnPos < columnWidths.length) {
            columnX += columnWidths[columnPos];
            // In the header, a tap on the icon area of the selected column whose item is not
            // enabled opens the delete menu.
            if (touchY <= headerHeight) {
              if (touchX > columnX - iconWidth && touchX < columnX
                  && !((LegendItem) model.items.get(columnPos)).enabled && selectedSeries == columnPos) {
                showDeleteMenu(columnX, headerHeight);
                break;
              }
            }
            else if (Math.abs(columnX - touchX) <= charWidth) {
              dragSelecting = true;
              resizeColumn = columnPos;
              dragX = columnX;
              dragOriginX = columnX;
              dragValue = digitsPerColumn[columnPos];
              requestDraw();
              break;
            }
            columnPos++;
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        int deltaX = touchX - x;
        int deltaY = touchY - y;
        if (pinching) {
          float span = Math.abs(event.getY(0) - event.getY(1));
          // Padding follows the pinch ratio relative to the row's content height. For a content
          // height of 60 and a span grown by 20%, the padding is 12. Past 30% of the content
          // height the step zooms in, and only the excess is kept as padding, so rows grow
          // smoothly across zoom steps.
          int deltaPadding = Math.round((rowHeight - rowPadding * 2) * (span / pinchSpan - 1));
          if (deltaPadding != rowPadding) {
            if (span > pinchSpan) {
              int maxPadding = (int)((rowHeight - rowPadding * 2) * 0.3f);
              if (deltaPadding > maxPadding) {
                if (stepY.scale() < 9) {
                  setRowPadding(Math.min(deltaPadding - maxPadding, maxPadding));
                  zoomIn();
                  pinchSpan *= 1.3f;
                }
                else {
                  setRowPadding(maxPadding);
                }
              }
              else {
                setRowPadding(deltaPadding);
              }
            }
            else {
              // Shrinking pinches stop at -15% of the content height before zooming out.
              int minPadding = - (int)((rowHeight - rowPadding * 2) * 0.15f);
              if (deltaPadding < minPadding) {
                if (stepY.scale() > -9) {
                  setRowPadding(Math.max(deltaPadding - minPadding, minPadding));  // out
                  zoomOut();
                  pinchSpan *= 0.85f;
                }
                else {
                  setRowPadding(minPadding);
                }
              }
              else {
                setRowPadding(deltaPadding);
              }
            }
            requestDraw();
          }
        }
        else if (dragSelecting) { // size grid
          if (deltaX != 0) {
            dragX -= deltaX;
            touchX = x;
            // Converts the drag distance into whole characters; with charWidth 10, dragging a
            // 12-digit border 35 pixels left rounds to 4, which gives 8 digits. The argument
            // column stays within 4..18 and value columns within 6..18.
            int columnDelta = Math.round((dragOriginX - dragX) / charWidth);
            boolean isMax = resizeColumn == -1;
            dragValue = Math.min(18, Math.max(
                isMax ? 4 : 6,
                (isMax ? maxDigits : digitsPerColumn[resizeColumn]) - columnDelta));
            requestDraw();
          }
        }
        else {
          // Vertical scrolling must pass the touch slop first and then takes priority, because a
          // horizontal scroll cannot start once vertical scrolling has begun. The slop is removed
          // from the delta so the content doesn't jump.
          if (deltaY != 0 && !verticalScrolling) {
            if (Math.abs(deltaY) >= touchSlop) {
              verticalScrolling = true;
              float slop = Math.signum(deltaY) * touchSlop;
              deltaY -= slop;
              touchY -= slop;
            }
            else {
              deltaY = 0;
            }
          }
          if (deltaX != 0 && !horizontalScrolling && !verticalScrolling) {
            if (Math.abs(deltaX) >= touchSlop) {
              horizontalScrolling = true;
              deltaX -= Math.signum(deltaX) * touchSlop * 3 / 8f;
            }
            else {
              deltaX = 0;
            }
          }
          if (horizontalScrolling && deltaX != 0) {
            scrollX += deltaX;
            if (scrollX < 0) {
              scrollX = 0;
            }
            if (scrollX > 0) {
              int maxScrollX = Math.max(totalWidth - getWidth(), 0);
              if (scrollX > maxScrollX) {
                scrollX = maxScrollX;
              }
            }
            touchX = x;
            requestDraw();
          }
          if (verticalScrolling && deltaY != 0) {
            // Clamps the delta so that a point-list never scrolls above row 0 or beyond its last
            // rows; in step mode both limits are unbounded.
            if (deltaY < 0) {
              int maxDown = - getMaxDownScrollY();
              if (deltaY < maxDown) {
                deltaY = Math.min(maxDown, 0);
              }
            } else {
              int maxUp = - getMaxUpScrollY();
              if (deltaY > maxUp) {
                deltaY = Math.max(maxUp, 0);
              }
            }
            if (deltaY != 0) {
              scrollOffset = scrollOffset.add(BigInteger.valueOf(deltaY));
            }
            touchY = y;
            refreshGraphRanges(model);
            requestDraw();
          }
        }
        handled = true;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Ending a pinch returns the rows to zero padding; setRowPadding rescales scrollOffset, so
        // the top row stays put.
        if (pinching) {
          pinching = false;
          setRowPadding(0);
          updateDataStart(0);
          requestDraw();
        }
        else if (dragSelecting) {
          dragSelecting = false;
          if (resizeColumn == -1) {
            if (dragValue != maxDigits) {
              maxDigits = dragValue;
            }
          }
          else if (dragValue != digitsPerColumn[resizeColumn]) {
            digitsPerColumn[resizeColumn] = dragValue;
          }
          requestDraw();
        }
        else if (horizontalScrolling || verticalScrolling) {
          // Velocity is measured in pixels per second, capped at the system maximum, and only
          // vertical scrolls fling.
          velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
          if (verticalScrolling) {
            int initialVelocity = (int)velocityTracker.getYVelocity();
            if (Math.abs(initialVelocity) > minFlingVelocity) {
              flingScroll(initialVelocity);
            }
            verticalScrolling = false;
          }
          if (horizontalScrolling) {
            horizontalScrolling = false;
          }
        }
        if (tapHandled) {
          tapHandled = false;
        }
        // The tracker is recycled here, so the final up event is not added to it.
        velocityTracker.recycle();
        velocityTracker = null;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        if (horizontalScrolling) {
          horizontalScrolling = false;
          requestDraw();
        }
        if (verticalScrolling) {
          verticalScrolling = false;
          requestDraw();
        }
        if (dragSelecting) {
          dragSelecting = false;
          requestDraw();
        }
        // A second pointer cancels scrolling and resizing, and starts a pinch in step mode only.
        if (!pinching && !xyMode) {
          pinchSpan = Math.abs(event.getY(0) - event.getY(1));
          if (pinchSpan != 0) {
            pinching = true;
            requestDraw();
          }
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        if (pinching) {
          pinching = false;
          setRowPadding(0);
          updateDataStart(0);
          requestDraw();
        }
        // When one of two pointers lifts, the touch anchor moves to the remaining pointer so the
        // next move does not jump.
        if (event.getPointerCount() == 2) {
          int otherIndex = (event.getActionIndex() + 1) % 2;
          touchX = (int)event.getX(otherIndex);
          touchY = (int)event.getY(otherIndex);
        }
        break;
    }
    if (velocityTracker != null) {
      velocityTracker.addMovement(event);
    }
    return handled || super.onTouchEvent(event);
  }

  /**
   * When enabled, shows the copy menu centred over the selected column, but only if that item is
   * enabled.
   */
  @Override
  public void setSelectionEnabled(boolean enabled) {
    if (enabled && model != null) {
      LegendItem item = model.getSelectedItem();
      if (item != null && item.enabled) {
        float x = columnOffset;
        int[] widths = this.columnWidths;
        int index = item.index;
        if (widths != null) {
          for (int i = firstColumn; i < index; i++) {
            x += widths[i];
          }
          if (index < widths.length) {
            x += widths[index] / 2f;
          }
        }
        showCopyMenu(x, headerHeight);
      }
    }
  }

  /**
   * Builds CSV text for the given rows: a header row with "var" and each item's input text, then
   * one line per row with a known argument. Each column is computed from a fresh page cache
   * plotted synchronously with the loader's function. Pages are marked dirty so that
   * computeSeriesValues reads them, and items without a task contribute no column.
   */
  public String exportCsv(long startRow, int rowCount) {
    BigDecimal stepY = getStepY();
    long endRow = startRow + rowCount;

    Graph2DOptions options = new Graph2DOptions(null, null, stepY.toPlainString(),
        FormatSettings.OutputFormat.UTF);
    List<LegendItem> items = model.items;
    int columnCount = items.size();
    EvalContext ctx = LibraryManager.openTable();
    CurvePlotter plotter = new CurvePlotter();
    RealValue[] args = getValuesForRows(startRow, rowCount);
    RealValue[][] columns = new RealValue[columnCount][];
    for (int col = 0; col < columnCount; col++) {
      LegendItem legendItem = items.get(col);
      Graph2DLoader loader = legendItem.detail;
      if (loader != null) {
        Page2DSet pages = new PageCache((int)(endRow - startRow)).pagesBetween(startRow, endRow);
        for (Page2D page : pages) {
          plotter.plotCurves(page, options, loader.getFunction(), ctx);
          page.dirty = true;
        }
        columns[col] = computeSeriesValues(legendItem, startRow, rowCount, args, pages);
      }
    }
    // cells are quoted when the decimal separator is a comma
    boolean quote = Constants.decimalSeparator == ',';
    StringBuilder output = new StringBuilder();
    output.append("\"var\"");
    for (int col = 0; col < columnCount; col++) {
      LegendItem legendItem = items.get(col);
      if (legendItem.icon != null) {
        output.append(",\"");
        output.append(legendItem.icon.input);
        output.append("\"");
      }
    }
    output.append('\n');
    int scale = stepY.scale();
    for (long row = startRow; row < endRow; row++) {
      int index = (int)(row - startRow);
      RealValue arg = args[index];
      if (arg != null) {
        String text = formatValue(arg, scale, maxDigits);
        if (quote) {
          output.append('"');
        }
        output.append(text);
        if (quote) {
          output.append('"');
        }
        for (int col = 0; col < columnCount; col++) {
          if (items.get(col).icon != null) {
            output.append(',');
            RealValue value = columns[col][index];
            if (value != null) {
              String cell = formatValue(value, 0, digitsPerColumn[col]);
              if (quote) {
                output.append('"');
              }
              output.append(cell);
              if (quote) {
                output.append('"');
              }
            }
          }
        }
        output.append('\n');
      }
    }
    return output.toString();
  }

  @Override
  public void setProgressBar(ProgressBar bar) {
    progressBar = bar;
  }

  /**
   * Measures text metrics from the display and theme, sets the initial step of 0.1 and zero
   * scroll, and creates the popups, the gesture detector and the scroller.
   */
  public Table2DView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Resources resources = getResources();
    displayMetrics = new DisplayMetrics();
    displayMetrics.setTo(resources.getDisplayMetrics());
    ScreenUtils.applyConfiguration(displayMetrics, resources.getConfiguration());
    // Grid, rule and text strokes are 1.5 density-independent pixels wide.
    float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);

    dataPaint = new TextPaint();
    dataPaint.setStrokeWidth(lineWidth);
    dataPaint.setAntiAlias(true);
    gridPaint = new Paint(dataPaint);
    rulePaint = new Paint(dataPaint);

    headerPaint = new TextPaint();
    headerPaint.setStrokeWidth(displayMetrics.density);
    headerPaint.setAntiAlias(true);
    headerPaint.setTextAlign(Paint.Align.CENTER);

    overflowIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.abc_ic_menu_overflow_material);
    headerHighlight = androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.abc_edit_text_material, context.getTheme());
    cellHighlight = androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.abc_edit_text_material, context.getTheme());
    applyTableStyle(GraphTableStyle.fromAttributes(context, attrs));

    stepY = new BigDecimal("0.1");
    scrollOffset = BigInteger.ZERO;
    scrollX = 0;

    Rect bounds = new Rect();
    dataPaint.getTextBounds("000", 0, 3, bounds);
    // Average digit width from the bounds of three zeros.
    charWidth = (bounds.left + bounds.right) / 3f;
    dataStartX = Math.round(charWidth + dataPaint.getStrokeWidth());
    digitsPerColumn = new int[0];
    fontSpacing = dataPaint.getFontSpacing();
    // A quarter of the font spacing is kept above and below the text in each row.
    fontPadding = Math.round(fontSpacing * 0.25f);
    updateRowHeight();

    cellPadding = new Rect();
    cellHighlight.getPadding(cellPadding);
    iconHeight = overflowIcon.getIntrinsicHeight();
    iconWidth = overflowIcon.getIntrinsicWidth();

    taskQueue = new RequestQueue(20000, true);
    gestureDetector = new GestureDetector(getContext(), new TableGestureListener());
    scroller = new OverScroller(context);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    touchSlop = configuration.getScaledTouchSlop();

    createDeleteMenu();
    createCopyMenu();
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    initRenderer();
  }

  /**
   * Maps detector gestures onto selection: a double tap resets the zoom, and a press or single tap
   * selects a header column or focuses a cell.
   */
  private final class TableGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      resetZoom();
      return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
      LegendLayer model = Table2DView.this.model;
      if (model == null) {
        return;
      }
      int x = (int)e.getX();
      int y = (int)e.getY();

      // Right of the header column, a tap in the header selects that column. A tap in the body of
      // the selected column in point-list mode focuses its value cell.
      if (x > headerWidth) {
        int column = columnIndexAt(model, x);
        if (column != -1) {
          // update model column selection
          LegendItem item = model.getItem(column);
          if (y < headerHeight) {
            if (item.index != selectedSeries) {
              selectedSeries = item.index;
              selectedLine = item.level;
              model.setSelectedIndex(selectedSeries);
              updateSelection(item);
              if (listener != null) {
                // The key sent to the listener identifies the focused cell in point-list mode, the
                // second row for level-1 items, or null for a main row.
                String key = xyMode ? (selectedValue >= 0 ? "value" + selectedValue : "arg" + selectedArg) : item.level > 0 ? "line" + item.level : null;
                listener.onItemUpdated(item.count, key);
              }
              redrawPending2 = true;

              if (item.enabled) {
                showCopyMenu(x, headerHeight);
              }
            }

            if (redrawPending2) {
              requestDraw();
            }
            tapHandled = true;
          }
          else if (xyMode && item.index == selectedSeries) {
            // Converts y into a row index. For example, firstRowOffset 50, rowHeight 40, firstRow
            // 3 and y 175 give 125 / 40 = 3, so the index is 6. Only existing points and the "+"
            // slot can be focused.
            int value = (int)((y - firstRowOffset) / rowHeight + firstRow);
            if (value != selectedValue && value >= 0 && (value < rowCount ||
                value == rowCount && rowCount < maxPointsSize)) {
              selectedValue = value;
              selectedArg = -1;
              if (listener != null) {
                listener.onItemUpdated(item.count, "value" + selectedValue);
              }
              requestDraw();
            }
          }
        }
      }
      else if (xyMode && y >= headerHeight) {
        int value = (int)((y - firstRowOffset) / rowHeight + firstRow);
        if (value != selectedArg && value >= 0 && (value < rowCount ||
            value == rowCount && rowCount < maxPointsSize)) {
          selectedArg = value;
          selectedValue = -1;
          if (listener != null) {
            LegendItem item = model.getSelectedItem();
            listener.onItemUpdated(item.count, "arg" + selectedArg);
          }
          requestDraw();
        }
      }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      onShowPress(e);
      return false;
    }
  }

  /**
   * Builds a new legend model and loader set for one setDataSeries request. Loaders from the
   * previous model are reused by identifier when their function is unchanged, and the result is
   * published under the view lock only if the request is still the latest.
   */
  private final class LegendUpdateTask extends AsyncTask<Void, Void, Void> {
    private final List<ExpressionItem> items;
    /**
     * newModel and newGraphs are filled on the worker thread and handed to the view on publish;
     * oldGraphs is a snapshot of graphMap taken at construction.
     */
    private final LegendLayer newModel;
    private final SparseArray newGraphs;
    private final SparseArray oldGraphs;
    private final int requestId;
    private ErrorInfo error;
    private final int selectionKey;

    /**
     * Runs after the new model is installed: recomputes column widths, keeps the selected column
     * on screen, and reports the cell focus if point-list mode has just become active.
     */
    private void applyLegend() {
      if (errorView != null) {
        errorView.setVisibility(errorInfo == null ? GONE : VISIBLE);
      }

      if (model != null) {
        redrawPending2 = true;

        computeColumnWidths(model);
        ensureSelectedVisible();

        boolean wasXY = xyMode;
        LegendItem selectedItem = model.getSelectedItem();
        updateSelection(selectedItem);
        if (!wasXY && xyMode && listener != null) {
          String key = selectedValue >= 0 ? "value" + selectedValue : "arg" + selectedArg;
          listener.onItemUpdated(selectedItem.count, key);
        }
      }
      requestDraw();
    }

    /**
     * Used when the result is stale: shuts down loaders that were created for this request, while
     * those reused from the old map are left running.
     */
    private void releaseNewGraphs() {
      for (int i = 0; i < newGraphs.size(); i++) {
        int key = newGraphs.keyAt(i);
        Graph2DLoader loader;
        if (oldGraphs.get(key) != newGraphs.valueAt(i)) {
          loader = (Graph2DLoader)newGraphs.valueAt(i);
          loader.shutdown();
        }
      }
    }

    /**
     * Used when the result is applied: shuts down old loaders that the new model did not reuse.
     */
    private void releaseOldGraphs() {
      for (int i = 0; i < oldGraphs.size(); i++) {
        int key = oldGraphs.keyAt(i);
        Graph2DLoader loader;
        if (newGraphs.get(key) != oldGraphs.valueAt(i)) {
          loader = (Graph2DLoader)oldGraphs.valueAt(i);
          loader.shutdown();
        }
      }
    }

    /**
     * Reuses the old loader for this identifier only when its input text equals text (two nulls
     * count as equal); otherwise it parses a new task. It then requests the visible rows and lays
     * out the legend label.
     */
    LegendItem createSeries(String text, int identifier, Style style, MeasureContext m, CurvePlotter plotter, long[] range) {
      LegendItem item = new LegendItem(newModel);
      Graph2DLoader loader = (Graph2DLoader)oldGraphs.get(identifier);
      Graph2DTask task;
      if (loader != null) {
        String text2 = loader.getFunction().input;
        if (text2 == null && text != null || text2 != null && !text2.equals(text)) {
          loader = null;
        }
      }
      if (loader == null) {
        task = plotter.parseFunctionSpec(text, LibraryManager.openTable(), null);
        Graph2DOptions options = new Graph2DOptions(null, null, stepY.toPlainString(),
            FormatSettings.OutputFormat.NONE);
        PageCache pageCache = new PageCache((int)(range[1] - range[0]) / 2);
        loader = new Graph2DLoader(pageCache, task, options, new TableGraphListener(item));
      }
      else {
        task = loader.getFunction();
      }
      newGraphs.put(identifier, loader);
      item.depth = identifier;
      item.detail = loader;
      item.decimal = loader.loadRange(range[0], range[1]);
      item.icon = task;

      RowNode legend = buildExpression(task);
      legend.setContext(style);
      legend.layout(m, null);
      item.primaryLabel = legend;
      return item;
    }

    /**
     * Builds a point-list item whose function is a flat list alternating argument and value
     * expressions, with empty AlgebraMarkers for blank slots. Without a cached loader, the
     * argument and value strings come from the series or are derived by parsing its text. With
     * one, a pending edit patches the cached list and forces a new loader.
     */
    LegendItem createGraphItem(ExpressionItem series, Style style, MeasureContext m, long[] range) throws EvalException {
      LegendItem item = new LegendItem(newModel);
      EvalContext ctx = LibraryManager.openTable();
      int identifier = series.getIdentifier();
      Graph2DLoader loader = (Graph2DLoader)oldGraphs.get(identifier);
      Graph2DTask task;
      ListResult result;
      if (loader == null) {
        ExpressionParser parser = new ExpressionParser(ctx);
        String expression = series.getText();
        List<String> argNames = series.getArgs();
        List<String> valueNames = series.getValues();
        // When the series has no stored argument and value strings, they are recovered from its
        // text, with an empty string for each blank slot, and stored back on the series.
        if (argNames == null || valueNames == null) {
          Node node;
          argNames = new ArrayList<>();
          valueNames = new ArrayList<>();
          node = parser.parse(expression);
          if (node instanceof algebra.Expression) {
            ExpressionSeries formulaSeries = new ExpressionSeries((algebra.Expression)node, null);
            try {
              formulaSeries.prepare(ctx);
            } catch (EvalException | RuntimeException e) {
              CommonApplication.getInstance().logError("Table2DView", "createGraphListItemP", e);
            }

            Node marker;
            int valueCount = formulaSeries.size();
            for (int i = 0; i < valueCount; i++) {
              marker = formulaSeries.getArgExpression(i);
              if (marker instanceof AlgebraMarker) {
                argNames.add("");
              }
              else {
                argNames.add(marker.format(true));
              }
              marker = formulaSeries.getValueExpression(i);
              if (marker instanceof AlgebraMarker) {
                valueNames.add("");
              }
              else {
                valueNames.add(marker.format(true));
              }
            }
          }
          series.setArgs(argNames);
          series.setValues(valueNames);
          series.setType("P");
        }

        List<Expression> parts = new ArrayList<>();
        for (int i = 0; i < argNames.size(); i++) {
          parts.add(parseItem(parser, argNames.get(i)));
          parts.add(parseItem(parser, valueNames.size() > i ? valueNames.get(i) : null));
        }

        result = new ListResult(parts);
        task = new Graph2DTask();
        task.input = series.getText();
        task.func = result;
        task.vars = new HashSet<>();
        task.type = Graph2DTask.Form2D.P_xy;
        task.var0 = new NamedFunction("y", null);
        task.var1 = new NamedFunction("x", null);
      }
      else {
        task = loader.getFunction();
        result = (ListResult)task.func;
        String newItem = series.getPendingText();
        if (newItem != null) {
          List<Expression> items = new ArrayList<>(result.getItems());
          ExpressionParser parser = new ExpressionParser(ctx);
          int index;
          Expression operand;
          if (newItem.startsWith("arg")) {
            index = Integer.parseInt(newItem.substring(3));
            operand = parseItem(parser, (String) series.getArgs().get(index));
            // An "argN" edit pads the list with markers up to slot 2N, replaces it, and adds an
            // empty value slot if the pair was incomplete. For two stored items, "arg2" pads to 5
            // entries, sets index 4 and adds a sixth.
            while (items.size() <= index * 2) {
              items.add(new AlgebraMarker(true));
            }
            items.set(index * 2, operand);
            if (items.size() == index * 2 + 1) {
              items.add(new AlgebraMarker(true));
            }
          }
          else if (newItem.startsWith("value")) {
            index = Integer.parseInt(newItem.substring(5));
            operand = parseItem(parser, (String) series.getValues().get(index));
            // A "valueN" edit pads the list up to slot 2N + 1 and replaces that slot.
            while (items.size() <= index * 2 + 1) {
              items.add(new AlgebraMarker(true));
            }
            items.set(index * 2 + 1, operand);
          }
          else {
            List<String> args = series.getArgs();
            List<String> vals = series.getValues();
            if (args != null && vals != null) {
              items.clear();
              for (int i = 0; i < args.size(); i++) {
                items.add(parseItem(parser, args.get(i)));
                if (vals.size() > i) {
                  items.add(parseItem(parser, vals.get(i)));
                }
                else {
                  items.add(new AlgebraMarker(true));
                }
              }
            }
          }
          result = new ListResult(items);
          // A new task object is built so that the cached loader, which keeps the old task, is not
          // changed; clearing loader makes a new one be built below.
          Graph2DTask oldTask = task;
          task = new Graph2DTask();
          task.input = oldTask.input;
          task.func = result;
          task.vars = oldTask.vars;
          task.type = oldTask.type;
          task.var0 = oldTask.var0;
          task.var1 = oldTask.var1;
          loader = null;
        }
      }

      if (loader == null) {
        ExpressionSeries formulaSeries = new ExpressionSeries(result, task.var1);
        try {
          formulaSeries.prepare(ctx);
        } catch (EvalException | RuntimeException e) {
          CommonApplication.getInstance().logError("Table2DView", "createGraphListItemP", e);
        }
        task.branches = Collections.singletonList(new GraphBranch(formulaSeries, null));

        Graph2DOptions options = new Graph2DOptions(null, null, stepY.toPlainString(),
            FormatSettings.OutputFormat.NONE);
        PageCache pageCache = new PageCache((int)(range[1] - range[0]) / 2);
        loader = new Graph2DLoader(pageCache, task, options, new TableGraphListener(item));
      }
      newGraphs.put(identifier, loader);
      item.depth = identifier;
      item.detail = loader;
      item.decimal = loader.loadRange(range[0], range[1]);
      item.icon = task;

      // The series text keeps at most four list entries followed by an ellipsis.
      if (result.size() > 4) {
        List<Expression> operands = new ArrayList<>(result.getItems().subList(0, 4));
        operands.add(new NamedFunction("\u2026", null));
        result = new ListResult(operands);
      }

      series.setText(result.format(true));

      RowNode legend = buildExpression(task);
      legend.setContext(style);
      legend.layout(m, null);
      item.primaryLabel = legend;
      return item;
    }

    /**
     * Waits in 100 ms steps until the view has a size, because the loaders' row range depends on
     * the height. It then creates an item per expression, plus a second row under the negated
     * identifier for "T" items, lays out the legend and selects the requested row. Failures are
     * recorded as error.
     */
    @Override
    protected Void doInBackground(Void... voids) {
      while(!sized && !isCancelled()) {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException ignored) {
        }
      }
      if (isCancelled()) {
        return null;
      }
      try {
        newModel.setAlignTop(true);
        newModel.setBackground(headerHighlight);
        Style style = new Style();

        style.mathColor = new MColor(Table2DView.this.style.textColor);
        style.baseSize = headerPaint.getTextSize();
        style.cramped = false;
        style.compact = true;

        MeasureContext m = new MeasureContext(displayMetrics);
        CurvePlotter plotter = new CurvePlotter();

        long[] range = getVisibleRange(8);
        for (int i = 0; i < items.size(); i++) {
          ExpressionItem expressionItem = items.get(i);
          int identifier = expressionItem.getIdentifier();
          String text = expressionItem.getText();
          String type = expressionItem.getType();
          if ("P".equals(type)) {
            LegendItem item = createGraphItem(expressionItem, style, m, range);
            item.series = expressionItem;
            item.count = i;
            newModel.items.add(item);
          }
          else {
            LegendItem item = createSeries(text, identifier, style, m, plotter, range);
            item.series = expressionItem;
            item.count = i;
            newModel.items.add(item);

            if ("T".equals(type)) {
              item = createSeries(expressionItem.getLine1(), -identifier, style, m, plotter, range);
              item.series = expressionItem;
              item.count = i;
              item.level = 1;
              newModel.items.add(item);
            }
          }
        }
        // When the history limit allows another entry, a last item with empty text is shown as an
        // enabled "+" label.
        if (maxHistorySize == 0 || maxHistorySize > items.size()) {
          TokenAttributes attributes = new TokenAttributes();
          attributes.mathColor = new MColor(Table2DView.this.style.secondaryColor);
          OperatorBox node = new OperatorBox(attributes, "+", OperatorBox.Form.Infix);
          FormulaRoot formulaRoot = new FormulaRoot();
          RowNode rowNode = new RowNode(formulaRoot);
          rowNode.setChild(node);

          rowNode.setContext(style);
          rowNode.layout(m, null);
          int count = newModel.items.size();
          LegendItem item = (LegendItem) newModel.items.get(count - 1);
          if (item.series.getText().length() == 0) {
            item.primaryLabel = rowNode;
            item.enabled = true;
          }
        }

        newModel.setContext(style);
        newModel.layout(m, null);
        int selectedIndex = indexOfSeriesRow(newModel, selectionKey);
        newModel.setSelectedIndex(selectedIndex);
      } catch (Exception e) {
        if (!isCancelled()) {
          CommonApplication.getInstance().logError("Table2DView", "UpdateLegendTask", e);
          error = new ErrorInfo(items.toString(), e);
        }
      }
      catch (StackOverflowError | NoSuchMethodError e) {
        CommonApplication.getInstance().logError("Table2DView", "UpdateLegendTask", e);
        error = new ErrorInfo(items.toString(), e);
      }
      return null;
    }

    /**
     * Applies the result under the view lock only while its id is still current. A stale result
     * shuts down its own new loaders, and a cancelled task takes the onCancelled path.
     */
    protected void publishResult(Void result) {
      if (!isCancelled()) {
        synchronized (Table2DView.this) {
          if (requestId == requestCounter) {
            errorInfo = error;
            model = newModel;
            graphMap = newGraphs;
            selectedSeries = newModel.getSelectedIndex();
            releaseOldGraphs();
            applyLegend();
          }
          else {
            releaseNewGraphs();
          }
        }
      }
      else {
        onCancelled();
      }
    }

    /**
     * A null or empty string becomes an empty AlgebraMarker, which marks a blank slot in a point
     * list.
     */
    Expression parseItem(ExpressionParser parser, String argName) throws EvalException {
      if (argName == null || argName.length() == 0) {
        return new AlgebraMarker(true);
      }
      Node node = parser.parse(argName);
      return (Expression) parser.toOperand(node);
    }

    /**
     * A cancelled task still installs whatever model it built if it is the latest request, but
     * with a "Timeout" error.
     */
    @Override
    protected void onCancelled() {
      synchronized (Table2DView.this) {
        if (requestId == requestCounter) {
          errorInfo = new ErrorInfo("Timeout");
          model = newModel;
          graphMap = newGraphs;
          selectedSeries = newModel.getSelectedIndex();
          releaseOldGraphs();
          applyLegend();
        }
        else {
          releaseNewGraphs();
        }
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      publishResult(result);
    }

    /**
     * Snapshots graphMap when the task is created, so that reuse decisions refer to the model that
     * was current at that time.
     */
    private LegendUpdateTask(List<ExpressionItem> items, int requestId, int selectionKey) {
      this.items = items;
      this.requestId = requestId;
      this.selectionKey = selectionKey;
      newModel = new LegendLayer();
      newGraphs = new SparseArray();
      oldGraphs = new SparseArray();
      SparseArray graphMap = Table2DView.this.graphMap;
      for (int i = 0; i < graphMap.size(); i++) {
        int key = graphMap.keyAt(i);
        oldGraphs.put(key, (Graph2DLoader)graphMap.valueAt(i));
      }
    }
  }

  /**
   * Loader callbacks for one legend item: busy shows the progress bar, idle posts a UI refresh,
   * and errors are stored on the item.
   */
  private final class TableGraphListener implements InterceptListener {
    LegendItem item;

    TableGraphListener(LegendItem item) {
      this.item = item;
    }

    @Override
    public void onBusy() {
      showProgress();
    }

    @Override
    public void onIdle() {
      post(new TableVisibilityUpdater());
    }

    @Override
    public void onPoints(Page2D page) {
    }

    @Override
    public void onIntersected(Page2D page, Page2D offsetPage) {
    }

    @Override
    public void onError(ErrorInfo error) {
      item.text = error;
      scheduleRedraw();
    }

    @Override
    public void onSpecials(Page2D page) {
    }
  }

  /**
   * Runs on the UI thread once a loader is idle: hides progress, shows the error view only if a
   * legend error is set, and redraws.
   */
  private final class TableVisibilityUpdater implements Runnable {
    @Override
    public void run() {
      if (progressBar != null) {
        progressBar.setVisibility(GONE);
      }
      if (errorView != null) {
        errorView.setVisibility(errorInfo != null ? VISIBLE : GONE);
      }
      requestDraw();
    }
  }
}
