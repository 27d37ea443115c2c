package com.quanotra.mutable;

/*
 * A boolean that a called method sets: the out-parameter of the engine's methods, which write their
 * result into mValue.
 */
public final class MutableBoolean {

	public boolean mValue;

	public MutableBoolean() {
	}
}
