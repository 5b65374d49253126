/*
 * A small Scheme interpreter: reads and evaluates the forms and primitives the scripts in scm/ use.
 */
package scheme;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * Holds the global bindings and evaluates forms read from a file; the constructor binds display,
 * newline, null? and cdr before any script runs.
 */
public class Scheme {

	/**
	 * Symbol name to value; the primitives are stored here as Function objects alongside ordinary
	 * bindings.
	 */
	private final Map<String, Object> globals = new HashMap<>();

	public Scheme() {
		// Each primitive receives its evaluated arguments as a Pair chain built by evalList, so
		// car is the first argument.
		primitive("display", arguments -> {
			System.out.print(show(((Pair) arguments).car));
			return Value.NIL;
		});
		primitive("newline", arguments -> {
			System.out.print('\n');
			return Value.NIL;
		});
		// Yields a Boolean; only the Value.NIL object itself counts as empty, so (null? ()) is
		// true and any Pair is false.
		primitive("null?", arguments -> ((Pair) arguments).car == Value.NIL);
		primitive("cdr", arguments -> ((Pair) ((Pair) arguments).car).cdr);
	}

	private void primitive(String name, Function<Object, Object> procedure) {
		bind(name, procedure);
	}

	public void bind(String name, Object value) {
		globals.put(name, value);
	}

	/**
	 * Returns the value of the last top-level form, or Value.NIL when the file holds none.
	 */
	public Object evalFile(File file) throws IOException {
		try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			StreamTokenizer in = new StreamTokenizer(reader);
			in.resetSyntax();
			// Every printable non-space character is first made a word character, so names like
			// null? and -5 become single words.
			in.wordChars(33, 255);
			in.whitespaceChars(0, 32);
			// Parentheses, the quote and the semicolon are set after wordChars so they override it
			// and split words.
			in.ordinaryChar('(');
			in.ordinaryChar(')');
			in.quoteChar('"');
			in.commentChar(';');
			Object result = Value.NIL;
			while (in.nextToken() != StreamTokenizer.TT_EOF) {
				// The peeked token is pushed back so read sees the start of the form again.
				in.pushBack();
				result = eval(read(in));
			}
			return result;
		}
	}

	public void flushOutputPorts() {
		System.out.flush();
	}

	private static Object read(StreamTokenizer in) throws IOException {
		int token = in.nextToken();
		if (token == '(') {
			return readTail(in);
		} else if (token == '"') {
			return in.sval.toCharArray();
		} else if (token == StreamTokenizer.TT_WORD) {
			// A word such as -12 becomes Long -12; a word like 12a does not match and stays a
			// symbol.
			return in.sval.matches("-?\\d+") ? Long.valueOf(in.sval) : in.sval.intern();
		}
		// Reaching end of input inside a list lands here and reports a missing parenthesis.
		throw new IOException(token == ')' ? "unexpected )" : "missing )");
	}

	private static Object readTail(StreamTokenizer in) throws IOException {
		if (in.nextToken() == ')') {
			return Value.NIL;
		}
		in.pushBack();
		// Builds a proper list recursively: (a b) reads as Pair(a, Pair(b, NIL)).
		return new Pair(read(in), readTail(in));
	}

	private Object eval(Object expression) {
		if (expression instanceof String) {
			if (!globals.containsKey(expression)) {
				throw new IllegalStateException("unbound symbol: " + expression);
			}
			return globals.get(expression);
		}
		// Numbers, strings as char[], and the empty list () evaluate to themselves.
		if (!(expression instanceof Pair)) {
			return expression;
		}
		Pair list = (Pair) expression;
		if ("if".equals(list.car)) {
			Pair branches = (Pair) ((Pair) list.cdr).cdr;
			// Only Boolean.FALSE is false, so 0 and () both choose the first branch; the else
			// branch must be present for the cast to succeed.
			boolean test = eval(((Pair) list.cdr).car) != Boolean.FALSE;
			return eval(test ? branches.car : ((Pair) branches.cdr).car);
		}
		// The operator is evaluated like any expression and must yield a Function, which then
		// receives the argument list.
		return ((Function<Object, Object>) eval(list.car)).apply(evalList(list.cdr));
	}

	private Object evalList(Object list) {
		// Evaluates each car before recursing on the cdr, so arguments are evaluated left to
		// right.
		return list == Value.NIL ? list : new Pair(eval(((Pair) list).car), evalList(((Pair) list).cdr));
	}

	// A string without quotes, a list as (a b c), anything else as Java prints it.
	private static String show(Object value) {
		if (value instanceof char[]) {
			return new String((char[]) value);
		} else if (!(value instanceof Pair) && value != Value.NIL) {
			return String.valueOf(value);
		}
		StringJoiner text = new StringJoiner(" ", "(", ")");
		for (Object rest = value; rest instanceof Pair; rest = ((Pair) rest).cdr) {
			text.add(show(((Pair) rest).car));
		}
		return text.toString();
	}
}
