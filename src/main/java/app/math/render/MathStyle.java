/*
 * Holds the text attributes read during text layout: a font variant, which defaults to Normal, and
 * a size.
 */
package app.math.render;

import formula.units.MLength;

public class MathStyle extends LayoutAttributes
{
    public enum MathVariant {
        Normal,
        Bold, 
        Italic,
        BoldItalic,
        DoubleStruck,
        BoldFractur,
        Script,
        BoldScript, 
        Fractur,
        SansSerif,
        BoldSansSerif, 
        SansSerifItalic,
        SansSerifBoldItalic,
        Monospace,
    	Initial,
    	Tailed,
    	Looped,
    	Stretched
    }

    /**
     * A size is either one of three kinds or an explicit length; each constructor sets one field
     * and leaves the other null. small, normal and big are shared instances.
     */
    public static class SizeSpec {
    	public static enum SizeKind {
    	    Small, Normal, Big
    	}

        public static final SizeSpec small = new SizeSpec(SizeKind.Small);
        public static final SizeSpec normal = new SizeSpec(SizeKind.Normal);
        public static final SizeSpec big = new SizeSpec(SizeKind.Big);
    	
        public SizeKind kind;
    	public MLength dimension;
    	
        public SizeSpec(SizeKind kind) {
            this.kind = kind;
        }
        
        public SizeSpec(MLength dimension) {
        	this.dimension = dimension;
        }
    }

    public SizeSpec size;
    public MathVariant variant = MathVariant.Normal;
    
    
}
