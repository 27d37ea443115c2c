package com.quanotra.SmartEco.UI.Viewport;

import android.opengl.EGL14;

import com.quanotra.SmartEco.Util.Logger;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A configuration chooser that selects multi-sampled OpenGL ES 2.0 settings.
 */
public final class MultisampleConfigChooser
        implements SurfaceViewMGL.EGLConfigChooser {

    private static final String LOG_TAG = "SmartEco";
    /**
     * Always one of 1, 2, 4, 8 or 16. Any other request falls back to 1, which asks for no
     * multisampling at all.
     */
    private final int mMaxSamples;

    /**
     * Create a default config chooser. Will attempt to sample so that each
     * pixel is sampled 4 times.
     */
    public MultisampleConfigChooser() {
        this(4);
    }

    /**
     * Create a multisample config chooser to sample the scene
     * "samples" times. Depending on device capabilities, the actual
     * number of samples may be lower than the number requested.
     *
     * @param samples Maximum samples per pixel.
     */
    public MultisampleConfigChooser(final int samples) {
        if (samples != 1 && samples != 2 && samples != 4 &&
                samples != 8 && samples != 16) {
            Logger.e(LOG_TAG, "MultisampleConfigChooser.MultisampleConfigChooser(): bad number of samples");
            mMaxSamples = 1;
            return;
        }

        mMaxSamples = samples;
    }

    @Override
    public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
        // Set up the attributes for a list of matching configs with the
        // number of sample buffers requested by this object.
        final int[] attribList = new int[17];
        // Eight key/value pairs plus the EGL_NONE terminator make 17 entries. The values at 13 and
        // 15 are filled in per attempt by the loop below.
        attribList[0] = EGL10.EGL_RED_SIZE;
        attribList[1] = 4;
        attribList[2] = EGL10.EGL_GREEN_SIZE;
        attribList[3] = 4;
        attribList[4] = EGL10.EGL_BLUE_SIZE;
        attribList[5] = 4;
        attribList[6] = EGL10.EGL_DEPTH_SIZE;
        attribList[7] = 24;
        attribList[8] = EGL10.EGL_STENCIL_SIZE;
        attribList[9] = 8;
        attribList[10] = EGL10.EGL_RENDERABLE_TYPE;
        attribList[11] = EGL14.EGL_OPENGL_ES2_BIT;
        attribList[12] = EGL10.EGL_SAMPLE_BUFFERS;
        attribList[14] = EGL10.EGL_SAMPLES;
        attribList[16] = EGL10.EGL_NONE;

        final int[] configCountArray = new int[1];

        int configCount = 0;
        // Halve the sample count until some config matches. A request of 16 tries 16, 8, 4, 2 and
        // then 1, and 1 means no sample buffers and zero samples. A failed query just moves on to
        // fewer samples.
        for (int samples = mMaxSamples; samples > 0; samples /= 2) {
            attribList[13] = samples > 1 ? 1 : 0;
            attribList[15] = samples > 1 ? samples : 0;

            // Query for matching configuration count.
            if (!egl.eglChooseConfig(display, attribList, null, 0,
                    configCountArray)) {
                Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig(): eglChooseConfig failed");
                continue;
            }

            // At least one configuration matching the specifiers in
            // |attribList| exists. We are done.
            configCount = configCountArray[0];
            if (configCount > 0) {
                break;
            }
        }
        // configCount is still 0 here when every attempt failed or matched nothing.
        if (configCount <= 0) {
            Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig(): No configs match configSpec");
            return null;
        }

        assert attribList != null;

        // Query for actual configurations.
        final EGLConfig[] configs = new EGLConfig[configCount];
        // attribList still holds the sample values of the attempt that matched, so this query
        // returns those same configs.
        if (!egl.eglChooseConfig(display, attribList, configs, configCount,
                configCountArray)) {
            Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig(): data eglChooseConfig failed");
            return null;
        }
        assert configs.length == configCount;

        int configIndex = -1;
        // Select the first configuration with 5 red bits.
        for (int i = 0; i < configCount; ++i) {
            // configCountArray is reused as the output slot for the attribute value.
            if (!egl.eglGetConfigAttrib(display, configs[i],
                    EGL10.EGL_RED_SIZE, configCountArray)) {
                Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig(): eglGetConfigAttrib failed");
                return null;
            }

            final int red = configCountArray[0];
            if (red == 5) {
                configIndex = i;
                break;
            }
        }

        // If there are no configurations with the right red bits, then pick
        // the first one available and use that.
        if (configIndex == -1) {
            Logger.w(LOG_TAG, "MultisampleConfigChooser.chooseConfig(): Did not find sane config, using first");
            configIndex = 0;
        }

        // Reflection only feeds a debug log of the chosen config. Any failure is ignored and does
        // not change the result.
        try {
            final Field configInternal = configs[configIndex].getClass().getDeclaredField("mEGLConfig");
            configInternal.setAccessible(true);
            Logger.d(LOG_TAG, "Chose config: " + configInternal.get(configs[configIndex]).toString());
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException ignored) {
        }

        return configs[configIndex];
    }
}
