/*
 * Holds a complex number as a pair of RealValue parts and implements arithmetic by dispatching on
 * the runtime type of the other operand. Real operands scale both parts in multiply and divide but
 * touch only the real part in add and subtract, while complex operands combine both parts by the
 * usual formulas. Small positive integer powers use repeated squaring; any other power goes
 * through double-precision polar form and then simplify2 to drop rounding noise. An optional
 * Formatting style changes how format prints the value; evaluateNumeric and simplify return copies
 * without it. Operand types not handled throw UnsupportedOpException.
 */
package calc.expr;

import java.util.Comparator;

import eval.UnsupportedOpException;
import config.Formatting;

/**
 * Complex number made of a real and an imaginary part.
 */
public class ComplexValue extends Expr {
	public static final ComplexValue ZERO = new ComplexValue(BigIntValue.ZERO, BigIntValue.ZERO);
	/**
	 * Besides being a constant, pow uses this exact instance as its starting result and tests it
	 * by identity to know no factor has been taken yet.
	 */
	public static final ComplexValue ONE = new ComplexValue(BigIntValue.ONE, BigIntValue.ZERO);
	public static final ComplexValue I = new ComplexValue(BigIntValue.ZERO, BigIntValue.ONE);
	
	/**
	 * Arithmetic results are cast back to RealValue when a new ComplexValue is built, so each part
	 * must stay real.
	 */
	protected RealValue real, imaginary;
	/**
	 * Null means default printing; when set, format reads its realText, separator and
	 * imaginaryPart fields only to decide which pieces appear.
	 */
	protected Formatting style;

	public ComplexValue(RealValue real, RealValue imag) {
		this.real = real;
		this.imaginary = imag;
	}

	@Override
	public ComplexValue negate() {
		return new ComplexValue(real.negate2(), imaginary.negate2());
	}
	
	@Override
	public ComplexValue multiply(Expr b) {
		Expr ar = real, ai = imaginary, br, bi;
		// An integer scales both parts directly; the other real types first pass each part through
		// b.coerceTo before multiplying.
		if (b instanceof BigIntValue) {
			br = ar.multiply(b);
			bi = ai.multiply(b);
		} else if (b instanceof Fraction) {
			br = b.coerceTo(ar).multiply(b);
			bi = b.coerceTo(ai).multiply(b);
		} else if (b instanceof Decimal) {
			br = b.coerceTo(ar).multiply(b);
			bi = b.coerceTo(ai).multiply(b);
		} else if (b instanceof DoubleValue) {
			br = b.coerceTo(ar).multiply(b);
			bi = b.coerceTo(ai).multiply(b);
		} else if (b instanceof measure.MeasuredQuantity) {
			br = b.coerceTo(ar).multiply(b);
			bi = b.coerceTo(ai).multiply(b);
		} else if (b instanceof ComplexValue) {
			ComplexValue cb = (ComplexValue) b;
			Expr arStep = cb.real.coerceTo(ar), arTo = cb.imaginary.coerceTo(arStep);
			Expr aiStep = cb.real.coerceTo(ai), aiTo = cb.imaginary.coerceTo(aiStep);
			
			// Bring the real part to the type of the imaginary part
			Expr arBoth = aiTo.coerceTo(arTo);
			
			// Applies (a+bi)(c+di) = (ac-bd) + (bc+ad)i; for example (1+2i)(3+4i) gives 3-8 = -5
			// and 6+4 = 10, so -5+10i.
			br = arBoth.multiply(cb.real).subtract(aiTo.multiply(cb.imaginary));
			bi = aiTo.multiply(cb.real).add(arBoth.multiply(cb.imaginary));
		} else
			throw new UnsupportedOpException("Missing multiply case: " + b.getClass());
		
		return new ComplexValue((RealValue) br, (RealValue) bi);
	}

	public ComplexValue conjugate() {
		return new ComplexValue(real, imaginary.negate2());
	}

	@Override
	public Formatting getInfo() {
		return style;
	}

	public RealValue getImaginary() {
		return imaginary;
	}

	public RealValue getReal() {
		return real;
	}

	@Override
	public int signum() {
		// Takes the sign of the real part, falling back to the imaginary sign only when the real
		// part is zero, so -3i gives -1 and 2-5i gives 1.
		return NumberUtils.isZero(real) ? imaginary.signum() : real.signum();
	}
	
	@Override
	public int precedence() {
		// A zero imaginary part prints as the bare real, so it borrows the real part's precedence;
		// a bare i counts as an atom at 200, other pure imaginaries 140 and a full a+bi 190.
		if (NumberUtils.isZero(imaginary))
			return real.precedence();
		if (NumberUtils.isZero(real)) {
			if (NumberUtils.isOne(imaginary))
				return 200;
			imaginary.signum();
			return 140;
		}
		return 190;
	}
	
