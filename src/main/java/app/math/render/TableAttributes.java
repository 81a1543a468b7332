/*
 * Holds table-wide alignment and spacing settings. Each list field starts out as a shared default
 * RepeatingList, so every instance refers to the same default objects until a field is replaced.
 */
package app.math.render;

import java.util.ArrayList;
import java.util.List;

import formula.units.MLength;

public class TableAttributes extends LayoutAttributes {

	public static class RepeatingList extends ArrayList {

		public RepeatingList() {
		}
		
		public RepeatingList(Object value) {
			this.add(value);
		}

		/**
		 * Indices past the end return the last element, so one value covers every row or column;
		 * on an empty list the call fails with IndexOutOfBoundsException.
		 */
		public Object get(int index) {
			int size = this.size();
			if (index < size) {
				return super.get(index);
			}
			return super.get(size-1);
		}
		
	}
	
	public static class Alignment {
		public int lineOffset;
		public VerticalAlign alignment;
		
		public Alignment(VerticalAlign alignment) {
			this.alignment = alignment;
		}
		
		/**
		 * The int constructor leaves alignment null, which makes TableLayout skip its vertical
		 * shift.
		 */
		public Alignment(int offset) {
			this.lineOffset = offset;
		}
	}
	
	public static enum VerticalAlign {top, bottom, center, baseline, axis};

	public static enum HorizontalAlign {left, center, right};
	/**
	 * These instance defaults can name constants declared below because static fields are
	 * initialized before any instance exists.
	 */
	public Alignment rowAlign = DEFAULT_ROW_ALIGNMENT;
	public List rowAligns = DEFAULT_ROW_ALIGN_LIST;
	public List columnAligns = DEFAULT_COLUMN_ALIGN_LIST;
	public List columnSpacings = DEFAULT_COLUMN_SPACING_LIST;
	public List rowSpacings = DEFAULT_ROW_SPACING_LIST;
	public MLength columnSpacing = DEFAULT_COLUMN_SPACING;
	public MLength rowSpacing = DEFAULT_ROW_SPACING;
	
	public static final Alignment DEFAULT_ROW_ALIGNMENT = new Alignment(VerticalAlign.axis);
	public static final List DEFAULT_ROW_ALIGN_LIST = new RepeatingList(VerticalAlign.baseline);
	public static final List DEFAULT_COLUMN_ALIGN_LIST = new RepeatingList(HorizontalAlign.center);
	public static final List DEFAULT_COLUMN_SPACING_LIST = new RepeatingList(new MLength("0.5ex"));
	public static final List DEFAULT_ROW_SPACING_LIST = new RepeatingList(new MLength("0.4em"));
	private static final MLength DEFAULT_COLUMN_SPACING = new MLength("0.2em");
	private static final MLength DEFAULT_ROW_SPACING = new MLength("0.25ex");
}
