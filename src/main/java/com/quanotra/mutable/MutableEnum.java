package com.quanotra.mutable;

/*
 * An enum value that a called method sets: the out-parameter of the engine's methods, which write
 * their result into mValue (null until then). Callers compare it with the constants of the enum
 * the method documents.
 */
public final class MutableEnum {

	public Enum<?> mValue;

	public MutableEnum() {
	}
}
