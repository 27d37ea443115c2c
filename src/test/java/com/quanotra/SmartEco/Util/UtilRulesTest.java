/*
 * Checks three utility rules under Robolectric. NetworkConnectivity gets a shadow
 * ConnectivityManager whose active network switches from mobile to Wi-Fi, and its answers are
 * compared for each allowed-network setting. CallWithLocksCallableWrapper gets two recording
 * lockables and a callable that throws; the log must show the locks taken in order, released in
 * reverse, and the exception passed through. EngineStringLocaliser is built on the test
 * application's resources and checked for fixed texts, rounding and compass choices.
 */
package com.quanotra.SmartEco.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.NetworkUsageMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the utilities apply: which networks a transfer may use, locks let go in reverse order
 * whatever happens, and the engine texts.
 */
@RunWith(RobolectricTestRunner.class)
// instrumented: the engine's native class setup (initIDs) becomes a no-op
@Config(instrumentedPackages = { "com.quanotra.Common", "com.quanotra.EML" })
public class UtilRulesTest {

	@Test
	public void connectivityFollowsTheAllowedNetworks() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network is allowed under ANY_NETWORK but gives offline usage under
		// WIFI_ONLY.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkConnectivity.determineConnectivity(NetworkConnectivity.AllowedNetworks.ANY_NETWORK, cm));
		assertEquals(NetworkUsageMode.NETWORK_USAGE_MODE_OFFLINE,
				NetworkConnectivity.determineNetworkUsageMode(NetworkConnectivity.AllowedNetworks.WIFI_ONLY, cm));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Once Wi-Fi is active, WIFI_ONLY gives normal usage, while NO_NETWORK still reports no
		// connectivity.
		assertEquals(NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL,
				NetworkConnectivity.determineNetworkUsageMode(NetworkConnectivity.AllowedNetworks.WIFI_ONLY, cm));
		assertFalse(NetworkConnectivity.determineConnectivity(NetworkConnectivity.AllowedNetworks.NO_NETWORK, cm));
	}

	@Test
	public void locksAreLetGoInReverseOrderAlsoWhenTheCallThrows() throws Exception {
		final List<String> events = new ArrayList<String>();
		CallWithLocksCallableWrapper<Void> wrapper = new CallWithLocksCallableWrapper<Void>(lockable("wake", events),
				lockable("wifi", events));
		try {
			wrapper.call(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					events.add("call");
					throw new IllegalStateException("sync failed");
				}
			});
			// Reached only if the wrapper does not pass the callable's exception on.
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("sync failed", expected.getMessage());
		}
		// Both unlocks come after the call threw, in the reverse of the order the lockables were
		// given to the constructor.
		assertEquals("[lock wake, lock wifi, call, unlock wifi, unlock wake]", events.toString());
	}

	// Returns a lockable that records each lock and unlock under the given name in the shared
	// list.
	private static CallWithLocksCallableWrapper.Lockable lockable(final String name, final List<String> events) {
		return new CallWithLocksCallableWrapper.Lockable() {
			@Override
			public void lock() {
				events.add("lock " + name);
			}

			@Override
			public void unlock() {
				events.add("unlock " + name);
			}
		};
	}

	@Test
	public void engineTextsComeFromTheStringResources() {
		Context context = RuntimeEnvironment.getApplication();
		EngineStringLocaliser localiser = new EngineStringLocaliser(context,
				context.getSharedPreferences("test", Context.MODE_PRIVATE), "voice");
		assertEquals("North", localiser.getLocalisedString(IAppLocaliser.LocalisedStringID.STRING_ID_NORTH));
		// without an engine distances are metric: metres rounded to tens below 1 km
		assertEquals("470 meters", localiser.getLocalisedVoiceDistance(466));
		assertEquals("130 kilometers per hour", localiser.getLocalisedVoiceSpeedLimit((byte) 130, true));
		// The two numbers 10 and 280 are 270 degrees apart clockwise, or 90 counter-clockwise, and
		// with a street name the expected text is a left turn. In the next check there is no
		// street, and -130 is 230 degrees, nearest the 225 of southwest.
		assertEquals("Turn left onto Main St", localiser.getLocalisedBearingString(10, 280, "Main St"));
		// without a street: the nearest of eight compass points
		assertEquals("Southwest", localiser.getLocalisedBearingString(0, -130, null));
		// A three-letter ISO code is mapped to the country's name.
		assertEquals("Germany", localiser.getLocalisedCountryForISOCode("DEU"));
	}
}
