/*
 * Keeps text and an attribute reader for a builder to read back; layout does not call the base
 * layout, so no bounds or context are set.
 */
package app.math.render;

import android.graphics.Canvas;

import java.util.List;

/**
 * Placeholder box holding text and style attributes; it neither measures nor
 * draws anything.
 *
 * @see LayoutBuilder
 */
class StubBox extends LayoutBox {

    private LayoutBuilder.AttributeReader styleAttrs;

    private String text;

    public StubBox(LayoutAttributes attributes, String content, LayoutBuilder.AttributeReader style) {
        super(attributes);

        this.text = content;
        this.styleAttrs = style;
    }

    /**
     * @return the styleAttrs
     */
    public LayoutBuilder.AttributeReader getStyle() {
        return styleAttrs;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    @Override
    public void layout( MeasureContext measureContext, LayoutBox parent) {
    }

    @Override
    public void collectLeaves( List result) {
    }

    @Override
    public void draw( Canvas canvas) {
    }

    @Override
    public LayoutAttributes getBox() {
        // Returns null, not the attributes passed in, so callers of getBox must handle null.
        return null;
    }

    @Override
    public String toString() {
        return "MStub [text=" + text + ", attrs=" + styleAttrs + "]";
    }
}
