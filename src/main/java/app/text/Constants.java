package app.text;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;

/**
 * Number formatting for labels and tables: the decimal and grouping separators in use, and
 * doubles written with a number of decimals or significant digits. Results use the decimal
 * separator; a result too long for plain notation is written as mantissa, "E" and exponent.
 */
public class Constants {

	/** The decimal separator numbers are shown with. */
	public static char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

	/** The digit grouping separator. */
	public static char dotSeparator = DecimalFormatSymbols.getInstance().getGroupingSeparator();

	/** Puts the decimal separator in place of the '.' of a plain number text. */
	public static String localizeDecimal(String text) {
		return decimalSeparator == '.' ? text : text.replace('.', decimalSeparator);
	}

	/** Drops trailing fraction zeros (of the mantissa, before any "E") and localizes the text. */
	public static String normalize(String num) {
		int e = num.indexOf('E');
		String mantissa = e < 0 ? num : num.substring(0, e);
		String exponent = e < 0 ? "" : num.substring(e);
		if (mantissa.indexOf('.') >= 0) {
			int end = mantissa.length();
			while (mantissa.charAt(end - 1) == '0')
				end--;
			if (mantissa.charAt(end - 1) == '.')
				end--;
			mantissa = mantissa.substring(0, end);
		}
		return localizeDecimal(mantissa + exponent);
	}

	/** A plain number text, trailing zeros dropped, with the decimal separator. */
	public static String formatPlain(String plain) {
		return normalize(plain);
	}

	/** The value with at most the given number of decimals. */
	public static String formatFixed(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		BigDecimal bd = new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP);
		return normalize(bd.toPlainString());
	}

	/** The value with at most the given number of decimals. */
	public static String formatNumber(double value, int decimals) {
		return formatFixed(value, decimals);
	}

	/** The value rounded to the given number of significant digits. */
	public static String format(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		BigDecimal bd = new BigDecimal(value).round(new MathContext(digits, RoundingMode.HALF_UP));
		int magnitude = bd.precision() - bd.scale() - 1;
		if (bd.signum() != 0 && (magnitude >= digits || magnitude < -4))
			return normalize(bd.movePointLeft(magnitude).toPlainString()) + "E" + magnitude;
		return normalize(bd.toPlainString());
	}

	/**
	 * The value in at most maxLength characters, with as many significant digits as fit.
	 */
	public static String formatSignificant(double value, int maxLength) {
		String text = format(value, Math.max(1, maxLength));
		for (int digits = maxLength - 1; text.length() > maxLength && digits >= 1; digits--)
			text = format(value, digits);
		return text;
	}
}
