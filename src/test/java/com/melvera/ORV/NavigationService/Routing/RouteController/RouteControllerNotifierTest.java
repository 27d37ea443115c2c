package com.melvera.ORV.NavigationService.Routing.RouteController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * MultidestRouteController's events reach its listener later, on the main looper, and none after
 * the listener is dropped or the notifier destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteControllerNotifierTest {

    @Test
    public void deliversOnTheLooperToTheListenerOfThatMoment() {
        final List<String> calls = new ArrayList<String>();
        IRouteControllerListener listener = (IRouteControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IRouteControllerListener.class },
                (proxy, method, args) -> { calls.add(method.getName()); return null; });
        RouteControllerNotifier notifier = new RouteControllerNotifier(new Handler(Looper.getMainLooper()));
        notifier.setListener(listener);

        notifier.onRouteStarted(null, null);
        notifier.onDestinationSelected(null, null, false);
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onRouteStarted", "onDestinationSelected"), calls);

        notifier.onRoutingError(null, null);
        notifier.destroy();
        notifier.onRouteCanceled(null, null);
        notifier.setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
    }
}
