/*
 * Wraps an expression row into vertically stacked ExpressionGroupView lines and draws them onto a
 * Canvas, along with a background, focus frames, selection handles and a stretchy selection
 * cursor. layoutChildren walks the row tree depth-first, fills lines until the width runs out and
 * applies operator break policies; layout then positions the finished lines and sizes the block,
 * so it runs on their result. setSelection maps character indices to a selected leaf from the list
 * given to setElements, and to a focus element from the named-element map filled during wrapping.
 * It can also snap the caret back through the Expression. draw recomputes the caret and handle
 * positions and visibility flags that the getters report afterwards.
 */
package app.expr3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import editing.BoxMetrics;
import app.settings.ErrorInfo;
import formula.units.MColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import app.math.render.FractionElement;
import app.math.render.LayoutAttributes;
import app.math.render.LayoutBox;
import app.math.render.MeasureContext;
import app.math.render.NumberBox;
import app.math.render.OperatorBox;
import app.math.render.OverNode;
import app.math.render.RowNode;
import app.math.render.SeparatedRow;
import app.math.render.SpaceBox;
import app.math.render.Style;
import app.math.render.SubNode;
import app.math.render.SubSupNode;
import app.math.render.SupNode;
import app.math.render.TokenAttributes;
import app.math.render.UnderElement;
import app.math.render.UnderOverBox;

/** Text block that wraps an expression into lines and draws handles, carets and focus. */
public class TextBlock extends LayoutBox {

    /**
     * Drawable state sets used below: window-focused for an unfocused background, focused for the
     * selected or hovered item, and active for every other framed item.
     */
    public static final int[] ENABLED_WINDOW_FOCUSED_STATE = {android.R.attr.state_enabled, android.R.attr.state_window_focused};
    public static final int[] ENABLED_FOCUSED_STATE = {android.R.attr.state_enabled, android.R.attr.state_focused,
            android.R.attr.state_window_focused};
    public static final int[] ENABLED_SELECTED_STATE = {android.R.attr.state_enabled, android.R.attr.state_selected,
            android.R.attr.state_window_focused};
    public static final int[] ENABLED_ACTIVE_STATE = {android.R.attr.state_enabled, android.R.attr.state_active,
            android.R.attr.state_window_focused};
    public static final int[] ENABLED_CHECKED_STATE = {android.R.attr.state_enabled, android.R.attr.state_checked,
            android.R.attr.state_window_focused};

    /**
     * When true, draw strokes debug rectangles around each line and around the whole block.
     */
    protected static boolean DEBUG_DRAW = false;

    /**
     * Set in setContext. During a draw pass it is applied to highlighted elements and the pivot
     * element, which are reset to transparent once the lines are drawn.
     */
    private MColor caretColor;

    /**
     * Receives setSelStart/setSelEnd when setSelection snaps the caret or selectNamed picks an
     * element. Its horizontal shift follows setX.
     */
    public Expression caret;

    /** Width to wrap text within. */
    public int width;

    /** Width remaining after wrapping. */
    private int remainingWidth;

    /**
     * Set by a NoBreak operator or an empty NoBreak space. The next element then gets moveBreak,
     * which keeps it on the current line even when it overflows.
     */
    private boolean noBreakPending;

    /**
     * Set by a NewLine operator that breaks after itself, so the following element is forced onto
     * a new line. newLine clears it.
     */
    private boolean newLinePending;

    /**
     * Item index in the current line where it may be split, recorded at a GoodBreak operator. Zero
     * means no candidate, and newLine resets it to zero.
     */
    private int pendingBreakIndex;

    /**
     * When true, focus frames surround whole lines rather than elements, and newLine registers
     * each line as a named element. Per-element handles are not drawn and pending-break splitting
     * is skipped.
     */
    private boolean focusWrapped = false;

    public boolean wrapped;

    /**
     * Caret and handle values are recomputed on every draw call, relative to this block's absolute
     * position.
     */
    private boolean caretVisible;
    private float caretX;
    private float caretY;

    private boolean startHandleVisible;
    private boolean endHandleVisible;

    private float startHandleX;
    private float startHandleY;

    private float endHandleX;
    private float endHandleY;

    /** Currently selected element. */
    protected LayoutBox selectedElement;

    /** Currently focused element. Automatically
     * updated on selection change. */
    protected LayoutBox focusElement;

    /**
     * Element found by findStructuredParent while the structural bit is set. It is tinted with the
     * caret color during draw unless its metrics mark it.
     */
    protected LayoutBox pivotElement;
    /**
     * An element with extra info whose extra info matches this one gets its handle drawn in the
     * focused state.
     */
    protected LayoutBox hoverElement;

    /** Start character index of selection. May be -1. */
    private int selectionStart = -1;

    /** End character index of selection. May be -1. */
    private int selectionEnd = -1;

    /** Background drawable to draw for composite expression. */
    private Drawable backgroundDrawable;

    /** Drawable to use for start handle. */
    private Drawable startHandleDrawable;

    /** Focus drawable to use for drawing elements focus. */
    private Drawable focusDrawable;

    /** Stretchy drawable when selecting. */
    private Drawable cursorDrawable;

    /** Padding requested by background drawable. */
    private Rect padding;
    /**
     * Padding reported by the focus drawable. It widens focus frames, and half of its bottom value
     * offsets the caret and handle Y positions.
     */
    private Rect focusPadding;
    /**
     * Padding reported by the start handle drawable. It widens handle frames and the stretchy
     * cursor.
     */
    private Rect handlePadding;

    /** Layout boxes that make up this layout. */
    private List children;

    /** Individual layout elements, keyed by their names. Used
     * to lookup and compute focus/selection/drawing. */
    protected Map namedElements = new HashMap();

    /** Lines of the wrapped expression. */
    public List lines = new ArrayList();

