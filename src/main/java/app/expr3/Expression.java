/*
 * Carries one line of math text together with the state that rendering and editing attach to it:
 * the parsed node and its child nodes, a layout row and cells, the solution contexts before and
 * after the line, selection, horizontal shift, size, flags, an error, a note, and visible, pinned,
 * editable and dirty markers. The text is final, so changing it means building a new instance, and
 * the two-argument constructor carries the view state over from the old one. Everything else is
 * plain get and set, except that setNode also raises the dirty marker.
 */
package app.expr3;

import android.text.TextUtils;

import app.context.SolutionContext;
import app.math.render.LayoutBox;
import app.math.render.RowNode;
import app.settings.ErrorInfo;

import eval.Node;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Expression implements editor.Expression {
    private final String text;
    private Node node;
    private List children;
    private RowNode layout;
    private SolutionContext nextBox;
    private SolutionContext prevBox;
    private List<LayoutBox> cells = new ArrayList<>();
    private float shiftX;
    private int selStart;
    private int selEnd;
    private float width;
    private float height;
    private BitSet flags = new BitSet();
    private boolean visible = true;
    private boolean pinned = false;
    private boolean editable = true;
    private ErrorInfo error;
    private String note;
    /**
     * Starts true, so a new instance reports that its node still needs attention until
     * setDirty(false) is called.
     */
    private boolean dirty = true;

    public Expression(final String text) {
        this.text = text;
    }

    /**
     * Copies shift, selection range, width and height by value, but assigns the same BitSet, so
     * flag changes on either instance show on both. Node, children, layout, contexts, error and
     * note start empty, cells start as a new list, and visible and editable go back to true.
     */
    public Expression(final String text, final Expression expr) {
        this.text = text;
        shiftX = expr.shiftX;
        selStart = expr.selStart;
        selEnd = expr.selEnd;
        flags = expr.flags;
        width = expr.width;
        height = expr.height;
    }

    public List<LayoutBox> getCells() {
        return cells;
    }

    public void setCells(List cells) {
        this.cells = cells;
    }

    public BitSet getFlags() {
        return flags;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    /**
     * Only fills an empty slot, so a second call with another node leaves the first one in place.
     * When it does set the node, setNode also marks the expression dirty.
     */
    public void initNode(Node init) {
        if (node == null) {
            setNode(init);
        }
    }

    public void setNextBox(SolutionContext box) {
        this.nextBox = box;
    }

    public void setPrevBox(SolutionContext box) {
        this.prevBox = box;
    }

    public void setNode(Node node) {
        this.node = node;
        this.dirty = true;
    }

    public void setLayout(RowNode layout) {
        this.layout = layout;
    }

    public void setSelEnd(int selEnd) {
        this.selEnd = selEnd;
    }

    public void setSelStart(int selStart) {
        this.selStart = selStart;
    }

    public void setShiftX(float shiftX) {
        this.shiftX = shiftX;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean changeable) {
        this.editable = changeable;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    public int getSelEnd() {
        return selEnd;
    }

    @Override
    public String toString() {
        return text;
    }

    public ErrorInfo getError() {
        return error;
    }

    public float getWidth() {
        return width;
    }

    public List getChildren() {
        return children;
    }

    public SolutionContext getNextBox() {
        return nextBox;
    }

    public SolutionContext getPrevBox() {
        return prevBox;
    }

    public Node getNode() {
        return node;
    }

    public RowNode getLayout() {
        return layout;
    }

    public int getSelStart() {
        return selStart;
    }

    public float getShiftX() {
        return shiftX;
    }

    public String getNote() {
        return note;
    }

    public float getHeight() {
        return height;
    }

    /**
     * TextUtils.isEmpty treats both null and a zero-length string as empty, so a note of "" counts
     * as no note.
     */
    public boolean hasNote() {
        return !TextUtils.isEmpty(note);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public void setWidth(float width) {
        this.width = width;
    }

}
