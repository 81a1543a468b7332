package algebra2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import plot.Worksheet;

/**
 * Exact algebra: the step-by-step Simplifier (steps joined a = b = c), radicals, powers of i
 * and solution sets.
 */
public class ExactAlgebraTest {
	private final Worksheet sheet = new Worksheet();

	@Test
	public void polynomialSimplification() {
		assertEquals("(x^2-1)/(x+1)=x-1", sheet.steps("(x^2-1)/(x+1)"));
		assertEquals("(2x+4)/2=x+2", sheet.steps("(2x+4)/2"));
		assertEquals("x^2+x", sheet.row("x/(1/(x+1))"));
		assertEquals("x/2+x/2=1/2x+1/2x=x", sheet.steps("x/2+x/2"));
		assertEquals("(x+1)^2=x*x+x*1+1*x+1*1=x^2+x+x+1=x^2+2x+1=(x+1)^2", sheet.steps("(x+1)^2"));
	}

	@Test
	public void factorisation() {
		assertEquals("x^3-x=(x+1)*x*(x-1)", sheet.steps("x^3-x"));
		assertEquals("x^2+1=(x+i)*(x-i)", sheet.steps("x^2+1"));
	}

	@Test
	public void exactRadicals() {
		assertEquals("sqrt(8)=2sqrt(2)=2.82842712474619", sheet.steps("sqrt(8)"));
		assertEquals("sqrt(8)/2=(2sqrt(2))/2=sqrt(2)=1.4142135623731", sheet.steps("sqrt(8)/2"));
		assertEquals("2sqrt(3)*sqrt(6)=6sqrt(2)=8.48528137423857", sheet.steps("2sqrt(3)*sqrt(6)"));
		assertEquals("sqrt(12)+sqrt(3)=2sqrt(3)+sqrt(3)=3sqrt(3)=5.19615242270663", sheet.steps("sqrt(12)+sqrt(3)"));
		assertEquals("sqrt(1/2)=1/sqrt(2)=1/2sqrt(2)=0.707106781186548", sheet.steps("sqrt(1/2)"));
	}

	@Test
	public void squareRootsOfNegativesKeepTheSignOfI() {
		assertEquals("isqrt(2)x", sheet.row("x*sqrt(-2)"));
		assertEquals("x-isqrt(2)", sheet.row("x-sqrt(-2)"));
		assertEquals("1/sqrt(-2)=1/(isqrt(2))=-0.707106781186547i", sheet.steps("1/sqrt(-2)"));
		// the square root of a negative cube-root term: i times the sixth root of 2^3*3
		assertEquals("x+iroot[6](24)", sheet.row("sqrt(-2cbrt(3))+x"));
	}

	@Test
	public void powersOfConstantsMultiplyAndDivide() {
		assertEquals("2π*3π=6π^2=59.2176264065362", sheet.steps("2pi*3pi"));
		assertEquals("π^2/π=π=3.14159265358979", sheet.steps("pi^2/pi"));
	}

	@Test
	public void irrationalRootsStayExact() {
		assertEquals("x=-1/2sqrt(17)+5/2, x=1/2sqrt(17)+5/2", sheet.row("x^2-5x+2=0"));
	}

	@Test
	public void powersOfI() {
		assertEquals("i^3=i*i*i=-1*i=-i", sheet.steps("i^3"));
		assertEquals("-i", sheet.row("i^7"));
	}

	@Test
	public void primeFactorisationLeavesAPrimeAsItIs() {
		assertEquals("84=2^2*3*7=4*3*7=12*7=84", sheet.steps("84"));
		assertEquals("97", sheet.steps("97"));
	}

	@Test
	public void intervalAndSetResults() {
		assertEquals("(-Infinity, -2) or (2, Infinity)", sheet.row("x^2>4"));
		assertEquals("x=-i, x=i", sheet.row("x^2=-1"));
	}

	@Test
	public void gcdOfPolynomialsCancelsCommonFactors() throws Exception {
		assertEquals("x+1", gcd("x^2-1", "x^2+2x+1"));
		assertEquals("x-2", gcd("2x^2-8", "x^2-4x+4"));
		// no common factor: an empty sum, which Fraction.simplify reads as nothing to cancel
		assertEquals("0", gcd("x^2+1", "x-1"));
		// (x^2-1)/(x^2+2x+1): the gcd x+1 cancels, leaving (x-1)/(x+1) = 1-2/(x+1)
		assertEquals("(x^2-1)/(x^2+2x+1)=1-2/(x+1)", sheet.steps("(x^2-1)/(x^2+2x+1)"));
	}

	private String gcd(String a, String b) throws Exception {
		Sum2 p = poly(a);
		return PolyUtils.gcdInVariable(p, poly(b), (expr.NamedFunction) p.variables().iterator().next()).toString();
	}

	private Sum2 poly(String text) throws Exception {
		return PolyUtils.toPolynomial(((expr.Expression) sheet.parse(text)).simplify());
	}
}
