/*
 * Declares the callbacks for a trail database synchronization run, plus an adapter that binds a
 * listener to a native stub identified by an int handle. The constructor creates the stub, and
 * destroy() must release it.
 */
package com.quanotra.EML;

public interface ITrailDbSynchronizationListener {
	public static class NativeAdapter {
		public NativeAdapter( ITrailDbSynchronizationListener pListener ) {
			mNativeID = createNativeStub( pListener );
		}

		public void destroy() {
			if ( mNativeID != 0 ) {
				// The handle is cleared before destroyNativeStub runs, so a second destroy() call
				// finds zero and does nothing.
				int nNativeID = mNativeID;
				mNativeID = 0;
				destroyNativeStub( nNativeID );
			}
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				if ( mNativeID != 0 ) {
					throw new IllegalStateException( "ITrailDbSynchronizationListener.NativeAdapter has not been destroy()ed" );
				}
			} finally {
				super.finalize();
			}
		}

		private native static int createNativeStub( ITrailDbSynchronizationListener pListener );

		private native static void destroyNativeStub( int nNATIVE_ID );

		private native static void initIDs();

		static {
			// Runs once when the class loads, before any stub can be created.
			initIDs();
		}

		private int mNativeID;
	}

	NativeAdapter getNativeAdapter();

	void onBeginTripSynchronization();

	void onEndTripSynchronization();

	void onError( TrailDbSynchronizationErrorCode pErrorCode, String pcDetails );

	void onSuccess();
}
