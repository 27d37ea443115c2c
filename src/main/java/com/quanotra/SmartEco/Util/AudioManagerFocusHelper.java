package com.quanotra.SmartEco.Util;

import android.media.AudioManager;

public class AudioManagerFocusHelper {
		
	/**
	 * Must be assigned before use. While it is null, both calls return 0 and leave the counter
	 * unchanged.
	 */
	public static AudioManager am = null;
	
	public static class AudioManagerFocusHelperListener implements AudioManager.OnAudioFocusChangeListener {
		public int focusState = android.media.AudioManager.AUDIOFOCUS_NONE;
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			focusState = focusChange;
		}
	};

	private static AudioManagerFocusHelperListener listener = new AudioManagerFocusHelperListener();
	private static int focus_counter = 0;
	
	/**
	 * Requests the audio focus on the first call; later calls only count up.
	 * @return result of the focus request, 1 if already held, 0 without an AudioManager
	 */
	public static synchronized int GainFocus() {
		int rc = 1;
		if( am == null )
			return 0;
		
		// Only the first of nested gains asks for focus. Each GainFocus that got past the null
		// check must be paired with one ReleaseFocus, or focus is never abandoned.
		if( focus_counter == 0 )
		{
			// Request the focus.
			rc = am.requestAudioFocus( listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT );
		}
		focus_counter++;
		return rc;
	}

	/**
	 * Abandons the audio focus once every gain has been released.
	 * @return 0 = failed, otherwise success
	 */
	public static synchronized int ReleaseFocus() {
		int rc = 0;
		if( am == null )
			return 0;
		
		// A release with no outstanding gain returns 0 and leaves the counter at zero, never
		// negative.
		if( focus_counter > 0 )
		{			
			focus_counter--;
			rc = 1;
			if( focus_counter == 0 )
			{
				rc = am.abandonAudioFocus( listener );
			}
		}
		return rc;
	}
	
    
    /**
     * Function at initialization time to cache resources for the JNI code.
     */
    private static native void initIDs();
    
	static
	{
		initIDs();
	};
}
