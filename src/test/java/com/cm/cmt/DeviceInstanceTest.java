package com.cm.cmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Without the native CMT library no device is created (the SWIG layer hands back a null handle),
 * and DeviceInstance reports that as an initialization error, which QuareRexResources logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cm.jni")
public class DeviceInstanceTest {

    @Test
    public void noNativeDeviceIsAnInitializationError() {
        try {
            new DeviceInstance("api-key", "device-id");
            fail("expected DeviceException");
        } catch (DeviceException e) {
            assertEquals(DeviceException.INITIALIZATION_ERROR, e.getErrorCode());
        }
    }
}
