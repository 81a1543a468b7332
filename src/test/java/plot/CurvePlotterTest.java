package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import algebra.ListResult;
import app.engine.FormatSettings;
import app.engine.Graph2DOptions;
import app.engine.Graph2DTask;
import app.engine.Graph2DTask.Form2D;
import app.engine.GraphBranch;
import app.engine.Page2D;
import app.engine.Page2DSet;
import app.engine.PageCache;
import app.engine.Path2D;
import app.engine.Point2D;
import app.engine.PointType;
import app.engine.Segment;
import config.ExpressionParser;
import eval.EvalContext;
import expr.Expression;
import expr.NamedFunction;

/** The 2D sampler as the graph and table views drive it: pages of a PageCache, filled in turn. */
public class CurvePlotterTest {
	private final CurvePlotter plotter = new CurvePlotter();
	private final EvalContext ctx = new EvalContext();

	private Page2DSet plot(Graph2DTask task, Graph2DOptions options, long start, long end, int pageSize) {
		Page2DSet pages = new PageCache(pageSize).pagesBetween(start, end);
		for (Object o : pages) {
			Page2D page = (Page2D) o;
			plotter.plotCurves(page, options, task, ctx);
			if (options.printSpecials) {
				plotter.plotSpecials(page, options, task, ctx);
			}
			page.dirty = true;
			page.computed = true;
		}
		return pages;
	}

	private static Graph2DOptions options(String start, String end, String step, int tails, boolean shifted) {
		Graph2DOptions options = new Graph2DOptions(start, end, step, FormatSettings.OutputFormat.NONE);
		options.printSpecials = true;
		options.printTails = tails;
		options.shifted = shifted;
		return options;
	}

	/** Points of path index on every page, spline points included, in order. */
	private static List<Point2D> points(Page2DSet pages, int index) {
		List<Point2D> all = new ArrayList<Point2D>();
		for (Object o : pages) {
			Path2D path = (Path2D) ((Page2D) o).getPaths().get(index);
			for (Point2D p = path.point; p != null; p = p.next) {
				all.add(p);
				if (p.spline != null) {
					for (Object q : p.spline) {
						all.add((Point2D) q);
					}
				}
			}
		}
		return all;
	}

	private static List<Point2D> ofType(Set points, PointType type) {
		List<Point2D> list = new ArrayList<Point2D>();
		for (Object o : points) {
			if (((Point2D) o).pointType == type) {
				list.add((Point2D) o);
			}
		}
		return list;
	}

	@Test
	public void sineHasRootsAtMultiplesOfPiAndExtremaOfOne() {
		Graph2DTask task = plotter.parseFunctionSpec("sin(x)", ctx, null);
		assertEquals(Form2D.Y_fX, task.type);
		Page2DSet pages = plot(task, options(null, null, "0.1", 4, false), -63, 64, 20);

		double edge = 2 * Math.PI + 1e-9;
		List<Point2D> roots = new ArrayList<Point2D>(pages.rootsInRange(-edge, edge));
		assertEquals(5, roots.size());
		for (int k = 0; k < 5; k++) {
			assertEquals((k - 2) * Math.PI, roots.get(k).valueX, 1e-9);
		}
		Set extrema = pages.extremaInRange(-edge, edge);
		List<Point2D> max = ofType(extrema, PointType.Max);
		List<Point2D> min = ofType(extrema, PointType.Min);
		assertEquals(2, max.size());
		assertEquals(2, min.size());
		assertEquals(-1.5 * Math.PI, max.get(0).valueX, 1e-6);
		assertEquals(0.5 * Math.PI, max.get(1).valueX, 1e-6);
		assertEquals(1, max.get(0).valueY, 1e-12);
		assertEquals(-1, min.get(0).valueY, 1e-12);
	}

	@Test
	public void reciprocalBreaksAtZero() {
		Graph2DTask task = plotter.parseFunctionSpec("y=1/x", ctx, null);
		Page2DSet pages = plot(task, options(null, null, "0.25", 4, false), -8, 8, 4);

		List<Point2D> points = points(pages, 0);
		for (int i = 1; i < points.size(); i++) {
			Point2D a = points.get(i - 1);
			Point2D b = points.get(i);
			// no line joins a negative x to a positive one
			assertFalse(a.valueX < 0 && b.valueX > 0 && !Double.isNaN(a.valueY) && !Double.isNaN(b.valueY));
		}
		List<Point2D> breaks = ofType(pages.extremaInRange(-2, 2), PointType.DiscontinuityV);
		assertEquals(1, breaks.size());
		assertEquals(0, breaks.get(0).valueX, 0);
		assertTrue(pages.rootsInRange(-2, 2).isEmpty());
	}

