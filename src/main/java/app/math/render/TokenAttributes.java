/*
 * Operator attributes built either from a resource TypedArray or with fixed defaults. Both
 * constructors get lengths through a static cache keyed by their string, so equal strings give the
 * same MLength instance across all objects.
 */
package app.math.render;

import android.content.res.TypedArray;

import formula.units.MLength;
import us.evveno.android.R;

import java.util.HashMap;
import java.util.Map;

public class TokenAttributes extends MathStyle {

	/**
	 * Constant order matters: the resource integer is used as an index into values().
	 */
	public enum BreakStyle {
		Before,
		After,
		Duplicate,
		InfixLineBreakStyle,
	};

	public enum BreakPolicy {
		 Auto,NewLine,
		 NoBreak,
		GoodBreak,
		BadBreak,
	}

	public MLength extraSpace = MLength.ZERO;
	public boolean fixedSize, stretchy, centered, accent, symmetric, separator, large;
	public MLength leftSpace, rightSpace, maxSize, minSize;
	public BreakStyle breakStyle;
	public BreakPolicy breakPolicy;

    private static final Map cache = new HashMap();



	public TokenAttributes(TypedArray typedArray) {
		
		
		// Each boolean defaults to false when the attribute is absent; side spaces come from
		// resource strings.
		this.accent = typedArray.getBoolean(R.styleable.MathOperator_mo_accent, false);
		this.symmetric = typedArray.getBoolean(R.styleable.MathOperator_mo_symmetric, false);
		this.leftSpace = cachedValue(typedArray.getString(R.styleable.MathOperator_mo_lspace));
		this.rightSpace = cachedValue(typedArray.getString(R.styleable.MathOperator_mo_rspace));

		this.stretchy = typedArray.getBoolean(R.styleable.MathOperator_mo_stretchy, false);
		this.centered = typedArray.getBoolean(R.styleable.MathOperator_mo_centered, false);
		this.maxSize = cachedValue("infinity");
		this.minSize = cachedValue("1em");
		this.large = typedArray.getBoolean(R.styleable.MathOperator_mo_largeop, false);
		this.separator= typedArray.getBoolean(R.styleable.MathOperator_mo_separator, false);
		this.fixedSize= typedArray.getBoolean(R.styleable.MathOperator_mo_fixedsize, false);
		// An integer outside 0 to 3 throws ArrayIndexOutOfBoundsException; an absent value gives
		// 0, Before.
		this.breakStyle= BreakStyle.values()[typedArray.getInt(R.styleable.MathOperator_mo_linebreakstyle, 0)];
		this.breakPolicy =BreakPolicy.Auto;
	}

	public TokenAttributes() {
		this.accent = false;
		this.symmetric = false;
		// Without resources, both side spaces use thickmathspace and break style is Before.
		this.leftSpace = cachedValue("thickmathspace");
		this.rightSpace = cachedValue("thickmathspace");

		this.stretchy = false;
		this.centered = false;
		this.maxSize = cachedValue("infinity");
		this.minSize = cachedValue("1em");
		this.large = false;
		this.separator= false;
		this.fixedSize=false;
		this.breakStyle= BreakStyle.Before;
		this.breakPolicy =BreakPolicy.Auto;
	}

	/**
	 * Each length string is parsed once; later calls with the same string return the cached
	 * object.
	 */
	protected MLength cachedValue( String lengthString) {
		MLength length = (MLength) cache.get(lengthString);
		if (length == null) {
			length = new MLength(lengthString);
			cache.put(lengthString, length);
		}
		return length;
	}
}
