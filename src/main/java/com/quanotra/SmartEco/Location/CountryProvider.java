package com.quanotra.SmartEco.Location;

import android.content.Context;
import android.os.Handler;

import com.quanotra.EML.Engine;
import com.quanotra.EML.ICountryChangedListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The country the vehicle is in, from the engine's country provider. Country changes reach the
 * listeners on the main thread of the given context.
 */
public class CountryProvider {

	/**
	 * Told every time the country changes.
	 */
	public interface CountryChangedListener {
		void onCountryChanged(String newCountryCode, CountryProvider source);
	}

	private final com.quanotra.EML.CountryProvider mProvider;
	private final Handler mHandler;
	private final CopyOnWriteArrayList<CountryChangedListener> mListeners = new CopyOnWriteArrayList<CountryChangedListener>();
	private ICountryChangedListener mEngineListener;

	/**
	 * @param defaultCountry the country code used while the country cannot be determined
	 */
	public CountryProvider(Context context, Engine engine, String defaultCountry) {
		mProvider = new com.quanotra.EML.CountryProvider(engine, defaultCountry);
		mHandler = new Handler(context.getMainLooper());
	}

	/**
	 * @param forceUseGPSPosition determine the country from the GPS position rather than the map
	 * @return the current country code
	 */
	public String getCurrentCountry(boolean forceUseGPSPosition) {
		return mProvider.getCurrentCountry(forceUseGPSPosition);
	}

	public String getDefaultCountry() {
		return mProvider.getDefaultCountry();
	}

	/**
	 * Registers the listener; the engine's country updates run while a listener is registered.
	 */
	public synchronized void addListener(CountryChangedListener listener) {
		mListeners.addIfAbsent(listener);
		if (mEngineListener == null) {
			mEngineListener = new ICountryChangedListener() {
				private final NativeAdapter mNativeAdapter = new NativeAdapter(this);

				@Override
				public void onCountryChanged(final String isoCode) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (CountryChangedListener listener : mListeners) {
								listener.onCountryChanged(isoCode, CountryProvider.this);
							}
						}
					});
				}

				@Override
				public NativeAdapter getNativeAdapter() {
					return mNativeAdapter;
				}
			};
			mProvider.addListener(mEngineListener);
			mProvider.startUpdate();
		}
	}

	/**
	 * Unregisters the listener; the engine's country updates stop when no listener is left.
	 */
	public synchronized void removeListener(CountryChangedListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty() && mEngineListener != null) {
			mProvider.stopUpdate();
			mProvider.removeListener(mEngineListener);
			mEngineListener.getNativeAdapter().destroy();
			mEngineListener = null;
		}
	}
}
