package com.quanotra.mutable;

/*
 * A short that a called method sets: the out-parameter of the engine's methods, which write their
 * result into mValue.
 */
public final class MutableShort {

	public short mValue;

	public MutableShort() {
	}
}
