package com.selraRen.parser;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Evaluates the relevance, validation and equation expressions of a survey after the answers
 * have been put in place of the question names (LimeSurvey style). Operands are numbers,
 * quoted strings or bare words (answer codes such as A1 or Y; adjacent words join into one
 * text). BLNK, NULLL, XXXX and null stand for an empty value and are equal to each other.
 * Operators, lowest first: || or, && and, == != eq ne, < > <= >= lt gt le ge, + -, * /,
 * unary ! and -. Functions: if(cond, a, b) and is_empty(x).
 * A truth value answers "1" or "0", if() answers the chosen value as written, arithmetic
 * answers the number (integers without ".0"). Bad syntax or arithmetic on a non-number
 * throws IllegalArgumentException.
 */
public class Expression {

	private static final String OPS = "()!=<>&|,+-*/";

	private final ArrayList<String> tokens = new ArrayList<String>();
	/** Whether each token was a quoted string (so it is a value, never an operator). */
	private final ArrayList<Boolean> quoted = new ArrayList<Boolean>();
	private int pos;

	public Expression(String expression) {
		String s = expression;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"' || c == '\'') {
				int end = s.indexOf(c, i + 1);
				if (end < 0)
					throw new IllegalArgumentException("unclosed string at " + i);
				add(s.substring(i + 1, end), true);
				i = end + 1;
			} else if (OPS.indexOf(c) >= 0) {
				String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
				if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
						|| two.equals("&&") || two.equals("||")) {
					add(two, false);
					i += 2;
				} else {
					add(String.valueOf(c), false);
					i++;
				}
			} else {
				int start = i;
				while (i < s.length() && !Character.isWhitespace(s.charAt(i))
						&& OPS.indexOf(s.charAt(i)) < 0 && s.charAt(i) != '"' && s.charAt(i) != '\'')
					i++;
				add(s.substring(start, i), false);
			}
		}
	}

	private void add(String token, boolean isQuoted) {
		tokens.add(token);
		quoted.add(isQuoted);
	}

	/** Evaluates the whole expression. The only mode the app uses is "custom". */
	public String eval(String mode) {
		pos = 0;
		String result = or(true);
		if (pos < tokens.size())
			throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "'");
		return result;
	}

	// Each level takes "live": false while parsing a branch whose value is not used, so
	// that a skipped if() branch is checked for syntax but never computed.

	private String or(boolean live) {
		String left = and(live);
		while (accept("||") || accept("or")) {
			String right = and(live);
			left = live ? bool(truth(left) || truth(right)) : "0";
		}
		return left;
	}

	private String and(boolean live) {
		String left = equality(live);
		while (accept("&&") || accept("and")) {
			String right = equality(live);
			left = live ? bool(truth(left) && truth(right)) : "0";
		}
		return left;
	}

	private String equality(boolean live) {
		String left = relation(live);
		while (true) {
			boolean eq;
			if (accept("==") || accept("eq"))
				eq = true;
			else if (accept("!=") || accept("ne"))
				eq = false;
			else
				return left;
			String right = relation(live);
			left = live ? bool(same(left, right) == eq) : "0";
		}
	}

	private String relation(boolean live) {
		String left = sum(live);
		while (true) {
			String op;
			if (accept("<=") || accept("le"))
				op = "<=";
			else if (accept(">=") || accept("ge"))
				op = ">=";
			else if (accept("<") || accept("lt"))
				op = "<";
			else if (accept(">") || accept("gt"))
				op = ">";
			else
				return left;
			String right = sum(live);
			if (live) {
				int c = compare(left, right);
				boolean r = op.equals("<=") ? c <= 0 : op.equals(">=") ? c >= 0
						: op.equals("<") ? c < 0 : c > 0;
				left = bool(r);
			} else {
				left = "0";
			}
		}
	}

	private String sum(boolean live) {
		String left = product(live);
		while (true) {
			boolean plus;
			if (accept("+"))
				plus = true;
			else if (accept("-"))
				plus = false;
			else
				return left;
			String right = product(live);
			left = live ? number(plus ? num(left) + num(right) : num(left) - num(right)) : "0";
		}
	}

	private String product(boolean live) {
		String left = unary(live);
		while (true) {
			boolean times;
			if (accept("*"))
				times = true;
			else if (accept("/"))
				times = false;
			else
				return left;
			String right = unary(live);
			left = live ? number(times ? num(left) * num(right) : num(left) / num(right)) : "0";
		}
	}

	private String unary(boolean live) {
		if (accept("!")) {
			String v = unary(live);
			return live ? bool(!truth(v)) : "0";
		}
		if (accept("-")) {
			String v = unary(live);
			return live ? number(-num(v)) : "0";
		}
		return primary(live);
	}

	private String primary(boolean live) {
		if (pos >= tokens.size())
			throw new IllegalArgumentException("expression ends too early");
		if (accept("(")) {
			String v = or(live);
			expect(")");
			return v;
		}
		String t = tokens.get(pos);
		boolean q = quoted.get(pos);
		if (!q && isOperator(t))
			throw new IllegalArgumentException("unexpected '" + t + "'");
		pos++;
		if (!q && pos < tokens.size() && tokens.get(pos).equals("(") && !quoted.get(pos))
			return function(t, live);
		if (q)
			return t;
		// bare words next to each other form one text, e.g. an answer "New York"
		StringBuilder text = new StringBuilder(t);
		while (pos < tokens.size() && !quoted.get(pos) && !isOperator(tokens.get(pos))) {
			text.append(' ').append(tokens.get(pos));
			pos++;
		}
		return text.toString();
	}

	private String function(String name, boolean live) {
		expect("(");
		if (name.equalsIgnoreCase("if")) {
			String cond = or(live);
			expect(",");
			boolean yes = live && truth(cond);
			String a = or(yes);
			expect(",");
			String b = or(live && !yes);
			expect(")");
			return yes ? a : b;
		}
		if (name.equalsIgnoreCase("is_empty")) {
			String v = or(live);
			expect(")");
			return bool(isEmpty(v));
		}
		throw new IllegalArgumentException("unknown function " + name);
	}

	private static boolean isOperator(String t) {
		return OPS.indexOf(t.charAt(0)) >= 0 || t.equals("or") || t.equals("and") || t.equals("eq")
				|| t.equals("ne") || t.equals("lt") || t.equals("gt") || t.equals("le")
				|| t.equals("ge");
	}

	private boolean accept(String op) {
		if (pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equals(op)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String op) {
		if (!accept(op))
			throw new IllegalArgumentException("'" + op + "' expected");
	}

	private static boolean isEmpty(String v) {
		return v.length() == 0 || v.equals("BLNK") || v.equals("NULLL") || v.equals("XXXX")
				|| v.equalsIgnoreCase("null");
	}

	private static boolean isNumber(String v) {
		return v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
	}

	private static boolean truth(String v) {
		if (isEmpty(v))
			return false;
		return isNumber(v) ? Double.parseDouble(v) != 0 : true;
	}

	private static boolean same(String a, String b) {
		if (isEmpty(a) || isEmpty(b))
			return isEmpty(a) && isEmpty(b);
		if (isNumber(a) && isNumber(b))
			return Double.parseDouble(a) == Double.parseDouble(b);
		return a.equals(b);
	}

	private static int compare(String a, String b) {
		if (isNumber(a) && isNumber(b))
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		return (isEmpty(a) ? "" : a).compareTo(isEmpty(b) ? "" : b);
	}

	private static double num(String v) {
		if (!isNumber(v))
			throw new IllegalArgumentException("not a number: " + v);
		return Double.parseDouble(v);
	}

	private static String number(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			throw new IllegalArgumentException("no numeric result");
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return Long.toString((long) d);
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private static String bool(boolean b) {
		return b ? "1" : "0";
	}
}