	@Override
	public int hashCode() {
		// XOR of the part hashes makes swapped parts collide, for example 1+2i and 2+i, which is
		// allowed but worth knowing.
		return real.hashCode() ^ imaginary.hashCode();
	}

	@Override
	public Expr add(Expr b) {
		Expr ar = real, ai = imaginary, br;
		// A real operand changes only the real part, for example (2+3i)+5 gives 7+3i.
		if (b instanceof BigIntValue) {
			br = ar.add(b);
		} else if (b instanceof Fraction) {
			br = b.coerceTo(ar).add(b);
		} else if (b instanceof Decimal) {
			br = b.coerceTo(ar).add(b);
		} else if (b instanceof DoubleValue) {
			br = b.coerceTo(ar).add(b);
		} else if (b instanceof measure.MeasuredQuantity) {
			br = b.coerceTo(ar).add(b);
		} else if (b instanceof ComplexValue) {
			ComplexValue cb = (ComplexValue) b;
			br = cb.real.coerceTo(ar).add(cb.real);
			ai = cb.imaginary.coerceTo(ai).add(cb.imaginary);
		} else
			throw new UnsupportedOpException("Missing add case: " + b.getClass());
		
		return new ComplexValue((RealValue) br, (RealValue) ai);
	}

	@Override
	public boolean isSameValue(Expr b) {
		if (b instanceof RealValue) {
			RealValue cb = (RealValue) b;
			// A real counts as the same value only when this number has no imaginary part; any
			// other operand type throws rather than returning false.
			return real.isSameValue(cb) && NumberUtils.isZero(imaginary);
		} else if (b instanceof ComplexValue) {
			ComplexValue cb = (ComplexValue) b;
			return real.isSameValue(cb.real) && imaginary.isSameValue(cb.imaginary);
		}
		throw new UnsupportedOpException("Missing case: " + b.getClass());
	}
	
	@Override
	public Expr divide(Expr b) {
		Expr ar = real, ai = imaginary, br, bi;
		// A zero divisor skips the branches and returns the real part divided by double zero,
		// giving plus or minus infinity, or NaN when the real part is zero too.
		if (NumberUtils.isZero(b))
			return NumberUtils.exactFromDouble(NumberUtils.toDouble(real) / 0);
		
		if (b instanceof BigIntValue) {
			br = ar.divide(b);
			bi = ai.divide(b);
		} else if (b instanceof Fraction) {
			br = b.coerceTo(ar).divide(b);
			bi = b.coerceTo(ai).divide(b);
		} else if (b instanceof Decimal) {
			br = b.coerceTo(ar).divide(b);
			bi = b.coerceTo(ai).divide(b);
		} else if (b instanceof DoubleValue) {
			br = b.coerceTo(ar).divide(b);
			bi = b.coerceTo(ai).divide(b);
		} else if (b instanceof measure.MeasuredQuantity) {
			br = b.coerceTo(ar).divide(b);
			bi = b.coerceTo(ai).divide(b);
		} else if (b instanceof ComplexValue) {
			ComplexValue cb = (ComplexValue) b;
			Expr arStep = cb.real.coerceTo(ar), arTo = cb.imaginary.coerceTo(arStep);
			Expr aiStep = cb.real.coerceTo(ai), aiTo = cb.imaginary.coerceTo(aiStep);
			// Squared magnitude of the divisor
			RealValue mag2 = cb.real.multiply(cb.real).add(cb.imaginary.multiply(cb.imaginary));
			
			// Uses (a+bi)/(c+di) = ((ac+bd) + (bc-ad)i)/(c²+d²); for (1+2i)/(1+i), mag2 is 2, the
			// real part (1+2)/2 = 3/2 and the imaginary part (2-1)/2 = 1/2.
			br = arTo.multiply(cb.real).add(aiTo.multiply(cb.imaginary)).divide(mag2);
			bi = aiTo.multiply(cb.real).subtract(arTo.multiply(cb.imaginary)).divide(mag2);
		} else
			throw new UnsupportedOpException("Missing divide case: " + b.getClass());
		
		return new ComplexValue((RealValue) br, (RealValue) bi);
	}

	@Override
	public boolean isApproximate() {
		return real.isApproximate() || imaginary.isApproximate();
	}

	@Override
	public boolean equalsValue(Expr other) {
		// Instances of the ComplexValue2 subclass never compare equal here, even with identical
		// parts.
		if (other instanceof ComplexValue && !(other instanceof ComplexValue2)) {
			ComplexValue cComplex = (ComplexValue) other;
			if (real.equalsValue(cComplex.real) && imaginary.equalsValue(cComplex.imaginary))
				return true;
		}
		return false;
	}

