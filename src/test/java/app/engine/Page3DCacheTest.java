package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The 3D page grid: every page of a range once, forward and walked back from the far corner. */
public class Page3DCacheTest {

	@Test
	public void pagesOfARangeAreLinkedBothWays() {
		Page3DCache cache = new Page3DCache(4, 4, 1);
		Page3DSet set = cache.pagesFor(-4, 8, 0, 8);
		List<String> keys = new ArrayList<String>();
		List<Page3D> forward = new ArrayList<Page3D>();
		for (Object o : set) {
			Page3D page = (Page3D) o;
			forward.add(page);
			keys.add(page.key.pageX + "," + page.key.pageY);
		}
		assertEquals("[-1,0, -1,1, 0,0, 0,1, 1,0, 1,1]", keys.toString());

		List<Page3D> backward = new ArrayList<Page3D>();
		for (Object o : set.walkFrom(0, true, true)) {
			backward.add((Page3D) o);
		}
		assertEquals(forward.size(), backward.size());
		for (int i = 0; i < forward.size(); i++) {
			assertSame(forward.get(i), backward.get(forward.size() - 1 - i));
		}
		// a second request reuses the pages
		assertSame(forward.get(0), cache.pagesFor(-4, 4, 0, 4).iterator().next());
	}
}
