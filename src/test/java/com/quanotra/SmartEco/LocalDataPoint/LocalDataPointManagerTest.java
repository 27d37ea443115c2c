/*
 * Runs a real LocalDataPointManager with test providers and listeners, and waits for its
 * background updates by idling the main looper in ticks. Each Provider fills the list passed to
 * updateList from its own mPoints through LocalDataPointLists.replace. Each Listener records, on
 * the main thread, the ids of every list it is told about. The tests cover aggregate and dependent
 * lists, listeners hearing only of real changes, and a failing provider that neither stops the
 * others nor keeps points alive after destroy.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCounted;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The manager updates the lists on its thread, feeds aggregates and dependent lists, and tells the
 * listeners on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataPointManagerTest {

    /**
     * Each Point's identity is its id. fullyReleased sets mReleased only on the last release,
     * which is how the last test sees that the manager let go.
     */
    private static final class Point extends ReferenceCounted implements LocalDataPoint {
        final String mId;
        volatile boolean mReleased;

        Point(String id) {
            mId = id;
        }

        @Override
        public LocalDataPointManager.PointType getDataPointType() {
            return LocalDataPointManager.PointType.TRAFFIC;
        }

        @Override
        public GeographicCoord getPosition() {
            return new GeographicCoord();
        }

        @Override
        public boolean isSameAs(LocalDataPoint other) {
            // Because ids are compared, a fresh Point with an id already listed counts as the same
            // point. This is what lets the repeated "jam" count as no change.
            return other instanceof Point && ((Point) other).mId.equals(mId);
        }

        @Override
        protected void fullyReleased() {
            mReleased = true;
        }
    }

    /** Lists its points; reports what LocalDataPointLists.replace finds, or throws when told. */
    private static class Provider implements LocalDataPointManager.Provider {
        /**
         * These fields are volatile because the test thread writes mPoints and reads mUpdates and
         * mDestroyed, while updateList and destroy run on the manager's thread.
         */
        volatile List<Point> mPoints = new ArrayList<Point>();
        volatile boolean mFail;
        volatile int mUpdates;
        volatile boolean mDestroyed;

        @Override
        public ListChangeType updateList(LocalDataPointList list) {
            mUpdates++;
            if (mFail) {
                throw new IllegalStateException("no data");
            }
            return LocalDataPointLists.replace(list, mPoints);
        }

        @Override
        public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled) {
            return false;
        }

        @Override
        public void stopBackgroundUpdates() {
        }

        @Override
        public boolean isSearchProvider() {
            return false;
        }

        @Override
        public boolean isAggregate() {
            return false;
        }

        @Override
        public void destroy() {
            mDestroyed = true;
        }
    }

    private static final class Listener implements LocalDataPointManager.LocalDataPointListener {
        final List<List<String>> mChanged = new ArrayList<List<String>>();
        int mDistancesUpdated;

        @Override
        public void onChanged(LocalDataPointList dataPoints) {
            // The assertion fails the test if onChanged is ever called off the main thread.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            List<String> ids = new ArrayList<String>();
            for (LocalDataPoint point : dataPoints) {
                ids.add(((Point) point).mId);
            }
            mChanged.add(ids);
        }

        @Override
        public void onDistancesUpdated(LocalDataPointList dataPoints) {
            mDistancesUpdated++;
        }
    }

    /**
     * The manager is built with null as its first argument and the test application as context.
     * Each test gets a new manager, which tearDown destroys.
     */
    private final LocalDataPointManager mManager = new LocalDataPointManager(null, RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        mManager.destroy();
    }

    /** Lets the (simulated) clock run, in steps of a tick, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 250 rounds. Each round advances the simulated clock by 50 ms and
        // sleeps 10 ms of real time so the manager's thread can run. That allows 12.5 simulated
        // seconds before the final assertion fails.
        for (int i = 0; i < 250 && !condition.call(); ++i) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void periodicListFeedsItsAggregateAndTriggersItsDependentList() throws Exception {
        final Provider traffic = new Provider();
        traffic.mPoints = Arrays.asList(new Point("jam"), new Point("works"));
        final Provider alerts = new Provider();
        alerts.mPoints = Arrays.asList(new Point("camera"));
        final Provider far = new Provider();
        final Provider aggregate = new Provider() {
            @Override
            public ListChangeType updateList(LocalDataPointList list) {
                // The aggregate provider builds its list from getAggregatedList. It releases that
                // list in finally, so its reference never outlives the update.
                LocalDataPointList members = mManager.getAggregatedList(ListType.AGGREGATEDALERT);
                try {
                    List<Point> points = new ArrayList<Point>();
                    for (LocalDataPoint point : members) {
                        points.add((Point) point);
                    }
                    return LocalDataPointLists.replace(list, points);
                } finally {
                    members.release();
                }
            }
        };
        // addProvider takes the list type, the aggregate the list feeds, the list updated after
        // it, and a float that is 0 for lists with no period of their own. Here TRAFFIC and
        // SAFETYALERTCLOSE both feed AGGREGATEDALERT, and SAFETYALERTFAR follows SAFETYALERTCLOSE.
        mManager.addProvider(ListType.TRAFFIC, ListType.AGGREGATEDALERT, null, 0.05f, traffic);
        mManager.addProvider(ListType.SAFETYALERTCLOSE, ListType.AGGREGATEDALERT, ListType.SAFETYALERTFAR, 0.05f, alerts);
        mManager.addProvider(ListType.SAFETYALERTFAR, null, null, 0.f, far);
        mManager.addProvider(ListType.AGGREGATEDALERT, null, null, 0.f, aggregate);
        final Listener listener = new Listener();
        mManager.addListener(listener, ListType.AGGREGATEDALERT);

        // The test waits for a report of three points, two from traffic and one from the close
        // alerts. Earlier reports may hold fewer while the member lists fill.
        await(() -> !listener.mChanged.isEmpty() && listener.mChanged.get(listener.mChanged.size() - 1).size() == 3);
        assertTrue(listener.mChanged.get(listener.mChanged.size() - 1).containsAll(Arrays.asList("jam", "works", "camera")));
        // the far list follows each update of the close list, having no period of its own
        assertTrue(far.mUpdates >= alerts.mUpdates - 1 && far.mUpdates > 0);
    }

    @Test
    public void listenersHearOfChangesOnly() throws Exception {
        final Provider traffic = new Provider();
        traffic.mPoints = Arrays.asList(new Point("jam"));
        mManager.addProvider(ListType.TRAFFIC, null, null, 0.05f, traffic);
        final Listener listener = new Listener();
        mManager.addListener(listener, ListType.TRAFFIC);

        // the first update is told; the same points again are only a distance update
        await(() -> listener.mChanged.size() == 1 && listener.mDistancesUpdated > 0);
        // Adding "crash" is a real change, so a second onChanged follows.
        traffic.mPoints = Arrays.asList(new Point("jam"), new Point("crash"));
        await(() -> listener.mChanged.size() == 2);
        assertEquals(Arrays.asList("jam", "crash"), listener.mChanged.get(1));

        // a listener added later hears of the current list at once
        final Listener late = new Listener();
        mManager.addListener(late, ListType.TRAFFIC);
        await(() -> late.mChanged.size() >= 1);
        assertEquals(Arrays.asList("jam", "crash"), late.mChanged.get(0));

        mManager.removeListener(listener, ListType.TRAFFIC);
        traffic.mPoints = new ArrayList<Point>();
        await(() -> late.mChanged.size() >= 2);
        // The removed listener's count stays at 2, while the late listener still sees the emptied
        // list.
        assertEquals(2, listener.mChanged.size());
    }

    @Test
    public void failingProviderLeavesTheOtherListsRunningAndAllIsReleasedOnDestroy() throws Exception {
        final Provider failing = new Provider();
        // This provider throws on every update. Waiting for two of its updates shows the manager
        // keeps calling it after a failure.
        failing.mFail = true;
        final Provider traffic = new Provider();
        final Point jam = new Point("jam");
        traffic.mPoints = Arrays.asList(jam);
        mManager.addProvider(ListType.YELP, null, null, 0.05f, failing);
        mManager.addProvider(ListType.TRAFFIC, null, null, 0.05f, traffic);
        final Listener listener = new Listener();
        mManager.addListener(listener, ListType.TRAFFIC);

        await(() -> failing.mUpdates >= 2 && listener.mChanged.size() == 1);

        mManager.destroy();
        await(() -> traffic.mDestroyed && failing.mDestroyed);
        // the manager's list (and the listeners' copies) let go of the point: the test's reference
        // is the last
        shadowOf(Looper.getMainLooper()).idle();
        jam.release();
        // mReleased turns true only if no other reference to jam remains once the test drops its
        // own.
        assertTrue(jam.mReleased);
    }
}
