package com.quanotra.mutable;

/*
 * A int that a called method sets: the out-parameter of the engine's methods, which write their
 * result into mValue.
 */
public final class MutableInteger {

	public int mValue;

	public MutableInteger() {
	}
}
