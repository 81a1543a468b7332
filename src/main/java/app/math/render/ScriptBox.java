/*
 * Lays out and draws a base group together with up to two extra group boxes, firstBox and
 * secondBox, arranged around it as style.alignment2 selects and joined by rules, arcs or ":" and
 * "=" operators. setContext detaches the group's first two children into these boxes, so the
 * superclass lays out only the rest. layout runs the superclass layout, records the base's bounds,
 * lays out each extra box and places it relative to that base, then shifts the group by
 * initialOffset and widens the bounds. draw paints the scripts and connectors from the positions
 * and bounds that layout stored, so layout must run before draw.
 */
package app.math.render;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

public class ScriptBox extends StackBox {
  protected AbstractGroupLayout firstBox;
  protected AbstractGroupLayout secondBox;
  protected RowAttributes style;
  /**
   * Group bounds captured right after the superclass layout, before the scripts are placed; both
   * layout and draw read them.
   */
  private  RectF baseBounds;
  private RectF firstBounds;
  /**
   * Created in layout only for some alignments; draw uses its paint for the extra lines and arcs.
   */
  private LineElement connector;
  /**
   * Created only for the rightRight alignment.
   */
  private OperatorBox colonNode;
  private OperatorBox equalNode;

  public ScriptBox(RowAttributes style) {
    super(style);
    this.style = style;
  }

  /**
   * Each call removes up to two more children from the group's own list, so calling it twice would
   * detach the next two children as well.
   */
  @Override
  public void setContext(Style ctx) {
    List children = group.getChildren();
    if (children.size() > 0) {
      firstBox = (AbstractGroupLayout) children.remove(0);
    }
    if (children.size() > 0) {
      secondBox = (AbstractGroupLayout) children.remove(0);
    }
    // The detached boxes are no longer in the group, so they receive the context through the
    // explicit calls below.
    super.setContext(ctx);
    if (firstBox != null) {
      firstBox.setContext(ctx);
    }
    if (secondBox != null) {
      secondBox.setContext(ctx);
    }
  }