	@Override
	public Expr pow(Expr e2) {
		if (e2 instanceof BigIntValue) {
			BigIntValue bigIntValue = (BigIntValue) e2;
			int e2Value = bigIntValue.value.intValue();
			// intValue keeps only the low 32 bits, so the bitLength check stops a huge exponent
			// such as 2^32+5 from passing as 5; zero, negative and larger exponents fall through
			// to the double path.
			if (e2Value > 0 && e2Value <= 1024
                    && bigIntValue.value.bitLength() <= 20) {
				// Quick exponent
				ComplexValue result = ONE, se = this;
				// Square-and-multiply: for exponent 5 the low bit multiplies in z, squaring gives
				// z², then z⁴, and the last set bit yields z·z⁴ = z⁵, returning as soon as the
				// count reaches zero.
				while (e2Value > 0) {
					if ((e2Value & 1) != 0) {
						if (result == ONE)
							result = se;
						else
							result = result.multiply(se);
						
						if (--e2Value == 0)
							return result;
					}
					se = se.multiply(se);
					e2Value = e2Value / 2;
				}
				return result;
			}
		}
		
		// Have to switch to doubles...
		double r1 = NumberUtils.toDouble(real), i1 = NumberUtils.toDouble(imaginary);
		// Converts the base to polar form: modulus via hypot and angle via atan2 in the range -π
		// to π.
		double QuantityModpi = Math.hypot(r1, i1), Quantitypi = Math.atan2(i1, r1);
		double r2, i2;
		if (e2 instanceof RealValue) {
			r2 = NumberUtils.toDouble(e2);
			i2 = 0;
		} else {
			ComplexValue e2Complex = (ComplexValue) e2;
			r2 = NumberUtils.toDouble(e2Complex.real);
			i2 = NumberUtils.toDouble(e2Complex.imaginary);
		}

		// For exponent p+qi the result modulus is r^p·e^(-qθ) and its angle is q·ln r + pθ, the
		// standard complex power in polar form.
		double QuantitymodW = Math.pow(QuantityModpi, r2) * Math.exp(-i2 * Quantitypi);
		// An underflowed or zero modulus returns exact integer zero instead of a complex of double
		// zeros.
		if (QuantitymodW == 0)
			return BigIntValue.ZERO;
		double QuantityAngleW = i2 * Math.log(QuantityModpi) + r2 * Quantitypi;
		double I1 = Math.cos(QuantityAngleW), I2 = Math.sin(QuantityAngleW);
		
		return new ComplexValue(new DoubleValue(QuantitymodW * I1), new DoubleValue(QuantitymodW * I2)).simplify2();
	}

	@Override
	public ComplexValue evaluateNumeric(eval.EvalContext context) {
		// A styled value yields a copy without the style, so later printing uses the default
		// layout.
		if (style != null)
			return new ComplexValue(real, imaginary);
		return this;
	}
	
	@Override
	public void appendTo(StringBuilder out, int precedence) {
		if (NumberUtils.isZero(imaginary)) {
			real.appendTo(out, precedence);
			return;
		}
		// The imaginary text is checked as a string so -1 can print as a bare -i.
		String imagText = imaginary.toString();
		
		if (NumberUtils.isZero(real)) {
			if (NumberUtils.isOne(imaginary))
				out.append('i');
			else if (imagText.equals("-1"))
				out.append("-i");
			else {
				imaginary.appendTo(out, 140);
				out.append('i');
			}
		} else {
			// Parts are appended at precedence 120, so the whole sum is parenthesised only when
			// the surrounding context binds tighter than 120.
			if (precedence > 120)
				out.append('(');
			real.appendTo(out, 120);
			if (imagText.equals("-1"))
				out.append("-i");
			else if (imagText.startsWith("-")) {
				imaginary.appendTo(out, 140);
				out.append('i');
			} else if (imagText.equals("1"))
				out.append("+i");
			else {
				out.append('+');
				imaginary.appendTo(out, 140);
				out.append('i');
			}
			if (precedence > 120)
				out.append(')');
		}
	}

	@Override
	public String format(boolean anglesInDegrees) {
		// With a style, each piece is printed only when its style field is set, and i is appended
		// whenever imaginaryPart exists even if the number itself is left out.
		if (style != null) {
			StringBuilder out = new StringBuilder();
			if (style.realText != null)
            	out.append(real.format(anglesInDegrees));
            if (style.separator != null)
            	out.append(style.separator);
            if (style.imaginaryPart != null) {
            	if (style.imaginaryPart.text != null)
            		out.append(imaginary.format(anglesInDegrees));
            	out.append("i");
            }
            return out.toString();
		} else if (NumberUtils.isZero(imaginary))
			return real.format(anglesInDegrees);

		String rFmt = real.format(anglesInDegrees), iFmt = imaginary.format(anglesInDegrees);
		
		if (NumberUtils.isZero(real)) {
			if (NumberUtils.isOne(imaginary))
				return "i";
			else if (iFmt.equals("-1"))
				return "-i";
			return iFmt + 'i';
		} else {
			// Without a style, a number with both parts nonzero is always parenthesised, for
			// example 2-3i prints as (2-3i).
			if (iFmt.equals("-1"))
				return '(' + rFmt + "-i)";
			else if (iFmt.startsWith("-"))
				return '(' + rFmt + iFmt + "i)";
			else if (iFmt.equals("1"))
				return '(' + rFmt + "+i)";
			else
				return '(' + rFmt + '+' + iFmt + "i)";
		}
	}

