/*
 * A Scheme pair; a list is a chain of Pairs that ends in Value.NIL.
 */
package scheme;

public class Pair {

	public final Object car;
	public final Object cdr;

	public Pair(Object car, Object cdr) {
		this.car = car;
		this.cdr = cdr;
	}
}