  @Override
  public void layout(MeasureContext mc, LayoutBox parent) {
    // For leftTop and rightTop, secondBox and a new connector go back into the group before the
    // superclass layout so they stack above the base. Inserting the connector and then secondBox
    // at index 0 gives the order secondBox, connector, original rows, which is why those cases
    // read the base's first row from index 2.
    if ((style.alignment2 == RowAttributes.RowAlignment.leftTop
        || style.alignment2 == RowAttributes.RowAlignment.rightTop)
        && secondBox != null) {
      MatrixStyle attributes = new MatrixStyle();
      connector = new LineElement(attributes);
      connector.setContext(context);
      group.children.add(0, connector);
      group.children.add(0, secondBox);
      // Nulling secondBox stops the later steps from laying it out or placing it a second time.
      secondBox = null;
    }
    super.layout(mc, parent);
    baseBounds = group.getBounds();
    if (firstBox != null) {
      firstBox.layout(mc, this);
      // Each extra box is laid out with its own column widths and the shared spacing.
      firstBox.layoutWithWidths(firstBox.getWidths(), spacing, this.attributes.side);
    }
    if (secondBox != null) {
      secondBox.layout(mc, this);
      secondBox.layoutWithWidths(secondBox.getWidths(), spacing, this.attributes.side);
    }
    float initialOffset;
    if (firstBox != null) {
      firstBounds = firstBox.getBounds();
      // Each case sets initialOffset, the distance the base group shifts right, and places the
      // scripts in this box's coordinates, using the base's first-row y plus group.y so they share
      // its baseline.
      switch (style.alignment2) {
        // Places base : firstBox = secondBox on the baseline of the group's first row. With
        // baseBounds.left -2, base width 20, spacing 8, colon width 4 and firstBox width 10, the
        // colon lands at 22, firstBox at 28 and "=" at 40.
        case rightRight: {
          initialOffset = 0.0F - baseBounds.left;
          // Gaps of a quarter spacing separate base, colon, firstBox, "=" and secondBox.
          float currentX = baseBounds.width() + (spacing / 4);
          float currentBase = ((AbstractGroupLayout) group.children.get(0)).y + group.y;
          colonNode = new OperatorBox(new TokenAttributes(), ":", OperatorBox.Form.Infix);
          colonNode.setContext(context);
          colonNode.layout(mc, this);
          RectF colonBounds = colonNode.getBounds();
          colonNode.x = currentX;
          colonNode.y = currentBase;
          float firstBoxX = currentX + (colonBounds.width()
                  + (spacing / 4));
          firstBox.x = firstBoxX;
          firstBox.y = currentBase;
          equalNode = new OperatorBox(new TokenAttributes(), "=", OperatorBox.Form.Infix);
          equalNode.setContext(context);
          equalNode.layout(mc, this);
          RectF equalBounds = equalNode.getBounds();
          float equalX = firstBoxX + (firstBounds.width() + (spacing / 4));
          equalNode.x = equalX;
          equalNode.y = currentBase;
          float secondBoxX = equalX + (equalBounds.width() + (spacing / 4));
          secondBox.layoutWithWidths(secondBox.getWidths(), spacing, this.attributes.side);
          RectF secondBoxBounds = secondBox.getBounds();
          secondBox.x = secondBoxX;
          secondBox.y = currentBase;
          // The right edge is set absolutely to the end of secondBox, not widened.
          bounds.right = secondBox.x + secondBoxBounds.width();
          break;
        }
        // firstBox goes to the right of the base, and secondBox goes under it at the same x;
        // firstBoxX holds a y value (row y plus group.y).
        case mediumStackedRightRight: {
          initialOffset = 0.0F - baseBounds.left;
          float firstBoxLeft = baseBounds.width() + spacing + initialOffset;
          float firstBoxX = ((AbstractGroupLayout) group.children.get(0)).y + group.y;
          firstBox.x = firstBoxLeft;
          firstBox.y = firstBoxX;
          MatrixStyle attributes = new MatrixStyle();
          connector = new LineElement(attributes);
          connector.setContext(context);
          connector.layoutSized(style.alignment, firstBox.getHeight(), 0);
          connector.layout(mc, this);
          secondBox.layoutWithWidths(secondBox.getWidths(), spacing, this.attributes.side);
          RectF secondBoxBounds = secondBox.getBounds();
          secondBox.x = firstBoxLeft;
          if (group.children.size() > 1) {
            secondBox.y = ((AbstractGroupLayout) group.children.get(1)).y + group.y;
          } else {
            // With no second row, secondBox sits one rowGap below firstBox: for firstBounds.bottom
            // 6, firstBox.y 20, rowGap 4 and a secondBox top of -10, y is 40, so its top lands at
            // 30, four below firstBox's bottom at 26.
            secondBox.y = firstBounds.bottom + firstBox.y + group.rowGap - secondBoxBounds.top;
          }
          RectF connectorBounds = connector.getBounds();
          connectorBounds.left = firstBounds.left;
          connectorBounds.right = Math.max(firstBounds.right, (secondBoxBounds.right)) + spacing;
          connector.x = firstBoxLeft - (spacing / 2.0F);
          connector.y = firstBoxX + firstBounds.bottom + group.rowGap;
          // Widens by whichever script is wider, plus one and a half spacings.
          bounds.right += Math.max(firstBounds.width(), secondBoxBounds.width() - firstBounds.left)
                  + (spacing * 3.0F / 2.0F);
          bounds.bottom = Math.max(bounds.bottom, secondBox.y + secondBoxBounds.bottom);
          break;
        }
        // firstBox sits left of the base on the original first row (index 2); this case relies on
        // the connector created before the superclass layout. The base shifts right by firstBox's
        // width plus 1.5 spacing.
        case leftTop: {
          initialOffset = 0.0F;
          RectF connectorBounds = connector.getBounds();
          connectorBounds.left = connectorBounds.left - (1.0F * spacing * 5 / 4);
          connectorBounds.right = baseBounds.right;
          initialOffset -= baseBounds.left;
          initialOffset += firstBounds.width() + spacing * 1.5F;
          bounds.right += firstBounds.width() + spacing * 1.5F;
          float firstBoxX = ((AbstractGroupLayout) group.children.get(2)).y + group.y;
          firstBox.x = -firstBounds.left;
          firstBox.y = firstBoxX;
          break;
        }
        // firstBox is placed half a spacing from the left edge and secondBox under it; the base is
        // shifted right past both.
        case stackedLeftLeft: {
          float firstBoxLeft = spacing / 2 - firstBounds.left;
          float firstBoxX = ((AbstractGroupLayout) group.children.get(0)).y + group.y;
          firstBox.x = firstBoxLeft;
          firstBox.y = firstBoxX;
          MatrixStyle attributes = new MatrixStyle();
          connector = new LineElement(attributes);
          connector.setContext(context);
          connector.layoutSized(style.alignment, firstBox.getHeight(), 0);
          connector.layout(mc, this);
          secondBox.layoutWithWidths(secondBox.getWidths(), spacing, this.attributes.side);
          RectF secondBoxBounds = secondBox.getBounds();
          secondBox.x = firstBoxLeft;
          if (group.children.size() > 1) {
            secondBox.y = ((AbstractGroupLayout) group.children.get(1)).y + group.y;
          } else {
            secondBox.y = firstBounds.bottom + firstBox.y + group.rowGap - secondBoxBounds.top;
          }
          RectF connectorBounds = connector.getBounds();
          connectorBounds.left = firstBounds.left;
          connectorBounds.right = firstBounds.right + spacing;
          connector.x = firstBoxLeft - (spacing / 2.0F);
          connector.y = firstBoxX + firstBounds.bottom + group.rowGap;
          float margin1 = firstBounds.width();
          // shift the box with fewer rows so both scripts line up
          int delta = (firstBox.getHeight() - secondBox.getHeight());
          // delta is taken from getHeight. Example: heights 3 and 1, first column width 10 and
          // spacing 8 give delta 2, so secondBox moves right by 2 × 18 = 36; a negative delta
          // moves firstBox instead and widens the connector and margin.
          if (delta > 0) {
            secondBox.x += delta * ((Float) firstBox.getWidths().get(0) + spacing);
          } else if (delta < 0) {
            float margin2 = -delta * ((Float) firstBox.getWidths().get(0) + spacing);
            firstBox.x += margin2;
            margin1 += margin2;
            connectorBounds.right += margin2;
          }
          // The base starts after the scripts' margin plus 1.5 spacing, corrected for its own left
          // bearing.
          initialOffset = (spacing * 3.0F / 2.0F) + margin1 - baseBounds.left;
          bounds.right += margin1 + (spacing * 3.0F / 2.0F);
          bounds.bottom = Math.max(bounds.bottom, secondBox.y + secondBoxBounds.bottom);
          break;
        }
        // firstBox goes left of the base and secondBox right of it, all on the first row's
        // baseline; draw adds arcs around them.
        case leftRight2: {
          initialOffset = 0.0F;
          MatrixStyle attributes = new MatrixStyle();
          connector = new LineElement(attributes);
          connector.setContext(context);
          connector.layout(mc, this);
          // creates a space equal to the width of the firstBox + 3/2 the space plus
          // whatever will align the left side of firstBox with the left side of
          // the group text
          initialOffset += firstBounds.width() + (spacing * 3.0F / 2) - baseBounds.left;
          bounds.right += firstBounds.width() + (spacing * 3.0F / 2);
          float firstBoxX = ((AbstractGroupLayout) group.children.get(0)).y + group.y;
          firstBox.x = 0 - firstBounds.left;
          firstBox.y = firstBoxX;
          secondBox.layoutWithWidths(secondBox.getWidths(), spacing, this.attributes.side);
          RectF secondBoxBounds = secondBox.getBounds();
          // Example: firstBox width 10, spacing 8 and baseBounds.left -2 give initialOffset 24;
          // with a first row 20 wide, secondBox.x = 24 + 20 + 12 - 2 = 54.
          secondBox.x = initialOffset + ((AbstractGroupLayout) group.children.get(0))
                  .getBounds().width() + (spacing * 3.0F / 2) + baseBounds.left - 0.0F;
          secondBox.y = firstBoxX;
          bounds.right = secondBox.x + secondBoxBounds.width();
          break;
        }
        // firstBox goes right of the base on the original first row (index 2); the connector is
        // stretched across the base and firstBox.
        case rightTop: {
          initialOffset = 0.0F;
          RectF connectorBounds = connector.getBounds();
          connectorBounds.left = baseBounds.left;
          connectorBounds.right = baseBounds.right + firstBounds.width() + spacing;
          initialOffset += baseBounds.left * -1;
          bounds.right += firstBounds.width() + spacing;
          float firstBoxX = ((AbstractGroupLayout) group.children.get(2)).y + group.y;
          firstBox.x = baseBounds.right + spacing - firstBounds.left + initialOffset;
          firstBox.y = firstBoxX;
          break;
        }
        // Other alignments leave the base unshifted and firstBox where its own layout left it.
        default: {
          initialOffset = 0.0F;
        }
      }
    } else {
      initialOffset = 0.0F;
    }
    group.x = initialOffset;
    // Moves the bounds horizontally so their left edge is at 0; the vertical extent is unchanged.
    bounds.offset(-bounds.left, 0.0F);
  }

