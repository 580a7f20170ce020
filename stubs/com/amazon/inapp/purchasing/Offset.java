/*
 * Stand-in for Amazon's in-app purchasing service: where purchase updates start.
 */
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String m_Value;

	private Offset(String value) {
		m_Value = value;
	}

	@Override
	public String toString() {
		return m_Value;
	}
}
