/*
 * Queues items for one job on a DelayedLoadThread and checks that each distinct item is loaded
 * once on the worker thread and then completed, in the same order, through the main looper.
 */
package com.melvera.ORV.DelayedLoadList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvera.ORV.Util.NonClosableHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DelayedLoadThreadTest {

    @Test
    public void queuedItemsAreLoadedOnTheThreadAndCompletedOnTheCreatingThread() throws Exception {
        // Written from the worker thread, hence synchronized; completed is only touched on the
        // main thread while the test idles its looper.
        final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
        final List<String> completed = new ArrayList<String>();
        DelayedLoadThread.DelayedLoadJobProcessor<String> processor = new DelayedLoadThread.DelayedLoadJobProcessor<String>() {
            public boolean prepareToDelayedLoadJob() { return true; }
            public boolean doDelayedLoadJob(int jobId, int itemIndex, NonClosableHolder<String> data) {
                loaded.add(jobId + ":" + itemIndex + ":" + data.get());
                return true;
            }
            public boolean DelayedLoadJobComplited(int jobId, int itemIndex, String data) {
                completed.add(jobId + ":" + itemIndex + ":" + data);
                return true;
            }
            public void cleanupOnDelayLoadStop() { }
        };
        DelayedLoadThread<String> thread = new DelayedLoadThread<String>(processor);
        thread.addJob(100);
        thread.addItemIndexToJob(100, 3, "map");
        // A repeated item index for the same job adds no second load: two loads are expected for
        // three adds.
        thread.addItemIndexToJob(100, 3, "map");
        thread.addItemIndexToJob(100, 5, "track");
        thread.start();
        try {
            // Polls for up to five seconds, idling the main looper each time so the queued
            // completions run.
            long end = System.nanoTime() + 5000000000L;
            while (completed.size() < 2 && System.nanoTime() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Interrupting stops the thread; join waits at most three seconds for it to end.
            thread.interrupt();
            thread.join(3000);
        }
        assertEquals(2, loaded.size());
        assertEquals(2, completed.size());
        // Each entry reads jobId:itemIndex:data, e.g. "100:3:map", so equal lists prove the same
        // items completed in load order.
        assertEquals(new ArrayList<String>(loaded), completed);
    }
}