    /**
     * When focusWrapped, the line at this index gets the focused frame state and the other lines
     * get the active state.
     */
    protected int lineIndex;

    public boolean selectable;

    /**
     * Only stored and returned here.
     */
    protected ErrorInfo breakListener;

    /** Whether we are in focus mode, that is, whether we have focus. */
    protected boolean focused;

    public boolean drawSelection;

    /**
     * Lines and named elements start empty. Width, drawables and the leaf list are supplied
     * afterwards through the setters.
     */
    public TextBlock() {
        super(new LayoutAttributes());
    }


    /**
     * Stores the raw index without recomputing the selected or focus element, unlike setSelection.
     */
    public void setSelectionStart(int start) {
        this.selectionStart = start;
    }


    /**
     * Handle the cursor changing, represented by a given selection starting and ending
     * character index of the whole expression.
     */
    public void setSelection( int selStart, int selEnd ) {
        // Only the low 12 bits are compared, so flag bits above them do not count as a change. For
        // example, 0x20000005 against a stored 5 returns early.
        int selStart2 = selStart&0xFFF;
        int selEnd2 = selEnd&0xFFF;
        if ( (this.selectionStart&0xFFF) == selStart2 && (this.selectionEnd&0xFFF) == selEnd2 )
            return;

        // The selection is cleared here, but the stored start and end indices stay as they were.
        if ( selEnd == -1 || this.namedElements == null || this.namedElements.size() == 0 ) {
            this.selectedElement = null;
            this.focusElement = null;
        }
        else {
            this.selectionStart = selStart;
            this.selectionEnd = selEnd;

            // children is the leaf list from setElements. Without it, only the indices are
            // recorded and no element is chosen.
            if ( this.children != null ) {
                // we need to compute the selected element
                if ( selStart2 == selEnd2 ) {
                    // A fixed selected element that still spans the caret index is kept. This
                    // stops a caret move inside it from jumping to another leaf that shares the
                    // same index.
                    if ( !(this.selectedElement != null && this.selectedElement.isFixed() && selEnd2 >= this.selectedElement.getLeftIndex() && selEnd2 <= this.selectedElement.getRightIndex()) ) {
                        // find the element containing the index
                        this.selectedElement = null;
                        // The first visible leaf whose inclusive left..right range contains the
                        // index wins. When two leaves share a boundary index, the earlier one in
                        // the list is chosen.
                        for (Iterator<LayoutBox> iter = this.children.iterator(); iter.hasNext(); ) {
                            LayoutBox element2 = iter.next();
                            if (!element2.isHidden() ) {
                                int left = element2.getLeftIndex();
                                int right = element2.getRightIndex();
                                if (left <= selEnd2 && selEnd2 <= right) {
                                    this.selectedElement = element2;
                                    break;
                                }
                            }
                        }
                    }

                    // adjust focusElement if needed
                    this.updateFocus(selEnd2);
                }
                else
                    this.selectedElement = null;
            }
        }

        // snap the caret to a valid position
        if ( this.caret != null && this.selectedElement != null ) {
            // Snapping only applies to a collapsed caret. A range selection already cleared
            // selectedElement above.
            if ( selStart2 == selEnd2 ) {
                // get component offset for position
                float cursorOffset = this.selectedElement.getXAt(this.selectionEnd);

                // getXAt returns Float.MIN_VALUE when the element has no caret position there. The
                // selection and pivot are dropped, and the caret is left untouched.
                if (cursorOffset == Float.MIN_VALUE) {
                    // no cursor
                    this.selectedElement = null;
                    this.pivotElement = null;
                    return;
                }
                else {
                    // discover if we are in structured environment
                    if ((selEnd&0x20000000) != 0) {
                        // The structural bit survives only when a structured parent exists and
                        // either no pivot is set or the pivot is that same parent. Otherwise the
                        // XOR clears it, which is valid because the bit is known to be set here.
                        LayoutBox structParent = this.findStructuredParent();
                        if ( structParent != null ) {
                            if ( this.pivotElement == null || this.pivotElement == structParent )
                                this.pivotElement = structParent;
                            else {
                                // clear structural bit
                                selEnd ^= 0x20000000;
                                this.pivotElement = null;
                            }
                        }
                        else {
                            selEnd ^= 0x20000000;
                            this.pivotElement = null;
                        }
                    }
                    else
                        this.pivotElement = null;

                    // compute new selection, keeping the structural bit
                    int selEnd1 = this.selectedElement.getCaretIndex(cursorOffset) | (selEnd&0x20000000);
                    if ( selEnd1 != selEnd ) {
                        // we've made an adjustment. offset
                        this.selectionEnd = selEnd1;
                        this.selectionStart = selEnd1;

                        this.caret.setSelStart(selEnd1);
                        this.caret.setSelEnd(selEnd1);
                    }
                }
            }
        }
    }


    /**
     * The block's top edge moves to offset, while every line's y is increased by offset.
     */
    public void moveVertically(float offset) {
        this.bounds.offsetTo( bounds.left, offset );

        // offset children lines
        for ( int i = 0; i < this.lines.size(); i++ ) {
            ExpressionGroupView line = (ExpressionGroupView) this.lines.get(i);
            line.setY(line.getY() + offset);
        }
    }


    /**
     * Returns the current line, creating one if none exist. A new line is started only for a
     * SeparatedRow that does not fit and has under 80% of the width left. With width 500, 350
     * remaining (below 400) starts a new line, while 450 remaining stays put.
     */
    protected ExpressionGroupView lineForContainer(RowNode element) {
        ExpressionGroupView lastLine = this.getCurrentLine();

        if ( element.getBounds().right <= this.remainingWidth ) {
            // ok
        }
        else if ( element instanceof SeparatedRow ) {
            if ( element.getBounds().right <= this.width && this.remainingWidth < this.width*0.8 ) {
                lastLine = this.newLine();
                this.remainingWidth = this.width;
            }
            // if less than 80% of the line remains, move to next line
            else if ( this.remainingWidth < this.width*0.8 ) {
                lastLine = this.newLine();
                this.remainingWidth = this.width;
            }
        }

        return lastLine;
    }


