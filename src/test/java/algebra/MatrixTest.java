package algebra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import plot.Worksheet;

/** The matrix jobs, text in and text out as the worksheet runs a row. */
public class MatrixTest {
	private final Worksheet sheet = new Worksheet();

	@Test
	public void sumAndDifference() {
		assertEquals("[[6,8],[10,12]]", sheet.row("[[1,2],[3,4]]+[[5,6],[7,8]]"));
		assertEquals("[[0,1],[2,3]]", sheet.row("[[1,2],[3,4]]-[[1,1],[1,1]]"));
	}

	@Test
	public void productOfMatricesAndByAScalar() {
		assertEquals("[[19,22],[43,50]]", sheet.row("[[1,2],[3,4]]*[[5,6],[7,8]]"));
		assertEquals("[2,4]", sheet.row("2*[1,2]"));
		// a scalar on the left meets each element as it is, as one on the right does
		assertEquals("[1,2/3]", sheet.row("2*[0.5,1/3]"));
	}

	@Test
	public void divisionMultipliesByTheInverse() {
		assertEquals("[[3,-2],[2,-1]]", sheet.row("[[1,2],[3,4]]/[[5,6],[7,8]]"));
		assertEquals("[[1,2],[3,4]]", sheet.row("[[2,4],[6,8]]/2"));
		assertEquals("[[-4x+7,3x-5],[2,-1]]", sheet.row("[[x,2],[3,4]]/[[5,6],[7,8]]"));
	}

	@Test
	public void power() {
		assertEquals("[[37,54],[81,118]]", sheet.row("[[1,2],[3,4]]^3"));
	}

	@Test
	public void transpose() {
		assertEquals("[[1,3],[2,4]]", sheet.row("[[1,2],[3,4]]^T"));
	}

	@Test
	public void determinant() {
		assertEquals("-3", sheet.row("det([[1,2,3],[4,5,6],[7,8,10]])"));
	}

	@Test
	public void adjugate() {
		assertEquals("[[4,-2],[-3,1]]", sheet.row("adj([[1,2],[3,4]])"));
	}

	@Test
	public void rank() {
		assertEquals("1", sheet.row("rank([[1,2],[2,4]])"));
		assertEquals("2", sheet.row("rank([[1,2],[3,4]])"));
	}

	@Test
	public void trace() {
		assertEquals("5", sheet.row("tr([[1,2],[3,4]])"));
	}

	@Test
	public void norm() {
		assertEquals("3", sheet.row("norm([1,2,2])"));
	}

	@Test
	public void identity() {
		assertEquals("[[1,0,0],[0,1,0],[0,0,1]]", sheet.row("identity(3)"));
	}

	@Test
	public void dotAndCrossProduct() {
		assertEquals("32", sheet.row("[1,2,3]\u00b7[4,5,6]"));
		assertEquals("[-3,6,-3]", sheet.row("[1,2,3]\u00d7[4,5,6]"));
		// a dot product that stays symbolic keeps its dot
		assertEquals("[[1,2],[3,4]]\u00b7identity(n)", sheet.row("[[1,2],[3,4]]\u00b7identity(n)"));
	}

	@Test
	public void eigenvaluesWithIrrationalRootsAreNumeric() {
		assertEquals("[-0.372281323269015,5.37228132326901]", sheet.row("eigenvalue([[1,2],[3,4]])"));
		assertEquals("[-i,i]", sheet.row("eigenvalue([[0,-1],[1,0]])"));
	}

	@Test
	public void operandsOfUnknownKindMultiplyAndDivide() {
		sheet.row("f(x)=x^2");
		assertEquals("18", sheet.row("f(3)*2"));
		assertEquals("18", sheet.row("2f(3)"));
		assertEquals("9/2", sheet.row("f(3)/2"));
		// the parsed rows print with the operator typed
		assertEquals("f(3)*2", parsed("f(3)*2"));
		assertEquals("f(3)/2", parsed("f(3)/2"));
	}

	private String parsed(String text) {
		return sheet.parse(text).format(false);
	}

	@Test
	public void singularMatrixHasNoInverse() {
		assertEquals("Determinant is zero", sheet.error("[[1,2],[2,4]]^-1"));
		assertEquals("Determinant is zero", sheet.error("[[1,2],[3,4]]/[[1,2],[2,4]]"));
	}

	@Test
	public void dimensionMismatch() {
		assertEquals("Not square", sheet.error("adj([[1,2,3],[4,5,6]])"));
		assertEquals("Expected scalar or vector", sheet.error("norm([[1,2],[3,4]])"));
		sheet.error("[1,2,3,4]\u00d7[1,2,3,4]");
	}
}
