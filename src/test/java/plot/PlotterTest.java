package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import app.engine.Graph3DOptions;
import app.engine.Graph3DTask;
import app.engine.Page3D;
import app.engine.Page3DCache;
import app.engine.Page3DSet;
import app.engine.Vertex3D;
import calc.expr.Decimal;
import eval.EvalContext;

/** The 3D sampler as the 3D table fills its pages. */
public class PlotterTest {
	private final Plotter plotter = new Plotter();
	private final EvalContext ctx = new EvalContext();

	private static Graph3DOptions options(String step) {
		return new Graph3DOptions(null, null, null, null, new Decimal(new BigDecimal(step)), new Decimal(new BigDecimal(step)), false);
	}

	@Test
	public void paraboloidPageHasItsCornerValues() {
		Graph3DTask task = plotter.parseInput("z=x^2+y^2", ctx);
		assertEquals(Graph3DTask.Form3D.Z_fXY, task.type);
		Page3DSet pages = new Page3DCache(4, 4, 1).pagesFor(-4, 4, -4, 4);
		int count = 0;
		for (Object o : pages) {
			Page3D page = (Page3D) o;
			plotter.fillTable(page, options("0.5"), ctx, task);
			for (Vertex3D v : page.cells) {
				double x = v.x * 0.5;
				double y = v.y * 0.5;
				assertEquals(x * x + y * y, v.value, 1e-12);
			}
			count++;
		}
		assertEquals(4, count);
		Page3D first = (Page3D) pages.iterator().next();
		assertEquals(8, first.getCell(0, 0).value, 0);
		assertEquals(4, first.getCell(4, 0).value, 0);
		assertEquals(0, first.getCell(4, 4).value, 0);
		assertEquals(-3, first.getCell(1, 0).gradientX, 1e-9);
	}

	@Test
	public void failingVerticesAreGapsAndCancelStops() {
		Graph3DTask task = plotter.parseInput("sqrt(x)+y", ctx);
		Page3D page = (Page3D) new Page3DCache(4, 4, 1).pagesFor(-2, 2, 0, 4).iterator().next();
		plotter.fillTable(page, options("1"), ctx, task);
		assertEquals(Double.NaN, page.getCell(0, 0).value, 0);
		assertEquals(2, page.getCell(4, 2).value, 1e-12);

		ctx.cancel();
		Page3D other = (Page3D) new Page3DCache(4, 4, 1).pagesFor(0, 4, 0, 4).iterator().next();
		plotter.fillTable(other, options("1"), ctx, task);
		assertNull(other.lines);
		assertEquals(0, other.getCell(4, 4).value, 0);
	}
}
