package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import eval.EvalContext;

/** The tokens BracketEditor reads: one BracketToken per pair, spanning opener to closer. */
public class ExpressionParserTest {
	@Test
	public void bracketTokensSpanEachPair() throws Exception {
		ExpressionParser p = new ExpressionParser(new EvalContext());
		p.parse("sin(x+(1))");
		List<BracketToken> brackets = new ArrayList<BracketToken>();
		for (Derivation d : p.getNodes()) {
			if (d instanceof BracketToken)
				brackets.add((BracketToken) d);
		}
		assertEquals(2, brackets.size());
		BracketToken inner = brackets.get(0), call = brackets.get(1);
		assertEquals(6, inner.start);
		assertEquals(9, inner.end);
		assertEquals(0, inner.arity);
		assertEquals(3, call.start);
		assertEquals(10, call.end);
		assertEquals(1, call.arity);
		assertTrue(call.linked && !call.openerLocked && !call.closerLocked);
		assertTrue(call.containsPosition(5) && !call.containsPosition(10));
	}
}
