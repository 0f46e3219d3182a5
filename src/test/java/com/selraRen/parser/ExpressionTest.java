package com.selraRen.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpressionTest {

	private static String eval(String s) {
		return new Expression(s).eval("custom");
	}

	@Test
	public void equality() {
		assertEquals("1", eval("(A1 == A1)"));
		assertEquals("0", eval("A1 == A2"));
		assertEquals("1", eval("A1 != A2"));
		assertEquals("0", eval("5 ne 5.0"));
		assertEquals("1", eval("BLNK == XXXX"));
		assertEquals("0", eval("(Y == null )"));
	}

	@Test
	public void relations() {
		assertEquals("1", eval("3 < 10"));
		assertEquals("0", eval("10 <= 3"));
		assertEquals("1", eval("10 ge 10"));
		assertEquals("0", eval("2 > 3"));
	}

	@Test
	public void logic() {
		assertEquals("1", eval("(A == B) || (Y == Y)"));
		assertEquals("0", eval("A == A && B == C"));
		assertEquals("1", eval("Y == Y and !(A == B)"));
		assertEquals("0", eval("!(A == A) or A == B"));
	}

	@Test
	public void arithmetic() {
		assertEquals("42", eval("(12 + 30) * 2 / 2"));
		assertEquals("2.5", eval("10 / 4"));
		assertEquals("1", eval("12 + 30 == 42"));
		assertEquals("0", eval("3 - 5 > 0"));
	}

	@Test
	public void functions() {
		assertEquals("Yes", eval("if(A == A, Yes, No)"));
		assertEquals("0", eval("if(Q1_A1 == Y, 1, 0)"));
		assertEquals("1", eval("is_empty(NULLL)"));
		assertEquals("0", eval("is_empty(A1)"));
	}

	@Test
	public void textAndSkippedBranches() {
		// answers put in place of question names may be several words, quoted or not
		assertEquals("1", eval("Asha Verma == \"Asha Verma\""));
		assertEquals("0", eval("Asha Verma == Asha"));
		// the branch not taken is not computed, so BLNK + 1 does not fail there
		assertEquals("2", eval("if(42 >= 18, 2, BLNK + 1)"));
	}
}
