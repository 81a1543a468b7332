package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ConstantsTest {

	private final char separator = Constants.decimalSeparator;

	@After
	public void restore() {
		Constants.decimalSeparator = separator;
	}

	@Test
	public void numbersAreRoundedToFitAndUseTheDecimalSeparator() {
		Constants.decimalSeparator = '.';
		assertEquals("3.1416", Constants.format(Math.PI, 5));
		assertEquals("1.23E4", Constants.format(12345.678, 3));
		assertEquals("2.5", Constants.formatFixed(2.50004, 3));
		String fitted = Constants.formatSignificant(1.0 / 3, 6);
		assertTrue(fitted, fitted.length() <= 6 && fitted.startsWith("0.333"));
		Constants.decimalSeparator = ',';
		assertEquals("0,125", Constants.formatFixed(0.125, 6));
		assertEquals("1,5E-7", Constants.normalize("1.500E-7"));
	}
}
