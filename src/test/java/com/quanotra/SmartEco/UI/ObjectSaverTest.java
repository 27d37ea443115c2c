package com.quanotra.SmartEco.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.ReferenceCounted;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity keeps an object across its recreation through an ObjectSaver and the application's
 * ObjectDrop, as BaseActivity wires them.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectSaverTest {

    private static final class Thing extends ReferenceCounted {
        int mReleased;

        @Override
        protected void fullyReleased() {
            mReleased++;
        }
    }

    private final ObjectDrop<ReferenceCountable> mDrop = new ObjectDrop<ReferenceCountable>(
            new ObjectDrop.RetainerReleaser<ReferenceCountable>() {
                @Override
                public void retain(ReferenceCountable object) {
                    object.retain();
                }

                @Override
                public void release(ReferenceCountable object) {
                    object.release();
                }
            });

    private static final class Client implements ObjectSaver.Client<Thing> {
        final Thing mFallback;
        final List<Thing> mDetermined = new ArrayList<Thing>();

        Client(Thing fallback) {
            mFallback = fallback;
        }

        @Override
        public Thing provideFallbackObject() {
            return mFallback;
        }

        @Override
        public void onObjectDetermined(Thing object) {
            mDetermined.add(object);
        }
    }

    @Test
    public void objectOutlivesRecreationAndIsReleasedWhenTheActivityFinishes() {
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        final Thing thing = new Thing();

        // first instance: nothing saved, the fallback (with its reference) is taken
        Client first = new Client(thing);
        ObjectSaver<Thing> saver = new ObjectSaver<Thing>(mDrop, "ObjectSaver_thing", first);
        saver.onCreate(null);
        saver.onEngineReady(activity);
        assertSame(thing, first.mDetermined.get(0));

        Bundle state = new Bundle();
        saver.onSaveInstanceState(state);
        saver.onDestroy(activity);
        assertEquals(0, thing.mReleased); // the drop keeps it for the next instance

        // second instance: the saved object comes back, the fallback is not asked
        Client second = new Client(null);
        ObjectSaver<Thing> restored = new ObjectSaver<Thing>(mDrop, "ObjectSaver_thing", second);
        restored.onCreate(state);
        restored.onEngineReady(activity);
        restored.onEngineReady(activity);
        assertEquals(1, second.mDetermined.size());
        assertSame(thing, second.mDetermined.get(0));

        // saved again but resumed instead of recreated: the saved copy is dropped
        restored.onSaveInstanceState(new Bundle());
        restored.onResume();
        activity.finish();
        restored.onDestroy(activity);
        assertEquals(1, thing.mReleased);
    }

    @Test
    public void missingObjectIsNotReported() {
        Client client = new Client(null);
        ObjectSaver<Thing> saver = new ObjectSaver<Thing>(mDrop, "ObjectSaver_none", client);
        Bundle stale = new Bundle();
        stale.putLong("ObjectSaver_none", 42); // an id the drop does not hold (e.g. a new process)
        saver.onCreate(stale);
        saver.onEngineReady(Robolectric.buildActivity(Activity.class).get());
        assertEquals(0, client.mDetermined.size());
    }
}
