/*
 * Fixed int constants: codes for mode, alignment and style, plus two int arrays. Mode and
 * alignment values overlap from 0, so a value only means something within its group.
 */
package app.theme;

public abstract class AttrRes {
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int ALIGN_START = 0;
    public static final int ALIGN_END = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;
    public static final int STYLE_SMALL = 5;
    public static final int STYLE_LARGE = 6;
    
    public static final int[] ATTRS_BASIC = {
        2130969322, 2130969816
    };
    
    public static final int[] ATTRS_EXTRA = {
    		16842931, 2130969338, 2130969339, 
    		2130969340, 2130969389, 2130969399, 
    		2130969400
    };
}
