package com.quanotra.Common;

/*
 * Debug logging of the native engine.
 * The engine writes its log messages to every LogConsole added here.
 */
public final class DebugLogging {

	/*
	 * Adds a console that receives the engine's log messages through LogConsole.output().
	 */
	public static native void addLogConsole(LogConsole console);

	private DebugLogging() {
	}

	/* Native code */
	private static native void initIDs();

	static {
		initIDs();
	}
}
