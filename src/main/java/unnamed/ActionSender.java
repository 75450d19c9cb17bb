package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the script of a form (the text of its <i>s</i> element) and the call strings of its
 * attributes. A script defines functions: <code>name(a, b) { stmt; ... }</code>. A statement is
 * a call <code>f(x, "y")</code> or an assignment <code>v = expr</code>; an expression joins
 * string literals ('..' or ".."), integers, variables and calls with +, and subtracts
 * numbers with - (an item's value "3" counts as 3). A name that is no
 * variable reads the value of the form item of that name. Calls to names the script does not
 * define go to the listener (built-ins such as action); unknown ones do nothing.
 */
public class ActionSender {
	/** tokens of the script; a string literal keeps its opening quote */
	private String[] tokens = new String[0];
	/** function name to int[] {first parameter token, body start, body end} */
	private Hashtable functions = new Hashtable();
	/** variables set with put or by assignment */
	private Hashtable globals = new Hashtable();
	private ActionListener listener;

	public ActionSender() {
	}

	public void setScript(String script) {
		tokens = tokenize(script);
		functions = new Hashtable();
		int i = 0;
		while (i + 1 < tokens.length) {
			String fn = tokens[i];
			if (!"(".equals(tokens[i + 1])) {
				i++;
				continue;
			}
			int p = i + 2;
			int j = p;
			while (j < tokens.length && !")".equals(tokens[j])) {
				j++;
			}
			j++;
			if (j >= tokens.length || !"{".equals(tokens[j])) {
				i = j;
				continue;
			}
			int end = matching(tokens, j);
			functions.put(fn, new int[] { p, j + 1, end });
			i = end + 1;
		}
	}

	public void setListener(ActionListener l) {
		listener = l;
	}

	public void put(String name, Value v) {
		globals.put(name, v);
	}

	/** runs a call string, e.g. "check()" or "action('g:exit:0')" */
	public void run(String s) {
		if (s == null) {
			return;
		}
		String[] t = tokenize(s);
		exec(t, 0, t.length, new Hashtable());
	}

	public void open(String s) {
		run(s);
	}

	// ---- interpreter ----

	/** position in the token array being read */
	private int pos;

	private void exec(String[] t, int from, int to, Hashtable locals) {
		int saved = pos;
		pos = from;
		while (pos < to) {
			if (";".equals(t[pos])) {
				pos++;
				continue;
			}
			if (pos + 1 < to && "=".equals(t[pos + 1]) && isName(t[pos])) {
				String var = t[pos];
				pos += 2;
				Value v = expr(t, to, locals);
				if (locals.containsKey(var)) {
					locals.put(var, v);
				} else {
					globals.put(var, v);
				}
			} else {
				expr(t, to, locals);
			}
		}
		pos = saved;
	}

	private Value expr(String[] t, int to, Hashtable locals) {
		Value v = term(t, to, locals);
		while (pos < to && ("+".equals(t[pos]) || "-".equals(t[pos]))) {
			boolean minus = "-".equals(t[pos++]);
			Value w = term(t, to, locals);
			if (minus) {
				v = new IntValue(number(v) - number(w));
			} else if (v instanceof IntValue && w instanceof IntValue) {
				v = new IntValue(((IntValue) v).getValue() + ((IntValue) w).getValue());
			} else {
				v = new StringValue(v.asString() + w.asString());
			}
		}
		return v;
	}

	/** a value as a number: "3" (an item's value) counts as 3 */
	private static int number(Value v) {
		return v instanceof IntValue ? ((IntValue) v).getValue() : Integer.parseInt(v.asString().trim());
	}

	private Value term(String[] t, int to, Hashtable locals) {
		String s = t[pos++];
		char c = s.charAt(0);
		if (c == '"' || c == '\'') {
			return new StringValue(s.substring(1));
		}
		if (c >= '0' && c <= '9') {
			return new IntValue(s);
		}
		if (c == '(') {
			Value v = expr(t, to, locals);
			pos++;
			return v;
		}
		if (pos < to && "(".equals(t[pos])) {
			pos++;
			Vector args = new Vector();
			while (pos < to && !")".equals(t[pos])) {
				if (",".equals(t[pos])) {
					pos++;
					continue;
				}
				args.addElement(expr(t, to, locals));
			}
			pos++;
			Value[] a = new Value[args.size()];
			args.copyInto(a);
			return call(s, a);
		}
		Value v = (Value) locals.get(s);
		if (v == null) {
			v = (Value) globals.get(s);
		}
		if (v == null && listener != null) {
			v = listener.get(s);
		}
		return v == null ? new StringValue("") : v;
	}

	private Value call(String fn, Value[] args) {
		int[] f = (int[]) functions.get(fn);
		if (f == null) {
			Value v = listener == null ? null : listener.call(fn, args);
			return v == null ? new StringValue("") : v;
		}
		Hashtable locals = new Hashtable();
		int n = 0;
		for (int i = f[0]; i < f[1] && !")".equals(tokens[i]); i++) {
			if (isName(tokens[i])) {
				locals.put(tokens[i], n < args.length ? args[n] : new StringValue(""));
				n++;
			}
		}
		exec(tokens, f[1], f[2], locals);
		return new StringValue("");
	}

	private static boolean isName(String s) {
		char c = s.charAt(0);
		return c == '_' || c == '$' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c > 127;
	}

	/** index of the brace closing the one at i */
	private static int matching(String[] t, int i) {
		int depth = 0;
		for (; i < t.length; i++) {
			if ("{".equals(t[i])) {
				depth++;
			} else if ("}".equals(t[i]) && --depth == 0) {
				return i;
			}
		}
		return t.length;
	}

	private static String[] tokenize(String s) {
		Vector v = new Vector();
		int n = s == null ? 0 : s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (c <= ' ') {
				i++;
			} else if (c == '"' || c == '\'') {
				StringBuffer b = new StringBuffer().append(c);
				i++;
				while (i < n && s.charAt(i) != c) {
					if (s.charAt(i) == '\\' && i + 1 < n) {
						i++;
					}
					b.append(s.charAt(i++));
				}
				i++;
				v.addElement(b.toString());
			} else if (isName(String.valueOf(c)) || (c >= '0' && c <= '9')) {
				int j = i;
				while (j < n && (isName(String.valueOf(s.charAt(j))) || (s.charAt(j) >= '0' && s.charAt(j) <= '9'))) {
					j++;
				}
				v.addElement(s.substring(i, j));
				i = j;
			} else {
				v.addElement(String.valueOf(c));
				i++;
			}
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}
}
