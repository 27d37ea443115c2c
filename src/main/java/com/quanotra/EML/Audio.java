package com.quanotra.EML;

/**
 * Audio types shared with the engine.
 */
public final class Audio
{
	private Audio() {}

	/**
	 * Told when an alert sound queued with the listener has been played.
	 */
	public interface AlertAudioListener
	{
	}
}
