/*
 * Scheme values: the empty list, and integers held as Long.
 */
package scheme;

public class Value {

	public static final Object NIL = new Object();

	public static boolean isInteger(Object value) {
		return value instanceof Long;
	}
}
