package com.melvera.ORV.StartUp;

import com.melvera.ORV.MainApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ZzProbeTest {
    @Test
    public void probe() {
        MainORVActivity a = Robolectric.buildActivity(MainORVActivity.class).setup().get();
        System.out.println("next=" + shadowOf(a).getNextStartedActivityForResult().intent);
    }
}
