package com.quanotra.SmartEco.EngineManager;

import com.quanotra.EML.Engine;

/**
 * Thrown when the engine is asked for after its initialisation failed. Unchecked.
 */
public class EngineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EngineException(Engine.Error error) {
		super("Engine initialisation failed: " + error);
	}
}
