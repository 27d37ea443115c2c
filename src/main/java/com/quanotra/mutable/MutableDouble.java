package com.quanotra.mutable;

/*
 * A double that a called method sets: the out-parameter of the engine's methods, which write their
 * result into mValue.
 */
public final class MutableDouble {

	public double mValue;

	public MutableDouble() {
	}
}
