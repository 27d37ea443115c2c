package com.quanotra.EML;

public interface IThirdPartyTTSEngineListener {

	/**
	 * Owns one native stub created for the listener. Call destroy() before the adapter becomes
	 * unreachable; finalize throws IllegalStateException while the ID is still nonzero.
	 */
	public static class NativeAdapter {
		public NativeAdapter( IThirdPartyTTSEngineListener pListener ) {
			mNativeID = createNativeStub( pListener );
		}

		public void destroy() {
			if ( mNativeID != 0 ) {
				// The field is zeroed before the stub is released, so a second destroy() does
				// nothing and the finalizer sees zero.
				int nNativeID = mNativeID;
				mNativeID = 0;
				destroyNativeStub( nNativeID );
			}
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				if ( mNativeID != 0 ) {
					throw new IllegalStateException( "IThirdPartyTTSEngineListener.NativeAdapter has not been destroy()ed" );
				}
			} finally {
				super.finalize();
			}
		}

		private native static int createNativeStub( IThirdPartyTTSEngineListener pListener );

		private native static void destroyNativeStub( int nNATIVE_ID );

		private native static void initIDs();

		static {
			initIDs();
		}

		private int mNativeID;
	}

	NativeAdapter getNativeAdapter();
	
	boolean SpeakText( final String pcText, final String pcSpeakerLanguage );
	
	boolean SpeakTextDelayed( final String pcText, final String pcSpeakerLanguage, long llDelay);

	/**
	 * Speak out text as binary PCM stream with (16 Bit in little-endian byte order).
	 * @param pData in and each two consecutive bytes represent one 16 bit mono PCM voice sample (little-endian byte order).
	 * @param struSampleRate Sample Rate in Hz (e.g. 16000)
	 * @return true if successful
	 */
	boolean SpeakPCMBuffer( final byte[] pData, int struSampleRate );

}
