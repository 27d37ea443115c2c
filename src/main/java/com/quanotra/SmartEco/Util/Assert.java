package com.quanotra.SmartEco.Util;

/**
 * Runtime checks of the program's own assumptions. A failed check throws an AssertionError while
 * checks are enabled (the default); release builds disable them, and then nothing is checked.
 */
public final class Assert {

	private static volatile boolean sEnabled = true;

	private Assert() {
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void fail() {
		fail(null);
	}

	public static void fail(String message) {
		if (sEnabled) {
			throw message == null ? new AssertionError() : new AssertionError(message);
		}
	}

	public static void assertTrue(boolean condition) {
		if (!condition) {
			fail("assertTrue failed");
		}
	}

	public static void assertFalse(boolean condition) {
		if (condition) {
			fail("assertFalse failed");
		}
	}

	public static void assertNull(Object object) {
		if (object != null) {
			fail("expected null but was <" + object + ">");
		}
	}

	public static void assertNotNull(Object object) {
		if (object == null) {
			fail("expected a non-null value");
		}
	}

	public static void assertEquals(long expected, long actual) {
		if (expected != actual) {
			fail("expected <" + expected + "> but was <" + actual + ">");
		}
	}

	public static void assertEquals(Object expected, Object actual) {
		if (expected == null ? actual != null : !expected.equals(actual)) {
			fail("expected <" + expected + "> but was <" + actual + ">");
		}
	}
}