	public ComplexValue(RealValue real, RealValue imaginary, Formatting style) {
		this.real = real;
		this.imaginary = imaginary;
		this.style = style;
	}

	/**
	 * Orders by real part, then imaginary part, and accepts plain RealValue operands as if their
	 * imaginary part were zero.
	 */
	public static final Comparator COMPARATOR = new Comparator() {
		int compareParts(Expr a, Expr b) {
			// This way real or complex can be passed in
			RealValue ar, ai;
			if (a instanceof ComplexValue) {
				ComplexValue i = (ComplexValue) a;
				ar = i.getReal();
				ai = i.getImaginary();
			} else {
				ar = (RealValue) a;
				ai = BigIntValue.ZERO;
			}
			
			RealValue br, bi;
			if (b instanceof ComplexValue) {
				ComplexValue i = (ComplexValue) b;
				br = i.getReal();
				bi = i.getImaginary();
			} else {
				br = (RealValue) b;
				bi = BigIntValue.ZERO;
			}

			int r = ar.compareTo3(br);
			return r != 0 ? r : ai.compareTo3(bi);
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareParts((Expr) o1, (Expr) o2);
		}
	};

	@Override
	public Expr subtract(Expr b) {
		// A real operand changes only the real part, for example (2+3i)-5 gives -3+3i.
		Expr ar = real, ai = imaginary, br;
		if (b instanceof BigIntValue) {
			br = ar.subtract(b);
		} else if (b instanceof Fraction) {
			br = b.coerceTo(ar).subtract(b);
		} else if (b instanceof Decimal) {
			br = b.coerceTo(ar).subtract(b);
		} else if (b instanceof DoubleValue) {
			br = b.coerceTo(ar).subtract(b);
		} else if (b instanceof measure.MeasuredQuantity) {
			br = b.coerceTo(ar).subtract(b);
		} else if (b instanceof ComplexValue) {
			ComplexValue cb = (ComplexValue) b;
			br = cb.real.coerceTo(ar).subtract(cb.real);
			ai = cb.imaginary.coerceTo(ai).subtract(cb.imaginary);
		} else
			throw new UnsupportedOpException("Missing subtract case: " + b.getClass());
		
		return new ComplexValue((RealValue) br, (RealValue) ai);
	}
	
	public Expr simplify2() {
		// Check for rounding error.  E.g. sin(pi) returns near-0 numbers
		double r = NumberUtils.toDouble(real), i = NumberUtils.toDouble(imaginary);
		// When one part is under 5e-14 times the other it is taken as rounding noise: r=1, i=1e-16
		// returns just the real part, and r=0 gives r/i = 0 so a pure imaginary results; two zero
		// parts give NaN ratios and keep this.
		if (Math.abs(i / r) < 5e-14)
			return real;
		if (Math.abs(r / i) < 5e-14)
			return new ComplexValue(BigIntValue.ZERO, imaginary);
		return this;
	}
	
	@Override
	public Expr simplify() {
		if (NumberUtils.isZero(imaginary))
			return real.reduce();
		
		RealValue simpReal = real.reduce(), simpImag = imaginary.reduce();
		// Returns this only when nothing reduced and there is no style; otherwise the new value
		// also drops the style.
		if (simpReal == real && simpImag == imaginary && style == null)
			return this;
		
		return new ComplexValue(simpReal, simpImag);
	}

	@Override
	public Expr coerceTo(Expr b) {
		// Lifts a real operand into a complex whose zero imaginary part matches the real type
		// where one exists (Decimal, DoubleValue); anything else is returned unchanged.
		if (b instanceof BigIntValue)
			return new ComplexValue((RealValue) b, BigIntValue.ZERO);
		else if (b instanceof Fraction)
			return new ComplexValue((RealValue) b, BigIntValue.ZERO);
		else if (b instanceof Decimal)
			return new ComplexValue((RealValue) b, Decimal.ZERO);
		else if (b instanceof DoubleValue)
			return new ComplexValue((RealValue) b, DoubleValue.ZERO);
		else if (b instanceof measure.MeasuredQuantity)
			return new ComplexValue((RealValue) b, BigIntValue.ZERO);
		else
			return b;
	}
}