    public float getWidth() {
        return this.bounds.width();
    }

    @Override
    public void setX(float x) {
        // The delta is taken before super updates x, so the caret's shift moves by exactly the
        // distance the block moved.
        float dx = x-this.x;

        super.setX(x);

        if ( this.caret != null ) {
            this.caret.setShiftX(caret.getShiftX()+dx);
        }
    }

    /** Finds the innermost named element at the given position. */
    public LayoutBox findElementAt( float x, float y, LayoutBox exclude ) {
        // Candidates are visible named elements, other than exclude, whose bounds contain the
        // point in element-local coordinates. A later candidate replaces the current one when its
        // left index is greater or its right index smaller, which favours nested, narrower ranges.
        LayoutBox retValue = null;

        if ( this.namedElements != null && this.namedElements.size() > 0 ) {
            for (Iterator<LayoutBox> iter = this.namedElements.values().iterator(); iter.hasNext(); ) {
                LayoutBox element = iter.next();
                float xElement = element.getAbsoluteX();
                float yElement = element.getAbsoluteY();
                RectF bounds = element.getBoundsRef();
                if ( element != exclude && !element.isHidden() && bounds.contains(x-xElement, y-yElement) ) {
                    if ( retValue == null || retValue.getLeftIndex() < element.getLeftIndex() || retValue.getRightIndex() > element.getRightIndex() )
                        retValue = element;
                }
            }
        }

        return retValue;
    }

    /** Updates focus element with this new selection index. */
    public void updateFocus( int selIndex ) {
        // Only hidden named elements are candidates. One qualifies when start < selIndex < end,
        // and equality at an end counts only when the matching exclude flag is true. With start 3
        // and end 8, index 3 matches only if excludeStart is set. Among matches, an element
        // replaces the current focus when its start exceeds the current focus's left index.
        this.focusElement = null;

        for (Iterator<LayoutBox> iter = this.namedElements.values().iterator(); iter.hasNext(); ) {
            LayoutBox element = iter.next();

            if (element.isHidden()) {
                BoxMetrics info = element.getStyleInfo();
                int start = info.start;
                int end = info.end;

                if ( !(start >= selIndex && (start != selIndex || !info.excludeStart)) &&
                    !(selIndex >= end && (end != selIndex || !info.excludeEnd)))
                {
                    if ( this.focusElement != null ) {
                        if ( start > this.focusElement.getLeftIndex() )
                            this.focusElement = element;
                    }
                    else
                        this.focusElement = element;
                }
            }
        }
    }


    /**
     * Scans lines from the first one. At the first line where the element's y, relative to the
     * line, reaches the line's top, it returns the item after the last occurrence of the element
     * in that line's extras. Otherwise it returns null.
     */
    public LayoutBox nextSibling( LayoutBox element ) {
        float y = element.getAbsoluteY();

        for (int i = 0; i < this.lines.size(); i++) {
            ExpressionGroupView box = (ExpressionGroupView) lines.get(i);
            RectF bounds = box.getBounds();

            if ( y-box.getAbsoluteY() >= bounds.top ) {
                int eltsIndex = box.extras.lastIndexOf(element);
                if ( eltsIndex != -1 && eltsIndex < box.extras.size()-1 )
                    return (LayoutBox) box.extras.get(eltsIndex+1);
                else
                    break;
            }
        }

        return null;
    }


    /**
     * Same line search as nextSibling, but it returns the item before the first occurrence of the
     * element, or null when the element is first or absent.
     */
    public LayoutBox previousSibling( LayoutBox element ) {
        float y = element.getAbsoluteY();

        for (int i = 0; i < this.lines.size(); i++) {
            ExpressionGroupView box = (ExpressionGroupView) lines.get(i);
            RectF bounds = box.getBounds();

            if ( y-box.getAbsoluteY() >= bounds.top ) {
                int eltsIndex = box.extras.indexOf(element);
                if ( eltsIndex > 0 )
                    return (LayoutBox) box.extras.get(eltsIndex-1);
                else
                    break;
            }
        }

        return null;
    }


    /** Returns element which is within a structured parent. */
    public LayoutBox findStructuredParent() {
        // Climbs from the selected element and returns the first node, itself included, that is a
        // script of a sup, sub or subsup node, an over- or underscript, or any child of a
        // fraction. It returns null once the root is passed.
        if ( this.selectedElement != null ) {
            // discover if we are in structured environment
            LayoutBox element = this.selectedElement;
            while (element != null) {
                LayoutBox parent = element.getParent();
                if (parent instanceof SupNode && ((SupNode) parent).getSuperscript() == element ||
                        parent instanceof SubNode && ((SubNode) parent).getSubscript() == element) {
                    return element;
                }
                else if (parent instanceof SubSupNode &&
                        (((SubSupNode) parent).getSubscript() == element || ((SubSupNode) parent).getSuperscript() == element)) {
                    return element;
                }
                else if (parent instanceof FractionElement || parent instanceof OverNode && ((OverNode) parent).getOverscript() == element ||
                        parent instanceof UnderElement && ((UnderElement) parent).getUnderscript() == element) {
                    return element;
                }
                else if (parent instanceof UnderOverBox &&
                        (((UnderOverBox) parent).getUnderscript() == element || ((UnderOverBox) parent).getOverscript() == element)) {
                    return element;
                }
                else
                    element = parent;
            }
        }

        return null;
    }

