package com.quanotra.mutable;

/*
 * A long that a called method sets: the out-parameter of the engine's methods, which write their
 * result into mValue.
 */
public final class MutableLong {

	public long mValue;

	public MutableLong() {
	}
}
