/*
 * Lists the enclosure and strike notations a box can carry, with a lookup from lowercase name to
 * constant.
 */
package app.math.render;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NotationAttributes extends LayoutAttributes {

	public static enum Notation {
		Box, RoundedBox, Circle, 
		Left, Right, Top, Bottom,
		UpDiagonalStrike, DownDiagonalStrike, VerticalStrike, HorizontalStrike;
		
		public static Map byName = new HashMap();
		static {
			Notation values[] = values();
			for (Notation value : values) {
				// Locale.US keeps the keys independent of the default locale, e.g.
				// "updiagonalstrike" maps to UpDiagonalStrike.
				byName.put(value.name().toLowerCase(Locale.US), value);
			}
		}
	};
	
	public EnumSet notations;
	
}
