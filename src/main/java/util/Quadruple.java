/*
 * Adds a fourth public value, _4, to the three values passed to util.Triple.
 */
package util;

public class Quadruple<A,B,C,D> extends util.Triple<A, B, C> {
	
	public D _4;
	
	public Quadruple(A p1, B p2, C p3, D p4) {
		super(p1, p2, p3);
		this._4 = p4;
	}
}
