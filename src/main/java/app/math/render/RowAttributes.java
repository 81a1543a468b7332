/*
 * Extends aligned attributes with a row alignment, defaulting to leftTop, that can be looked up
 * from its string name.
 */
package app.math.render;

import java.util.HashMap;
import java.util.Map;

public class RowAttributes extends AlignedAttributes {

    public RowAttributes.RowAlignment alignment2 = RowAttributes.RowAlignment.leftTop;

    public enum RowAlignment {
        	leftTop, stackedRightRight, mediumStackedRightRight, shortStackedRightRight, rightTop, leftRight, leftRight2, rightRight,
            stackedLeftLeft, stackedLeftLineTop;
        	
          /**
           * Matches exact, case-sensitive keys and returns null for any unknown name.
           */
          public static RowAlignment fromString( String s ){ return lookup.get(s); }
          /**
           * This map must stay declared above the static block, which fills it after the enum
           * constants exist.
           */
          private static Map<String,RowAlignment> lookup = new HashMap<>();
          static {
        	  lookup.put("lefttop", leftTop);
        	  lookup.put("stackedrightright", stackedRightRight);
        	  lookup.put("mediumstackedrightright", mediumStackedRightRight);
        	  lookup.put("shortstackedrightright", shortStackedRightRight);
        	  lookup.put("righttop", rightTop);
        	  lookup.put("left/\right", leftRight);
        	  lookup.put("left)(right", leftRight2);
        	  lookup.put(":right=right", rightRight);
        	  lookup.put("stackedleftleft", stackedLeftLeft);
        	  lookup.put("stackedleftlinetop", stackedLeftLineTop);
          }
        }
}