    public LayoutBox getHoverElement() {
        return hoverElement;
    }

    /**
     * Returns the base size of the selected element's style context, or 0 without a selection.
     */
    public float getSelectionOffsetY() {
        if ( this.selectedElement != null )
            return this.selectedElement.getContext().baseSize;

        return 0;
    }

    public float getCaretX() {
        return caretX;
    }

    public float getCaretY() {
        return caretY;
    }

    public Rect getFocusPadding() {
        return this.focusPadding;
    }

    public ErrorInfo getBreakListener() {
        return this.breakListener;
    }

    public LayoutBox getSelectedElement() {
        return selectedElement;
    }

    public LayoutBox getFocusElement() {
        return this.focusElement;
    }

    public float getStartHandleX() {
        return this.startHandleX;
    }

    @Override
    public void setContext(Style context) {
        super.setContext(context);

        // Recomputed on each context change from the low 24 bits of the context depth plus a fixed
        // offset.
        this.caretColor = new MColor((context.depth&0xffffff) + 0x20000000);
    }

    public float getStartHandleY() {
        return this.startHandleY;
    }

    @Override
    public void layout(MeasureContext ctxt, LayoutBox parent) {
        // Bounds are rebuilt from scratch on each call. Lines are placed starting at the
        // background padding's top-left corner.
        this.bounds = new RectF();

        float x = this.padding == null ? 0 : this.padding.left;
        float y = this.padding == null ? 0 : this.padding.top;

        // stack lines vertically
        for ( int i = 0; i < this.lines.size(); i++) {
            ExpressionGroupView box = (ExpressionGroupView) this.lines.get(i);

            // measure length
            RectF bounds = box.getBounds();

            // padding around each line when focus wraps lines
            if ( this.focusWrapped && this.focusPadding != null ) {
                bounds.left -= this.focusPadding.left*2;
                bounds.right += this.focusPadding.right*2;
                bounds.top -= this.focusPadding.top;
                bounds.bottom += this.focusPadding.bottom;
            }
            // Each line's origin is shifted so its left and top edges land on the current x and y.
            box.setX(x-bounds.left);
            box.setY(y-bounds.top);
            box.setParent(this);
            y += bounds.height();

            RectF bounds1 = new RectF(bounds);
            bounds1.offset(-bounds1.left, this.bounds.bottom-bounds1.top);
            this.bounds.union(bounds1);
        }

        // Padding is added once, after all lines are unioned.
        if ( this.padding != null ) {
            this.bounds.right += this.padding.left+this.padding.right;
            this.bounds.bottom += this.padding.top+this.padding.bottom;
        }
    }

    public float getEndHandleX() {
        return this.endHandleX;
    }

    public float getEndHandleY() {
        return this.endHandleY;
    }

    /**
     * Adds nothing, so collecting leaves through this block yields none from it.
     */
    @Override
    public void collectLeaves(java.util.List elements) {
    }

    public java.util.List getElements() {
        return this.children;
    }

