package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.context.SolutionContext;
import app.engine.FormatSettings;
import config.ExpressionParser;
import eval.AlgebraMarker;
import eval.Node;

/**
 * The worksheet's jobs, text in and text out, as DefaultLoader runs a row: a copy of the
 * previous row's context, a parse session, parseSafe, then formatResult.
 */
public class ExpressionEngineTest {
	private final FormatSettings settings = new FormatSettings();
	private SolutionContext box = new SolutionContext();

	private String row(String text) {
		SolutionContext next = box.copy();
		ExpressionParser parser = new ExpressionParser(next, settings);
		ExpressionEngine engine = new ExpressionEngine(settings);
		Node parsed = engine.parseSafe(text, parser);
		Node out = engine.formatResult(parsed, parser, next);
		box = next;
		return parser.wrapWithLabel(out).format(false);
	}

	private String error(String text) {
		try {
			fail("no error for " + text + ": " + row(text));
		} catch (IllegalArgumentException ex) {
			return ex.getMessage();
		}
		return null;
	}

	@Test
	public void arithmeticHonoursPrecedenceAndImplicitProduct() {
		assertEquals("7", row("1+2*3"));
		assertEquals("14", row("2(3+4)"));
		assertEquals("512", row("2^3^2"));
		assertEquals("-4", row("-2^2"));
		assertEquals("3/2", row("1/2*3"));
	}

	@Test
	public void fractionsStayExact() {
		assertEquals("1/2", row("1/3+1/6"));
		assertEquals("15/4", row("3 1/2+1/4"));
		assertEquals("120", row("5!"));
	}

	@Test
	public void notationAndRoundingFollowTheSettings() {
		assertEquals("0.125", row("0.5/4"));
		settings.setNumberNotation(FormatSettings.NumberNotation.SCIENTIFIC);
		assertEquals("1.5E+3", row("1500.0"));
		settings.setNumberNotation(FormatSettings.NumberNotation.ENGINEERING);
		assertEquals("15E+3", row("15000.0"));
		settings.setNumberNotation(FormatSettings.NumberNotation.AUTO);
		settings.setRoundingMode(FormatSettings.RoundingMode2.HALFUP);
		settings.setDecimalPlaces(2);
		assertEquals("0.67", row("2.0/3"));
	}

	@Test
	public void complexNumbersRectangularAndPolar() {
		assertEquals("(5+5i)", row("(1+2i)(3-i)"));
		settings.setComplexFormat(FormatSettings.ComplexFormat.POLAR);
		assertEquals("1.4142135623731\u22200.785398163397448", row("1+i"));
	}

	@Test
	public void functionFamilies() {
		assertEquals("0", row("sin(0)"));
		assertEquals("1", row("ln(e)"));
		assertEquals("3", row("sqrt(9)"));
		assertEquals("6", row("gcd(12,18)"));
		assertEquals("10", row("nCr(5,2)"));
		assertEquals("2", row("floor(2.5)"));
		assertEquals("1", row("cosh(0)"));
		assertEquals("385", row("sum[i=1,10](i^2)"));
		settings.setToggle(FormatSettings.Toggle.ON);
		assertEquals("220", row("200+10%"));
	}

	@Test
	public void matrices() {
		assertEquals("-2", row("det([[1,2],[3,4]])"));
		assertEquals("[[-2,1],[3/2,-1/2]]", row("[[1,2],[3,4]]^-1"));
		assertEquals("[1,3]", row("eigenvalue([[2,1],[1,2]])"));
	}

	@Test
	public void statisticsOfAList() {
		assertEquals("5/2", row("mean([1,2,3,4])"));
		assertEquals("4", row("max([1,4,2])"));
	}

	@Test
	public void calculus() {
		assertEquals("2x", row("d/dx(x^2)"));
		assertEquals("0.333333333333333", row("int[0,1](x^2)dx"));
		assertEquals("1", row("lim[x=0](sin(x)/x)"));
	}

	@Test
	public void solving() {
		assertEquals("x=2, x=3", row("x^2-5x+6=0"));
		assertEquals("(2, Infinity)", row("2x>4"));
		assertEquals("[-2, 2]", row("x^2<=4"));
	}

	@Test
	public void userVariablesAndFunctionsCarryAcrossRows() {
		assertEquals("a=5", row("a=5"));
		row("f(x)=x^2+a");
		assertEquals("14", row("f(3)"));
	}

	@Test
	public void angleUnit() {
		assertEquals("1", row("sin(pi/2)"));
		settings.setAngleUnit(FormatSettings.AngleUnit.DEGREES);
		assertEquals("1", row("sin(90)"));
	}

	@Test
	public void stepByStepSimplify() {
		assertEquals("2/4+1/4=(2+1)/4=3/4=0.75", steps("2/4+1/4"));
		assertEquals("x^2-5x+6=(x-2)*(x-3)", steps("x^2-5x+6"));
		assertEquals("12=2^2*3=4*3=12", steps("12"));
	}

	/** A row as MathRenderer shows it with steps: the parse, then Simplifier.simplify. */
	private String steps(String text) {
		SolutionContext ctx = box.copy();
		ExpressionParser parser = new ExpressionParser(ctx, settings);
		Node parsed = new ExpressionEngine(settings).parseSafe(text, parser);
		return new Simplifier(settings).simplify(parsed, parser, ctx).format(false);
	}

	@Test
	public void errorsCarryTheEngineMessage() {
		assertEquals("Unbalanced bracket: missing )", error("(1+2"));
		assertEquals("Unbalanced bracket: )", error("1+2)"));
		assertEquals("Unknown function: foo", error("foo(2)"));
		assertEquals("Wrong number of arguments: sqrt", error("sqrt()"));
		// division by zero is no error in the number types: it gives infinity
		assertEquals("Infinity", row("1/0"));
		assertTrue(new ExpressionEngine(settings).parseSafe("  ", new ExpressionParser()) instanceof AlgebraMarker);
	}
}
