package com.quanotra.mutable;

/*
 * A float that a called method sets: the out-parameter of the engine's methods, which write their
 * result into mValue.
 */
public final class MutableFloat {

	public float mValue;

	public MutableFloat() {
	}
}