	@Test
	public void jumpBetweenSamplesIsBrokenToo() {
		// the pole of 1/(x - 0.1) lies between two samples
		Graph2DTask task = plotter.parseFunctionSpec("1/(x-0.1)", ctx, null);
		Page2DSet pages = plot(task, options(null, null, "0.25", 4, false), -8, 8, 4);

		List<Point2D> points = points(pages, 0);
		for (int i = 1; i < points.size(); i++) {
			Point2D a = points.get(i - 1);
			Point2D b = points.get(i);
			assertFalse(a.valueX < 0.1 && b.valueX > 0.1 && !Double.isNaN(a.valueY) && !Double.isNaN(b.valueY));
		}
		List<Point2D> breaks = ofType(pages.extremaInRange(-2, 2), PointType.DiscontinuityV);
		assertEquals(1, breaks.size());
		assertEquals(0.1, breaks.get(0).valueX, 1e-6);
	}

	@Test
	public void polarConstantClosesACircle() {
		Graph2DTask task = plotter.parseFunctionSpec("r=1", ctx, null);
		assertEquals(Form2D.R_fA, task.type);
		Page2DSet pages = plot(task, options("0", "2\u03c0", "1\u00b0", 4, true), 0, 360, 36);

		List<Point2D> points = points(pages, 0);
		Point2D first = points.get(0);
		Point2D last = points.get(points.size() - 1);
		assertEquals(0, first.valueX, 1e-12);
		assertEquals(2 * Math.PI, last.valueX, 1e-9);
		for (Point2D p : points) {
			assertEquals(1, p.valueY, 0);
		}
		assertEquals(first.valueY * Math.cos(first.valueX), last.valueY * Math.cos(last.valueX), 1e-9);
		assertEquals(first.valueY * Math.sin(first.valueX), last.valueY * Math.sin(last.valueX), 1e-9);
	}

	@Test
	public void parametricPairTracesACircle() {
		Graph2DTask x = plotter.parseFunctionSpec("cos(t)", ctx, Form2D.X_fT);
		Graph2DTask y = plotter.parseFunctionSpec("sin(t)", ctx, Form2D.Y_fT);
		x.child = y;
		y.parent = x;
		Page2DSet pages = plot(x, options("0", "2\u03c0", "\u03c0/50", 0, true), 0, 100, 50);

		List<Point2D> xs = points(pages, 0);
		List<Point2D> ys = points(pages, 1);
		assertEquals(xs.size(), ys.size());
		for (int i = 0; i < xs.size(); i++) {
			assertEquals(xs.get(i).valueX, ys.get(i).valueX, 0);
			double r = Math.hypot(xs.get(i).valueY, ys.get(i).valueY);
			assertEquals(1, r, 1e-12);
		}
		assertEquals(1, xs.get(0).valueY, 1e-12);
		assertEquals(1, xs.get(xs.size() - 1).valueY, 1e-12);
		assertEquals(0, ys.get(ys.size() - 1).valueY, 1e-12);
	}

	/**
	 * A relation of x and y gives its branches y(x): the circle x^2+y^2 = 3.8 its lower and upper
	 * halves, each taken on to where they meet, x = ±√3.8; of the disc x^2+y^2 < 4, both halves
	 * close the region between them.
	 */
	@Test
	public void relationOfXAndYGivesItsLowerAndUpperBranch() {
		Graph2DTask circle = plotter.parseFunctionSpec("x^2+y^2=3.8", ctx, null);
		assertTrue(circle.derived && !circle.hidden);
		Page2DSet pages = plot(circle, options(null, null, "0.25", 0, false), -12, 12, 8);
		for (int k = 0; k < 2; k++) {
			double left = 0, right = 0;
			for (Point2D p : points(pages, k)) {
				if (!Double.isNaN(p.valueY)) {
					assertEquals(Math.sqrt(3.8), Math.hypot(p.valueX, p.valueY), 1e-9);
					assertTrue(k == 0 ? p.valueY <= 0 : p.valueY >= 0);
					left = Math.min(left, p.valueX);
					right = Math.max(right, p.valueX);
				}
			}
			assertEquals(-Math.sqrt(3.8), left, 1e-9);
			assertEquals(Math.sqrt(3.8), right, 1e-9);
		}
		Graph2DTask disc = plotter.parseFunctionSpec("x^2+y^2<4", ctx, null);
		pages = plot(disc, options(null, null, "0.25", 0, false), -4, 4, 8);
		for (int k = 0; k < 2; k++) {
			Path2D half = (Path2D) pages.startPage.getPaths().get(k);
			assertTrue(half.closedPath && half.shadeType != null);
		}
	}

