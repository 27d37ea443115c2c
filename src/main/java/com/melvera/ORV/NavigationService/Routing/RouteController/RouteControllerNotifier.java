/*
 * Each public event method runs on the controller's thread, wraps its arguments in an Event, and
 * post queues it as a Runnable on mHandler; the Runnable runs on the handler's thread and delivers
 * the event to whatever listener is current then. The listener is the only state the two threads
 * share, so it is read and written only through the synchronized accessors. onContextNeeded is the
 * one call answered at once, and destroy drops everything still queued.
 */
package com.melvera.ORV.NavigationService.Routing.RouteController;

import android.content.Context;
import android.os.Handler;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.RouteController.IRouteControllerListener.RouteControllerData;
import com.quanotra.EML.Outdoor.GeoPos;

/**
 * Hands the controller's events on to its listener on the thread of the given handler. The
 * listener is read when an event runs, so an event posted before setListener(null) reaches nobody.
 */
class RouteControllerNotifier
{
    private final Handler mHandler;
    /**
     * Null until setListener is called; written on one thread and read on the handler's, hence the
     * synchronized accessors below.
     */
    private IRouteControllerListener mListener = null;

    public RouteControllerNotifier(Handler handler)
    {
        mHandler = handler;
    }

    public synchronized void setListener(IRouteControllerListener listener)
    {
        mListener = listener;
    }

    private synchronized IRouteControllerListener getListener()
    {
        return mListener;
    }

    /**
     * Drops the events not yet delivered.
     */
    public void destroy()
    {
        // A null token makes the handler drop every pending callback and message it holds,
        // including any posted by other code on the same handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Asked at once on the calling thread; null without a listener.
     */
    public Context onContextNeeded()
    {
        final IRouteControllerListener listener = getListener();
        // The listener is read once into a local, so a concurrent setListener(null) between the
        // check and the call cannot lead to a null dereference.
        return listener != null ? listener.onContextNeeded() : null;
    }

    /**
     * One listener callback with its arguments already captured, so post needs no code per event
     * type.
     */
    private interface Event
    {
        void deliver(IRouteControllerListener listener);
    }

    private void post(final Event event)
    {
        // Events posted from one thread run in the order posted, as the handler's queue is first
        // in, first out.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the read is synchronized and deliver runs outside the lock, so a listener
                // may call setListener from inside its own callback.
                final IRouteControllerListener listener = getListener();
                if (listener != null)
                {
                    event.deliver(listener);
                }
            }
        });
    }

    public void onRouteCanceled(final IRouteController controller, final RouteControllerData data)
    {
        // The arguments are captured as references, so the listener sees the state of controller
        // and data at delivery time, not at posting time.
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onRouteCanceled(controller, data); } });
    }

    public void onRouteStarted(final IRouteController controller, final RouteControllerData data)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onRouteStarted(controller, data); } });
    }

    public void onDestinationSelected(final IRouteController controller, final RouteControllerData data, final boolean needsUpdate)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onDestinationSelected(controller, data, needsUpdate); } });
    }

    public void onReachedDestination(final IRouteController controller, final RouteControllerData data)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onReachedDestination(controller, data); } });
    }

    public void onRouteFinished(final IRouteController controller, final RouteControllerData data)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onRouteFinished(controller, data); } });
    }

    public void onRoutingToDestinationStarted(final IRouteController controller, final RouteControllerData data)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onRoutingToDestinationStarted(controller, data); } });
    }

    public void onArrivedToDestination(final IRouteController controller, final RouteControllerData data)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onArrivedToDestination(controller, data); } });
    }

    /**
     * Unlike the other events, this one carries a destination and a position instead of
     * RouteControllerData.
     */
    public void onExternalNavigationNeeded(final IRouteController controller, final IDestination finishDest, final GeoPos currentLocation)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onExternalNavigationNeeded(controller, finishDest, currentLocation); } });
    }

    public void onRoutingError(final IRouteController controller, final RouteControllerData data)
    {
        post(new Event() { public void deliver(IRouteControllerListener l) { l.onRoutingError(controller, data); } });
    }
}