    @Override
    public void draw(Canvas canvas) {
        // Every translate below happens between this save and the final restore.
        canvas.save();

        if ( this.backgroundDrawable != null ) {
            if ( this.focused )
                this.backgroundDrawable.setState(ENABLED_FOCUSED_STATE);
            else
                this.backgroundDrawable.setState(ENABLED_WINDOW_FOCUSED_STATE);

            this.backgroundDrawable.setBounds((int) bounds.left, (int) bounds.top,
                    (int) bounds.right, (int) bounds.bottom);
            this.backgroundDrawable.draw(canvas);
        }

        // Reset on each pass. They become true again only if this pass finds a caret or handle.
        this.caretVisible = false;
        this.startHandleVisible = false;
        this.endHandleVisible = false;

        // elements temporarily colored for highlighting
        List<LayoutBox> temporarilyColored = new ArrayList<LayoutBox>();

        // draw handles and focus of named elements
        boolean drawHandles = this.focused && !this.focusWrapped && focusDrawable != null &&
                this.namedElements != null;

        // Handles, frames and the caret are only processed when focused, not focusWrapped, and a
        // focus drawable exists.
        if ( drawHandles ) {
            for (Iterator<LayoutBox> iter = this.namedElements.values().iterator(); iter.hasNext(); ) {
                LayoutBox element = iter.next();
                // The canvas is moved into the element's space relative to this block and moved
                // back after the element is handled.
                float xOffset = element.getAbsoluteX() - this.getAbsoluteX();
                float yOffset = element.getAbsoluteY() - this.getAbsoluteY();

                RectF eltBounds = element.getBounds();
                canvas.translate(xOffset, yOffset);

                BoxMetrics elementInfo = element.getStyleInfo();
                // Elements with extra info get the start-handle drawable. It is in the focused
                // state when the hover element shares the same extra info.
                if ( element.hasExtra() ) {
                    if ( this.hoverElement != null && element.getExtraInfo() == this.hoverElement.getExtraInfo() )
                        this.startHandleDrawable.setState(ENABLED_FOCUSED_STATE);
                    else
                        this.startHandleDrawable.setState(ENABLED_ACTIVE_STATE);

                    // Half of the handle padding widens each side, and adding 0.5 before the int
                    // cast rounds to the nearest pixel. Compact contexts also grow the frame
                    // vertically.
                    int left = (int) (eltBounds.left - this.handlePadding.left/2+0.5F);
                    int right = (int) (eltBounds.right + this.handlePadding.right/2+0.5F);
                    int top = (int) (eltBounds.top+0.5F);
                    int bottom = (int) (eltBounds.bottom+0.5F);
                    if (element.getContext().compact) {
                        top -= this.handlePadding.top/2;
                        bottom += this.handlePadding.bottom/2;
                    }

                    // use the drawable's minimum height, placed at the bottom of the element
                    int height = this.startHandleDrawable.getMinimumHeight();
                    // A positive minimum height draws the handle as a strip pinned to the
                    // element's bottom. A height of 6 with bottom padding 10 becomes 16, starting
                    // 10 above the bottom.
                    if ( height > 0 ) {
                        if ( height < this.handlePadding.bottom )
                            height += this.handlePadding.bottom;
                        int handleTop = bottom - this.handlePadding.bottom;
                        canvas.translate(0,handleTop);
                        this.startHandleDrawable.setBounds(left, 0, right, height);
                        this.startHandleDrawable.draw(canvas);
                        canvas.translate(0,-handleTop);
                    }
                    else {
                        this.startHandleDrawable.setBounds(left, top, right, bottom);
                        this.startHandleDrawable.draw(canvas);
                    }
                }
                else if ( element.isFixed() ) {
                    // Fixed elements get a focus frame. It is focused when the element is selected
                    // or shares the selected element's style info, and active otherwise.
                    if ( element == this.selectedElement )
                        this.focusDrawable.setState(ENABLED_FOCUSED_STATE);
                    else if ( this.selectedElement != null && this.selectedElement.getStyleInfo() != null && elementInfo == this.selectedElement.getStyleInfo() )
                        this.focusDrawable.setState(ENABLED_FOCUSED_STATE);
                    else
                        this.focusDrawable.setState(ENABLED_ACTIVE_STATE);

                    int left = (int) (eltBounds.left - this.focusPadding.left/2+0.5F);
                    int right = (int) (eltBounds.right + this.focusPadding.right/2+0.5F);
                    int top = (int) (eltBounds.top+0.5F);
                    int bottom = (int) (eltBounds.bottom+0.5F);
                    if (element.getContext().compact) {
                        top -= this.focusPadding.top/2;
                        bottom += this.focusPadding.bottom/2;
                    }
                    this.focusDrawable.setBounds(left, top, right, bottom);
                    this.focusDrawable.draw(canvas);
                }
                else if ( element.isHidden() ) {
                    // activate the ends of the focused separated row
                    if ( element == this.focusElement ) {
                        // The first and last parts of the focused separated row are raised from
                        // Normal to Active only, so other states are left alone. They are reset
                        // after the lines are drawn.
                        if ( element instanceof SeparatedRow) {
                            if ( elementInfo != null ) {
                                LayoutBox first = ((SeparatedRow) element).getFirst();
                                if ( first.getState() == LayoutBox.VisualState.Normal )
                                    first.setState(LayoutBox.VisualState.Active);
                                LayoutBox last = ((SeparatedRow) element).getLast();
                                if ( last.getState() == LayoutBox.VisualState.Normal )
                                    last.setState(LayoutBox.VisualState.Active);

                                if (elementInfo.startHandle) {
                                    // draw start "handle"
                                    this.startHandleVisible = true;
                                    // The start handle sits at the first part's left edge, and the
                                    // end handle at the last part's right edge. Both are half the
                                    // focus padding's bottom below the part's top.
                                    this.startHandleX = first.getAbsoluteX() - this.getAbsoluteX();
                                    this.startHandleY = first.getAbsoluteY() - this.getAbsoluteY() + this.focusPadding.bottom/2;
                                }

                                if (elementInfo.endHandle) {
                                    // draw end "handle"
                                    this.endHandleVisible = true;
                                    this.endHandleX = last.getAbsoluteX() - this.getAbsoluteX() + last.getBounds().right;
                                    this.endHandleY = last.getAbsoluteY() - this.getAbsoluteY() + this.focusPadding.bottom/2;
                                }
                            }
                        }
                    }
                }
                else if ( element.isStretchy() && element == this.selectedElement && this.selectionStart != this.selectionEnd ) {
                    // The stretchy cursor covers the selected element only while a range is
                    // selected, using the handle padding.
                    RectF bounds1 = element.getBoundsCopy();
                    int left = (int) (bounds1.left - this.handlePadding.left/2+0.5F);
                    int right = (int) (bounds1.right + this.handlePadding.right/2+0.5F);
                    int top = (int) (bounds1.top+0.5F);
                    int bottom = (int) (bounds1.bottom+0.5F);
                    if (element.getContext().compact) {
                        top -= this.handlePadding.top/2;
                        bottom += this.handlePadding.bottom/2;
                    }
                    this.cursorDrawable.setBounds(left, top, right, bottom);
                    this.cursorDrawable.draw(canvas);
                }

                // calculate caret position for the selected element
                if ( element.hasStyle() ) {
                    // The caret is taken from a visible styled element that is selected, or from
                    // any such element when nothing is selected. This needs a collapsed selection
                    // whose masked index lies within the element's start..end. A later matching
                    // element overwrites an earlier one.
                    if (!element.isHidden() && (element == this.selectedElement || this.selectedElement == null) &&
                            this.selectionStart == this.selectionEnd && elementInfo.start <= (this.selectionStart&0xFFF) && (this.selectionEnd&0xFFF) <= elementInfo.end ) {
                        float xCaret = element.getXAt(this.selectionStart);
                        if (xCaret != Float.MIN_VALUE) {
                            this.caretVisible = true;
                            this.caretX = xCaret + xOffset;
                            this.caretY = this.focusPadding.bottom/2 + yOffset;
                        }
                    }
                }

                // Highlighted elements are tinted with the caret color for this pass and
                // remembered for reset.
                if (elementInfo != null) {
                    if (  elementInfo.highlight ) {
                        element.setColor(this.caretColor);
                        temporarilyColored.add(element);
                    }
                }

                canvas.translate(-xOffset, -yOffset);
            }

            // highlight pivot element unless it is marked
            if ( this.pivotElement != null ) {
                // The pivot is tinted unless its metrics mark it.
                BoxMetrics elementInfo = this.pivotElement.getStyleInfo();
                if (elementInfo == null || !elementInfo.marked )
                    this.pivotElement.setColor(this.caretColor);
            }
        }

        // draw elements
        for (int lineIndex = 0; lineIndex < this.lines.size(); lineIndex++) {
            // Each line is drawn in its own coordinates and the translate is undone afterwards.
            ExpressionGroupView line = (ExpressionGroupView) this.lines.get(lineIndex);
            canvas.translate(line.getX(), line.getY());

            // draw equation background
            if ( this.focused && this.focusWrapped && this.focusDrawable != null ) {
                // In wrapped focus mode, every line gets a full-padding frame, and the line at
                // lineIndex gets the focused state.
                if ( this.lineIndex == lineIndex )
                    this.focusDrawable.setState(ENABLED_FOCUSED_STATE);
                else
                    this.focusDrawable.setState(ENABLED_ACTIVE_STATE);

                RectF eltBounds = line.getBounds();
                this.focusDrawable.setBounds((int) (eltBounds.left-this.focusPadding.left+0.5F), (int) (eltBounds.top+0.5F),
                        (int) (eltBounds.right+this.focusPadding.right+0.5F), (int) (eltBounds.bottom+0.5F));
                this.focusDrawable.draw(canvas);
            }

            // While handles are active, the line is invalidated around its draw, because element
            // colors and states were changed for this pass only.
            if ( drawHandles )
                line.invalidate();

            line.draw(canvas);
            if ( drawHandles )
                line.invalidate();

            if ( DEBUG_DRAW ) {
                Paint paint = new Paint();
                paint.setColor(0xFFFFFF00);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0);
                canvas.drawRect(line.getBounds(), paint);
            }

            canvas.translate(-line.getX(), -line.getY());
        }