  @Override
  public void draw(Canvas canvas) {
    // The base is drawn first, then firstBox and each alignment's extras inside a single
    // save/restore. Lines drawn before a case undoes the firstBox translation are in firstBox's
    // coordinates.
    super.draw(canvas);
    float x, y;
    canvas.save();
    canvas.translate(firstBox.x, firstBox.y);
    firstBox.draw(canvas);
    switch (style.alignment2) {
      case rightRight:
        canvas.translate(-firstBox.x, -firstBox.y);
        canvas.translate(colonNode.x, colonNode.y);
        colonNode.draw(canvas);
        canvas.translate(-colonNode.x, -colonNode.y);
        canvas.translate(equalNode.x, equalNode.y);
        equalNode.draw(canvas);
        canvas.translate(-equalNode.x, -equalNode.y);
        canvas.translate(secondBox.x, secondBox.y);
        secondBox.draw(canvas);
        canvas.translate(-secondBox.x, -secondBox.y);
        break;
      case stackedLeftLeft:
        // A vertical rule half a spacing right of firstBox, running from its top to this box's
        // bottom, converted into firstBox's frame by subtracting firstBox.y.
        x = firstBounds.right + (spacing / 2);
        y = firstBounds.top;
        float lineEnd = bounds.bottom - firstBox.y;
        canvas.drawLine(x, y, x, lineEnd, connector.paint);
        canvas.translate(-firstBox.x, -firstBox.y);
        canvas.translate(connector.x, connector.y);
        connector.draw(canvas);
        canvas.translate(-connector.x, -connector.y);
        canvas.translate(secondBox.x, secondBox.y);
        secondBox.draw(canvas);
        canvas.translate(-secondBox.x, -secondBox.y);
        break;
      case mediumStackedRightRight:
        // A vertical rule half a spacing left of firstBox, down to secondBox's bottom expressed in
        // firstBox's frame.
        x = firstBounds.left - (spacing / 2);
        y = firstBounds.top;
        canvas.drawLine(x, y, x, secondBox.y - firstBox.y + secondBox.getBounds().bottom, connector.paint);
        canvas.translate(-firstBox.x, -firstBox.y);
        canvas.translate(connector.x, connector.y);
        connector.draw(canvas);
        canvas.translate(-connector.x, -connector.y);
        canvas.translate(secondBox.x, secondBox.y);
        secondBox.draw(canvas);
        canvas.translate(-secondBox.x, -secondBox.y);
        break;
      case rightTop:
        // Draws an L shape: a vertical rule left of firstBox reaching one rowGap above and below
        // it, then a horizontal rule along the bottom to firstBox's right edge.
        x = firstBounds.left - (spacing / 2);
        y = firstBounds.top - group.rowGap;
        float lineBottom = firstBounds.bottom + group.rowGap;
        canvas.drawLine(x, y, x, lineBottom, connector.paint);
        canvas.drawLine(x, lineBottom, firstBounds.right, lineBottom, connector.paint);
        break;
      case leftTop:
        // After the translations only the vertical firstBox.y offset remains, so x is measured
        // from this box's left edge while y follows firstBox. The arc starts at 270° and sweeps
        // 180° clockwise through 0°, drawing the right half of the oval; with spacing 8 and x 30
        // the oval spans 14 to 26.
        x = group.x + baseBounds.left;
        y = firstBounds.top - group.rowGap;
        // This local named bounds hides the field for the rest of the switch, so the assignment in
        // leftRight2 changes this local and not the box's bounds.
        RectF bounds = new RectF(x - (8 * spacing / 4), y, x - (spacing * 2 / 4),
                firstBounds.bottom + group.rowGap);
        canvas.translate(-firstBox.x, -firstBox.y);
        canvas.translate(0, firstBox.y);
        canvas.drawArc(bounds, 270, 180, false, connector.paint);
        break;
      case leftRight2:
        canvas.translate(-firstBox.x, -firstBox.y);
        canvas.translate(0.0F, firstBox.y);
        x = group.x + baseBounds.left;
        y = firstBounds.top;
        bounds = new RectF(x - (8 * spacing / 4), y, x - (spacing * 2 / 4),
                firstBounds.bottom);
        canvas.drawArc(bounds, 270, 180, false, connector.paint);
        // The translation is relative to the current vertical firstBox.y offset, so subtracting
        // firstBox.y places the canvas at secondBox's position.
        canvas.translate(secondBox.x, secondBox.y - firstBox.y);
        secondBox.draw(canvas);
        // In secondBox's frame, sweeping 180° from 90° draws the left half of an oval spanning
        // from one spacing left of its origin to half a spacing right of it.
        x = 0 - (spacing * 4 / 4);
        y = firstBounds.top;
        bounds = new RectF(x, y, (spacing * 2 / 4) + 0.0F, firstBounds.bottom);
        canvas.drawArc(bounds, 90, 180, false, connector.paint);
        break;
    }
    // restore undoes every translation, including those left in place by the rightTop and leftTop
    // cases.
    canvas.restore();
  }
}
