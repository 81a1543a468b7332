package app.expr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UndoableExpressionListTest {

	@Test
	public void editsAreUndoneInTurnAndAtMostFiftyAreKept() {
		UndoableExpressionList list = new UndoableExpressionList();
		list.setText("1+2", true);
		list.setText("1+3", true);
		assertEquals("1+3", ((Expression) list.current()).getText());
		assertTrue(list.undo(-1));
		assertEquals("1+2", ((Expression) list.current()).getText());
		assertTrue(list.undo(-1));
		assertEquals(0, list.size());
		assertFalse(list.undo(-1));

		for (int i = 0; i < 60; i++)
			list.setText("x+" + i, true);
		int undone = 0;
		while (list.undo(-1))
			undone++;
		assertEquals(50, undone);
		assertEquals("x+9", ((Expression) list.current()).getText());
	}

	@Test
	public void aRowsNoteUndoesItsLastEdit() {
		UndoableExpressionList list = new UndoableExpressionList();
		list.setText("a", true);
		list.setText("b", true);
		assertEquals("a", ((Expression) list.current()).getNote());
		assertTrue(list.undo(0));
		assertEquals("a", ((Expression) list.getItem(0)).getText());
	}
}
