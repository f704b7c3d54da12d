/*
 * Mutable holder of three values of independent types, kept in public fields.
 */
package util;

public class Triple<A,B,C> {
	
	public A _1;
	public B _2;
	public C _3;
	
	public Triple(A p1, B p2, C p3) {
		this._1 = p1;
		this._2 = p2;
		this._3 = p3;
	}
}
