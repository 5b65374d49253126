/*
 * Conversions of Scheme integers.
 */
package scheme;

public class IntegerMath {

	public static int toInt(Object value) {
		return ((Long) value).intValue();
	}
}
