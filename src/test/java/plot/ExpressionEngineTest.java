package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.engine.FormatSettings;
import config.ExpressionParser;
import eval.AlgebraMarker;

/**
 * The worksheet's jobs, text in and text out, as DefaultLoader runs a row: a copy of the
 * previous row's context, a parse session, parseSafe, then formatResult.
 */
public class ExpressionEngineTest {
	private final Worksheet sheet = new Worksheet();
	private final FormatSettings settings = sheet.settings;

	@Test
	public void arithmeticHonoursPrecedenceAndImplicitProduct() {
		assertEquals("7", sheet.row("1+2*3"));
		assertEquals("14", sheet.row("2(3+4)"));
		assertEquals("512", sheet.row("2^3^2"));
		assertEquals("-4", sheet.row("-2^2"));
		assertEquals("3/2", sheet.row("1/2*3"));
	}

	@Test
	public void fractionsStayExact() {
		assertEquals("1/2", sheet.row("1/3+1/6"));
		assertEquals("15/4", sheet.row("3 1/2+1/4"));
		assertEquals("120", sheet.row("5!"));
	}

	@Test
	public void notationAndRoundingFollowTheSettings() {
		assertEquals("0.125", sheet.row("0.5/4"));
		settings.setNumberNotation(FormatSettings.NumberNotation.SCIENTIFIC);
		assertEquals("1.5E+3", sheet.row("1500.0"));
		settings.setNumberNotation(FormatSettings.NumberNotation.ENGINEERING);
		assertEquals("15E+3", sheet.row("15000.0"));
		settings.setNumberNotation(FormatSettings.NumberNotation.AUTO);
		settings.setRoundingMode(FormatSettings.RoundingMode2.HALFUP);
		settings.setDecimalPlaces(2);
		assertEquals("0.67", sheet.row("2.0/3"));
	}

	@Test
	public void complexNumbersRectangularAndPolar() {
		assertEquals("(5+5i)", sheet.row("(1+2i)(3-i)"));
		settings.setComplexFormat(FormatSettings.ComplexFormat.POLAR);
		assertEquals("1.4142135623731\u22200.785398163397448", sheet.row("1+i"));
	}

	@Test
	public void functionFamilies() {
		assertEquals("0", sheet.row("sin(0)"));
		assertEquals("1", sheet.row("ln(e)"));
		assertEquals("3", sheet.row("sqrt(9)"));
		assertEquals("6", sheet.row("gcd(12,18)"));
		assertEquals("10", sheet.row("nCr(5,2)"));
		assertEquals("2", sheet.row("floor(2.5)"));
		assertEquals("1", sheet.row("cosh(0)"));
		assertEquals("385", sheet.row("sum[i=1,10](i^2)"));
		settings.setToggle(FormatSettings.Toggle.ON);
		assertEquals("220", sheet.row("200+10%"));
	}

	@Test
	public void matrices() {
		assertEquals("-2", sheet.row("det([[1,2],[3,4]])"));
		assertEquals("[[-2,1],[3/2,-1/2]]", sheet.row("[[1,2],[3,4]]^-1"));
		assertEquals("[1,3]", sheet.row("eigenvalue([[2,1],[1,2]])"));
	}

	@Test
	public void statisticsOfAList() {
		assertEquals("5/2", sheet.row("mean([1,2,3,4])"));
		assertEquals("4", sheet.row("max([1,4,2])"));
	}

	@Test
	public void calculus() {
		assertEquals("2x", sheet.row("d/dx(x^2)"));
		assertEquals("0.333333333333333", sheet.row("int[0,1](x^2)dx"));
		assertEquals("1", sheet.row("lim[x=0](sin(x)/x)"));
	}

	@Test
	public void inverseTrigOfComplexValues() {
		assertEquals("1.31695789692482i", sheet.row("arccos(2)"));
		assertEquals("-0.549306144334055i", sheet.row("arccot(2i)"));
	}

	@Test
	public void derivativeOfCotangent() {
		sheet.row("f(x)=d/dx(cot(x))");
		assertEquals("-1.41228292743739", sheet.row("f(1)"));
	}

	@Test
	public void oneSidedLimitsAtJumpsAndRootsOfNegativeBases() {
		assertEquals("2", sheet.row("lim[x=3-](floor(x))"));
		assertEquals("2", sheet.row("lim[x=3-](trunc(x))"));
		assertEquals("2", sheet.row("lim[x=5/2-](round(x))"));
		assertEquals("4", sheet.row("lim[x=-8](x^(2/3))"));
	}

	@Test
	public void percentOfAComplexNumber() {
		assertEquals("(1/50+1/25i)", sheet.row("(2+4i)%"));
	}

	@Test
	public void solving() {
		assertEquals("x=2, x=3", sheet.row("x^2-5x+6=0"));
		assertEquals("(2, Infinity)", sheet.row("2x>4"));
		assertEquals("[-2, 2]", sheet.row("x^2<=4"));
	}

	@Test
	public void userVariablesAndFunctionsCarryAcrossRows() {
		assertEquals("a=5", sheet.row("a=5"));
		sheet.row("f(x)=x^2+a");
		assertEquals("14", sheet.row("f(3)"));
	}

	@Test
	public void angleUnit() {
		assertEquals("1", sheet.row("sin(pi/2)"));
		settings.setAngleUnit(FormatSettings.AngleUnit.DEGREES);
		assertEquals("1", sheet.row("sin(90)"));
	}

	@Test
	public void stepByStepSimplify() {
		assertEquals("2/4+1/4=(2+1)/4=3/4=0.75", sheet.steps("2/4+1/4"));
		assertEquals("x^2-5x+6=(x-2)*(x-3)", sheet.steps("x^2-5x+6"));
		assertEquals("12=2^2*3=4*3=12", sheet.steps("12"));
	}

	@Test
	public void errorsCarryTheEngineMessage() {
		assertEquals("Unbalanced bracket: missing )", sheet.error("(1+2"));
		assertEquals("Unbalanced bracket: )", sheet.error("1+2)"));
		assertEquals("Unknown function: foo", sheet.error("foo(2)"));
		assertEquals("Wrong number of arguments: sqrt", sheet.error("sqrt()"));
		// division by zero is no error in the number types: it gives infinity
		assertEquals("Infinity", sheet.row("1/0"));
		assertTrue(new ExpressionEngine(settings).parseSafe("  ", new ExpressionParser()) instanceof AlgebraMarker);
	}
}