	@Test
	public void parabolaMeetsLineAtMinusOneAndTwo() {
		Graph2DTask parabola = plotter.parseFunctionSpec("x^2", ctx, null);
		Graph2DTask line = plotter.parseFunctionSpec("x+2", ctx, null);
		Graph2DOptions options = options(null, null, "0.3", 4, false);
		Page2DSet a = plot(parabola, options, -20, 20, 10);
		Page2DSet b = plot(line, options, -20, 20, 10);

		List<Double> found = new ArrayList<Double>();
		for (Object o : a) {
			Page2D page = (Page2D) o;
			Segment segment = plotter.findCrossIntersections(page, b.pageAt(page.key), parabola, line, ctx);
			page.putSegment(1, segment);
			assertEquals(segment.points.size() + 1, segment.joints.size());
		}
		for (Object o : a.pointsInRange(-10, 10)) {
			found.add(((Point2D) o).valueX);
		}
		assertEquals(2, found.size());
		assertEquals(-1, found.get(0), 1e-9);
		assertEquals(2, found.get(1), 1e-9);
	}

	@Test
	public void lineCrossingsOfAYValueAreKeptUnderIt() {
		Graph2DTask task = plotter.parseFunctionSpec("x^2", ctx, null);
		Page2DSet pages = plot(task, options(null, null, "0.3", 4, false), -20, 20, 10);
		List<Double> xs = new ArrayList<Double>();
		for (Object o : pages) {
			Page2D page = (Page2D) o;
			plotter.collectCrossingsForAll(page, 4, task, ctx);
			assertTrue(page.inDomain(4));
			for (Object p : ((Path2D) page.getPaths().get(0)).segmentAt(4).points) {
				xs.add(((Point2D) p).valueX);
			}
		}
		assertEquals(2, xs.size());
		assertEquals(-2, xs.get(0), 1e-9);
		assertEquals(2, xs.get(1), 1e-9);
	}

	@Test
	public void tableOfSquares() {
		Graph2DTask task = plotter.parseFunctionSpec("x^2", ctx, null);
		Graph2DOptions options = new Graph2DOptions(null, null, "1", FormatSettings.OutputFormat.NONE);
		Page2DSet pages = plot(task, options, 0, 6, 6);

		double[] squares = new double[6];
		for (Object o : pages) {
			for (Object p : (Path2D) ((Page2D) o).getPaths().get(0)) {
				Point2D point = (Point2D) p;
				long row = Math.round(point.valueX / 1.0);
				if (row < 6) {
					squares[(int) row] = point.valueY;
				}
			}
		}
		for (int x = 0; x <= 5; x++) {
			assertEquals(x * x, squares[x], 0);
		}
	}

	@Test
	public void pointListValuesAreTakenAtTheirArguments() throws Exception {
		// as the graph view builds a point list: arguments and values interleaved
		ExpressionParser parser = new ExpressionParser(ctx);
		List<Expression> items = new ArrayList<Expression>();
		for (String text : new String[] {"1", "5", "2", "x^2", "3", "x+1"}) {
			items.add((Expression) parser.parse(text));
		}
		Graph2DTask task = new Graph2DTask();
		task.type = Form2D.P_xy;
		task.var0 = new NamedFunction("y", null);
		task.var1 = new NamedFunction("x", null);
		ExpressionSeries series = new ExpressionSeries(new ListResult(items), task.var1);
		series.prepare(ctx);
		task.branches = Collections.singletonList(new GraphBranch(series, null));
		Page2DSet pages = plot(task, options(null, null, null, 4, false), 0, 1, 50);

		List<Point2D> points = points(pages, 0);
		assertEquals(3, points.size());
		double[][] expected = {{1, 5}, {2, 4}, {3, 4}};
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], points.get(i).valueX, 0);
			assertEquals(expected[i][1], points.get(i).valueY, 0);
		}
	}

	@Test
	public void failingPartOfTheRangeLeavesAGap() {
		Graph2DTask task = plotter.parseFunctionSpec("sqrt(x)", ctx, null);
		Page2DSet pages = plot(task, options(null, null, "0.5", 4, false), -10, 10, 5);

		for (Point2D p : points(pages, 0)) {
			if (p.valueX < 0) {
				assertTrue(Double.isNaN(p.valueY));
			} else {
				assertEquals(Math.sqrt(p.valueX), p.valueY, 1e-12);
			}
		}
		// an unknown variable fails everywhere: the path is all gaps, and nothing throws
		Graph2DTask unknown = plotter.parseFunctionSpec("x+a*b", ctx, Form2D.Y_fX);
		for (Point2D p : points(plot(unknown, options(null, null, "0.5", 4, false), -10, 10, 5), 0)) {
			assertTrue(Double.isNaN(p.valueY));
		}
	}

	@Test
	public void cancelledContextLeavesThePageUnfilled() {
		Graph2DTask task = plotter.parseFunctionSpec("sin(x)", ctx, null);
		ctx.cancel();
		Page2DSet pages = new PageCache(10).pagesBetween(0, 10);
		Page2D page = pages.startPage;
		plotter.plotCurves(page, options(null, null, "0.1", 4, false), task, ctx);
		plotter.plotSpecials(page, options(null, null, "0.1", 4, false), task, ctx);
		assertNull(page.getPaths());
	}
}