        // restore states and colors
        if ( drawHandles ) {
            // Undoes the Active states set above, touching only parts still Active.
            for (Iterator<LayoutBox> iter = this.namedElements.values().iterator(); iter.hasNext(); ) {
                LayoutBox element = iter.next();

                if ( element.isHidden() ) {
                    if ( element == this.focusElement ) {
                        if ( element instanceof SeparatedRow) {
                            LayoutBox first = ((SeparatedRow) element).getFirst();
                            if ( first.getState() == LayoutBox.VisualState.Active )
                                first.setState(LayoutBox.VisualState.Normal);
                            LayoutBox last = ((SeparatedRow) element).getLast();
                            if ( last.getState() == LayoutBox.VisualState.Active )
                                last.setState(LayoutBox.VisualState.Normal);
                        }
                    }
                }
            }

            // The pivot and highlighted elements go back to transparent, so the caret tint appears
            // only on frames drawn while focused.
            if ( this.pivotElement != null ) {
                this.pivotElement.setColor(MColor.TRANSPARENT);
            }

            if ( temporarilyColored.size() > 0 ) {
                for ( LayoutBox element : temporarilyColored )
                    element.setColor(MColor.TRANSPARENT);
            }
        }

        if ( DEBUG_DRAW ) {
            Paint paint = new Paint();
            paint.setColor(0xFFFF00FF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0);
            canvas.drawRect(this.getBounds(), paint);
        }

