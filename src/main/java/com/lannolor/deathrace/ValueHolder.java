/*
 * Mutable int holder; both constructors leave value at zero.
 */
package com.lannolor.deathrace;

public class ValueHolder {
	
	public int value;
	
	public ValueHolder(int unused) {
		value = 0;
	}
	
	public ValueHolder() {}
}
