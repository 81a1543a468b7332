package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.context.SolutionContext;
import app.engine.FormatSettings;
import config.ExpressionParser;
import eval.Node;
import plot.ExpressionEngine;

/** The matrix jobs, text in and text out as the worksheet runs a row. */
public class MatrixTest {
	private final FormatSettings settings = new FormatSettings();
	private SolutionContext box = new SolutionContext();

	private String row(String text) {
		SolutionContext next = box.copy();
		ExpressionParser parser = new ExpressionParser(next, settings);
		ExpressionEngine engine = new ExpressionEngine(settings);
		Node out = engine.formatResult(engine.parseSafe(text, parser), parser, next);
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
	public void sumAndDifference() {
		assertEquals("[[6,8],[10,12]]", row("[[1,2],[3,4]]+[[5,6],[7,8]]"));
		assertEquals("[[0,1],[2,3]]", row("[[1,2],[3,4]]-[[1,1],[1,1]]"));
	}

	@Test
	public void productOfMatricesAndByAScalar() {
		assertEquals("[[19,22],[43,50]]", row("[[1,2],[3,4]]*[[5,6],[7,8]]"));
		assertEquals("[2,4]", row("2*[1,2]"));
	}

	@Test
	public void divisionMultipliesByTheInverse() {
		assertEquals("[[3,-2],[2,-1]]", row("[[1,2],[3,4]]/[[5,6],[7,8]]"));
		assertEquals("[[1,2],[3,4]]", row("[[2,4],[6,8]]/2"));
	}

	@Test
	public void power() {
		assertEquals("[[37,54],[81,118]]", row("[[1,2],[3,4]]^3"));
	}

	@Test
	public void transpose() {
		assertEquals("[[1,3],[2,4]]", row("[[1,2],[3,4]]^T"));
	}

	@Test
	public void determinant() {
		assertEquals("-3", row("det([[1,2,3],[4,5,6],[7,8,10]])"));
	}

	@Test
	public void adjugate() {
		assertEquals("[[4,-2],[-3,1]]", row("adj([[1,2],[3,4]])"));
	}

	@Test
	public void rank() {
		assertEquals("1", row("rank([[1,2],[2,4]])"));
		assertEquals("2", row("rank([[1,2],[3,4]])"));
	}

	@Test
	public void trace() {
		assertEquals("5", row("tr([[1,2],[3,4]])"));
	}

	@Test
	public void norm() {
		assertEquals("3", row("norm([1,2,2])"));
	}

	@Test
	public void identity() {
		assertEquals("[[1,0,0],[0,1,0],[0,0,1]]", row("identity(3)"));
	}

	@Test
	public void dotAndCrossProduct() {
		assertEquals("32", row("[1,2,3]\u00b7[4,5,6]"));
		assertEquals("[-3,6,-3]", row("[1,2,3]\u00d7[4,5,6]"));
	}

	@Test
	public void eigenvaluesWithIrrationalRootsAreNumeric() {
		assertEquals("[-0.372281323269015,5.37228132326901]", row("eigenvalue([[1,2],[3,4]])"));
		assertEquals("[-i,i]", row("eigenvalue([[0,-1],[1,0]])"));
	}

	@Test
	public void operandsOfUnknownKindMultiplyAndDivide() {
		row("f(x)=x^2");
		assertEquals("18", row("f(3)*2"));
		assertEquals("18", row("2f(3)"));
		assertEquals("9/2", row("f(3)/2"));
		// the parsed rows print with the operator typed
		assertEquals("f(3)*2", parsed("f(3)*2"));
		assertEquals("f(3)/2", parsed("f(3)/2"));
	}

	private String parsed(String text) {
		return new ExpressionEngine(settings).parseSafe(text, new ExpressionParser(box.copy(), settings)).format(false);
	}

	@Test
	public void singularMatrixHasNoInverse() {
		assertEquals("Determinant is zero", error("[[1,2],[2,4]]^-1"));
		assertEquals("Determinant is zero", error("[[1,2],[3,4]]/[[1,2],[2,4]]"));
	}

	@Test
	public void dimensionMismatch() {
		assertEquals("Not square", error("adj([[1,2,3],[4,5,6]])"));
		assertEquals("Expected scalar or vector", error("norm([[1,2],[3,4]])"));
		error("[1,2,3,4]\u00d7[1,2,3,4]");
	}
}