        canvas.restore();
    }

    public float getHeight() {
        return this.bounds.height();
    }

    @Override
    public LayoutAttributes getBox() {
        // Returns no attributes for this block.
        return null;
    }

    public boolean isFocused() {
        return this.focused;
    }

    @Override
    public float getExtraHeight() {
        // Uses the first line's y plus its extra height, and falls back to the base value when
        // there are no lines.
        if ( this.lines.size() > 0 ) {
            ExpressionGroupView line = (ExpressionGroupView) this.lines.get(0);
            return line.getY()+line.getExtraHeight();
        }

        return super.getExtraHeight();
    }

    public boolean isCaretVisible() {
        return this.caretVisible;
    }

    public boolean isStartHandleVisible() {
        return this.startHandleVisible;
    }

    public boolean isEndHandleVisible() {
        return this.endHandleVisible;
    }

    public ExpressionGroupView getCurrentLine() {
        // Creates a line when none exist, so it never returns null.
        if ( this.lines.size() == 0 )
            return this.newLine();
        else
            return (ExpressionGroupView) this.lines.get(this.lines.size()-1);
    }

    /**
     * Lays out the children into lines, starting a new line if an element is wider than the remaining width.
     */
    public void layoutChildren(final RowNode root, MeasureContext ctxt) {
        // All wrapping state is reset, so each call rebuilds the lines from the root alone.
        this.remainingWidth = this.width;
        this.lines.clear();
        this.namedElements.clear();
        this.noBreakPending = false;
        this.newLinePending = false;
        this.pendingBreakIndex = 0;

        // collect named elements of the root
        if ( root.getProperties() != null )
            this.namedElements.putAll( root.getProperties() );

        // The root itself may start a new line when it is a separated row that does not fit.
        ExpressionGroupView lastLine = this.lineForContainer(root);

        // use stack
        LinkedList<ListIterator<LayoutBox>> toDo = new LinkedList<ListIterator<LayoutBox>>();
        // A stack of iterators replaces recursion. The front iterator is the row currently being
        // consumed.
        toDo.addFirst(root.getChildren().listIterator());

        while (!toDo.isEmpty()) {
            // After descending, the parent's partly consumed iterator sits under the child's. It
            // resumes after the child's last element.
            ListIterator<LayoutBox> curIter = toDo.removeFirst();
            while ( curIter.hasNext() ) {
                LayoutBox element = curIter.next();
                RectF eltBounds = element.getBounds();
                float eltWidth = eltBounds.right;

                // descend into plain rows
                if ( element instanceof RowNode && !element.hasExtra() && !element.isFixed() ) {
                    // Plain rows without extra info that are not fixed are flattened into the
                    // lines. Other rows are placed whole as single items.
                    RowNode container = (RowNode) element;
                    lastLine = this.lineForContainer(container);

                    // push both iterators
                    if ( curIter.hasNext() )
                        toDo.addFirst(curIter);

                    // break stops the current iterator so the outer loop pops the child's iterator
                    // next.
                    toDo.addFirst(container.getChildren().listIterator());
                    break;
                }
                else {
                    // see if we need to move it
                    boolean moveBreak = false;
                    // A pending no-break from the previous element keeps this element on the
                    // current line.
                    if ( this.noBreakPending ) {
                        moveBreak = true;
                        this.noBreakPending = false;
                    }

                    boolean moveElement = false;
                    // A pending new line from the previous element forces this element to move.
                    if ( this.newLinePending ) {
                        moveElement = true;
                        this.newLinePending = false;
                    }

                    if ( element instanceof OperatorBox  ) {
                        TokenAttributes box = ((OperatorBox) element).getBox();

                        // A break-after operator stays with the preceding content unless it is
                        // already being moved.
                        if ( box.breakStyle == TokenAttributes.BreakStyle.After && !moveElement )
                            moveBreak = true;

                        // NoBreak keeps both this operator and the next element on the current
                        // line.
                        if ( box.breakPolicy == TokenAttributes.BreakPolicy.NoBreak ) {
                            this.noBreakPending = true;
                            moveBreak = true;
                        }
                        else if ( box.breakPolicy == TokenAttributes.BreakPolicy.NewLine ){
                            // check to see if it belongs on this line, not the next
                            if ( box.breakStyle == TokenAttributes.BreakStyle.After )
                                this.newLinePending = true;
                            else
                                moveElement = true;
                        }
                        else if ( box.breakPolicy == TokenAttributes.BreakPolicy.GoodBreak ){
                            // remember a preferred break position
                            int ourIndex = lastLine.items.size();
                            if ( ourIndex > 0 ) {
                                if ( box.breakStyle == TokenAttributes.BreakStyle.After )
                                    this.pendingBreakIndex = ourIndex+1;
                                else
                                    this.pendingBreakIndex = ourIndex;
                            }
                        }
                        else if ( box.accent ) {
                            // previousIndex 0 means the accent is the first child of its row, so
                            // the next element is kept attached. An accent ending its row is kept
                            // on the current line.
                            if ( curIter.previousIndex() == 0 ) {
                                // accent at start of row
                                this.noBreakPending = true;
                                curIter.hasNext();
                            }
                            else {
                                if ( !curIter.hasNext() )
                                    moveBreak = true;
                            }
                        }
                    }
                    else if ( element instanceof SpaceBox) {
                        // An empty space renders nothing and only applies its break rule. It is
                        // dropped from the line afterwards.
                        SpaceBox spaceBox = (SpaceBox) element;

                        if ( eltBounds.isEmpty() ) {
                            // empty space elements only carry a break policy
                            TokenAttributes.BreakPolicy policy = spaceBox.getBox().breakStyle;
                            if ( policy == TokenAttributes.BreakPolicy.NoBreak ) {
                                this.noBreakPending = true;
                                moveBreak = true;
                            }
                            else if ( policy == TokenAttributes.BreakPolicy.NewLine )
                                moveElement = true;

                            // does not render
                            element = null;
                        }
                    }


                    // element doesn't fit or a new line is required
                    if ( eltWidth > this.remainingWidth || moveElement ) {
                        // A break happens only when the line already has content and nothing
                        // forbids breaking here.
                        if ( this.remainingWidth < this.width && !moveBreak ) {
                            // Splitting at the recorded break is tried only for overflow, not for
                            // forced moves, and only when the index falls strictly inside the
                            // line.
                            if (!moveElement && !this.focusWrapped && this.pendingBreakIndex > 0 && this.pendingBreakIndex < lastLine.items.size()) {
                                // split the current line at the pending break
                                int breakIndex = this.pendingBreakIndex;
                                // Items before the break replace the current line. Items from the
                                // break onward start a new line, and their widths are subtracted
                                // from the remaining width.
                                ExpressionGroupView earlyLine = new ExpressionGroupView(null);
                                for (int i = 0; i < breakIndex; i++)
                                    earlyLine.addChild((LayoutBox) lastLine.items.get(i), ctxt);

                                this.lines.set(this.lines.size() - 1, earlyLine);

                                ExpressionGroupView lateLine = this.newLine();
                                this.remainingWidth = this.width;

                                // add in all elements after break point
                                for (int i = breakIndex; i < lastLine.items.size(); i++) {
                                    LayoutBox item = (LayoutBox) lastLine.items.get(i);
                                    lateLine.addChild(item, ctxt);
                                    this.remainingWidth -= Math.round(item.getBounds().right);
                                }

                                // If the element still overflows the new line, the split is
                                // undone. The original items are put back as one line, followed by
                                // an empty line at full width.
                                if ( eltWidth > this.remainingWidth ) {
                                    // still doesn't fit: keep the whole line and start an empty one
                                    ExpressionGroupView fatLine = new ExpressionGroupView(null);
                                    for (int i = 0; i < lastLine.items.size(); i++)
                                        fatLine.addChild((LayoutBox) lastLine.items.get(i), ctxt);

                                    this.lines.set(this.lines.size() - 2, fatLine);

                                    lastLine = new ExpressionGroupView(null);
                                    this.lines.set(this.lines.size() - 1, lastLine);
                                    this.remainingWidth = this.width;
                                }
                                else
                                    // okay, accept new holding line
                                    lastLine = lateLine;
                            }
                            else {
                                // Without a usable break point, the element starts a fresh
                                // full-width line.
                                lastLine = this.newLine();
                                this.remainingWidth = this.width;
                            }
                        }

                        // A number wider than a whole line is cut into fragments by its average
                        // character width. A width of 300 with a 20-character number 600 wide
                        // gives 30 per character, so 10 characters per fragment, and the first
                        // fragment's line is followed by a new one.
                        if ( element instanceof NumberBox && eltWidth > this.width ) {
                            // split numbers that are wider than a whole line
                            NumberBox num = (NumberBox) element;
                            // The original number's name is removed from the named elements, and
                            // each named fragment is registered in its place.
                            String text = num.getText();
                            float eltSize = eltWidth/text.length();

                            int breakWidth = Math.max( (int) (this.width/eltSize), 1);

                            // break apart into line-size elements
                            if ( num.getName() != null )
                                this.namedElements.remove(num.getName());

                            for ( int i = 0; i < text.length(); i += breakWidth ) {
                                NumberBox numFrag = num.split(i, Math.min(i+breakWidth, text.length()) );
                                numFrag.layout(ctxt, this);
                                eltBounds = numFrag.getBounds();
                                lastLine.addChild(numFrag, ctxt);

                                // Every fragment except the last ends its line. Only the last one
                                // reduces the remaining width.
                                if ( i+breakWidth < text.length() )
                                    // next line
                                    lastLine = this.newLine();
                                else
                                    // last fragment stays on this line
                                    this.remainingWidth -= Math.round(eltBounds.right);

                                if ( numFrag.getName() != null )
                                    this.namedElements.put(numFrag.getName(), numFrag);
                            }

                            // The whole number is not added, since its fragments already were.
                            element = null;
                        }
                    }

                    if ( element != null ) {
                        // Widths are rounded before subtraction, so the remaining width stays an
                        // int.
                        lastLine.addChild(element, ctxt);
                        this.remainingWidth -= Math.round(eltWidth);
                    }
                }
            }
        }
    }

    /**
     * In wrapped focus mode, lines are named line0, line1 and so on and registered as named
     * elements. Each new line also clears the pending new line and the break index.
     */
    public ExpressionGroupView newLine() {
        ExpressionGroupView lastLine;
        if ( this.focusWrapped ) {
            // add name
            String lineName = "line" + this.lines.size();
            lastLine = new ExpressionGroupView(lineName);
            this.namedElements.put(lineName, lastLine);
        }
        else
            lastLine = new ExpressionGroupView(null);

        this.lines.add(lastLine);
        this.newLinePending = false;
        this.pendingBreakIndex = 0;

        return lastLine;
    }

    public void setBackground(Drawable drawable) {
        // padding is always non-null after this call, and is empty for a null drawable.
        Rect padding = new Rect();
        if ( drawable != null )
            drawable.getPadding(padding);

        this.backgroundDrawable = drawable;
        this.padding = padding;
    }


    public void setStartHandleDrawable(Drawable drawable) {
        this.startHandleDrawable = drawable;

        // handlePadding is replaced on each call and stays empty for a null drawable.
        this.handlePadding = new Rect();
        if ( drawable != null )
            drawable.getPadding(this.handlePadding);
    }


    public void setHoverElement(LayoutBox hoverElement) {
        this.hoverElement = hoverElement;
    }


    /** Drawable to use for focus.
     *
     * @param focusWrapped Whether focus is drawn around whole lines instead of single elements.
     */
    public void setFocusDrawable(Drawable drawable, boolean focusWrapped) {
        this.focusDrawable = drawable;

        // focusPadding is replaced on each call and stays empty for a null drawable. The wrap mode
        // affects how newLine names lines during later wrapping.
        this.focusPadding = new Rect();
        this.focusWrapped = focusWrapped;
        if ( drawable != null )
            drawable.getPadding(this.focusPadding);
    }

    public void setBreakListener(ErrorInfo breakListener) {
        this.breakListener = breakListener;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** End index of the selection. */
    @Override
    public int getRightIndex() {
        // Reports the selection end, not a content range, and may carry flag bits above the low
        // 12.
        return this.selectionEnd;
    }


    public void selectNamed(String key) {
        // An unknown key also yields null, so the caret is set to -1.
        if ( key == null )
            this.selectedElement = null;
        else
            this.selectedElement = (LayoutBox) this.namedElements.get(key);

        if ( this.caret != null ) {
            // The caret collapses to the selected element's right index, or -1 when nothing is
            // selected.
            int pos = this.selectedElement == null ? -1 : this.selectedElement.getRightIndex();
            this.caret.setSelStart(pos);
            this.caret.setSelEnd(pos);
        }
    }

    public void selectElement(LayoutBox element, int start, int end) {
        // Sets the element and indices directly, with no focus update and no caret notification.
        this.selectedElement = element;
        this.selectionStart = start;
        this.selectionEnd = end;
    }

    /** Start index of the selection. */
    @Override
    public int getLeftIndex() {
        // Reports the raw selection start, which may be -1.
        return this.selectionStart;
    }

    public void setCursorDrawable(Drawable drawable) {
        this.cursorDrawable = drawable;
    }

    public void setElements(List leaves) {
        // This leaf list is what setSelection searches to find the element containing the caret.
        this.children = leaves;
    }


    public LayoutBox getPivotElement() {
        return pivotElement;
    }

    public void setPivotElement(LayoutBox element) {
        this.pivotElement = element;
    }


    public void setLineIndex(int index) {
        // Read by draw to pick which line's frame is focused in wrapped focus mode.
        this.lineIndex = index;
    }


    public void setSelectionEnd(int selEnd) {
        // Stores the raw value without recomputing the selection, unlike setSelection.
        this.selectionEnd = selEnd;
    }
}
