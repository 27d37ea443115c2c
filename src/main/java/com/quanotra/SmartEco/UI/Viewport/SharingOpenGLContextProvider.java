/*
 * Supplies every view it is attached to with one lazily created, process-wide EGL context, and
 * lets only one window surface exist at a time across those views. useForView registers an
 * instance as both the context factory and the window surface factory of a SurfaceViewMGL.
 * createContext then hands out the static context from getSharedContext, so GL objects made for
 * one view stay usable in the next. createWindowSurface takes the static lock and destroySurface
 * releases it, so another view's surface creation waits until the current surface is destroyed.
 */
package com.quanotra.SmartEco.UI.Viewport;

import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public final class SharingOpenGLContextProvider
        implements SurfaceViewMGL.EGLContextFactory,
        SurfaceViewMGL.EGLWindowSurfaceFactory {
    @SuppressWarnings("FieldCanBeLocal")
    private final static boolean LOGGING = false;

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final String LOG_TAG = SharingOpenGLContextProvider.class.getSimpleName();
    private static final int[] ATTRIBUTE_LIST_GL1 = {EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE};
    private static final int[] ATTRIBUTE_LIST_GL2 = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
    /**
     * Created once by getSharedContext and never destroyed here; destroyContext only drops the
     * instance reference, so this context outlives the views that use it.
     */
    static EGLContext mSharedContext;
    static int mContextCount;
    /**
     * Static, so it is held from createWindowSurface until destroySurface across all instances;
     * being a ReentrantLock, it must be unlocked by the thread that locked it.
     */
    static ReentrantLock mLock = new ReentrantLock();
    Listener mListener;
    /**
     * Context last handed out by createContext; destroySurface makes it current so the listener
     * can release GL objects.
     */
    EGLContext mCurrentContext;

    private SharingOpenGLContextProvider(final SurfaceViewMGL viewportView,
                                         final Listener listener) {
        mListener = listener;
        // useForView keeps no reference to the new instance, so these two registrations on the
        // view are what keep it reachable.
        viewportView.setEGLContextFactory(this);
        viewportView.setEGLWindowSurfaceFactory(this);
    }

    public static void useForView(final SurfaceViewMGL view, final Listener listener) {
        new SharingOpenGLContextProvider(view, listener);
    }

    private static EGLContext getSharedContext(final EGL10 egl,
                                               final EGLConfig config) {
        int errorCount = 0;
        // Retries on IllegalArgumentException: errorCount is bumped before each attempt, so
        // attempts one to ten sleep 50 ms and retry, while the eleventh logs and breaks after its
        // own sleep, about 550 ms in all, returning whatever the field then holds.
        while (true) {
            if (mSharedContext != null) {
                return mSharedContext;
            }

            errorCount++;
            try {
                final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                // eglInitialize writes the display's major and minor version into the array
                // passed, replacing these starting values.
                final int[] gl10version = {1, 0};
                final int[] gl20version = {2, 0};
                // Uses the same switch the view uses to pick its EGL client version, so the shared
                // context matches the config chosen for it.
                if(ViewportView.useSoftwareRendering()) {
                    egl.eglInitialize(display, gl10version);
                    mSharedContext = egl.eglCreateContext(display, config,
                            EGL10.EGL_NO_CONTEXT, ATTRIBUTE_LIST_GL1);
                }
                else{
                    egl.eglInitialize(display, gl20version);
                    mSharedContext = egl.eglCreateContext(display, config,
                            EGL10.EGL_NO_CONTEXT, ATTRIBUTE_LIST_GL2);
                }


                if (mSharedContext == EGL10.EGL_NO_CONTEXT) {
                    Logger.e(LOG_TAG, "Unable to create an OpenGLES context to use for a share group");
                }
            } catch (IllegalArgumentException e) {
                if (errorCount > 10) {
                    Logger.w(LOG_TAG, "Unable to create window surface with error: " + Integer.toHexString(egl.eglGetError()));
                    break;
                }
            } finally {
                if (mSharedContext == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

        }
        return mSharedContext;
    }

    @Override
    public EGLContext createContext(final EGL10 egl,
                                    final EGLDisplay display,
                                    final EGLConfig config) {

        mContextCount++;
        // The display argument is not used; the shared context is built on the default display.
        final EGLContext sharedContext = getSharedContext(egl, config);
        mCurrentContext = sharedContext;
        return sharedContext;
    }

    @Override
    public void destroyContext(final EGL10 egl, final EGLDisplay display,
                               final EGLContext context) {
        mContextCount--;
        mCurrentContext = null;
    }

    @Override
    public EGLSurface createWindowSurface(final EGL10 egl,
                                          final EGLDisplay display,
                                          final EGLConfig config, final Object nativeWindow) {
        // Released in destroySurface().
        mLock.lock();

        // Same retry scheme as getSharedContext: up to eleven attempts, 50 ms apart; if every
        // attempt throws, null is returned.
        EGLSurface result = null;
        int errorCount = 0;
        while (result == null) {
            errorCount++;
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow,
                        null);
            } catch (IllegalArgumentException e) {
                if (errorCount > 10) {
                    Logger.w(LOG_TAG, "Unable to create window surface with error: " + Integer.toHexString(egl.eglGetError()));
                    break;
                }
            } finally {
                if (result == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

        }
        return result;
    }

    @Override
    public void destroySurface(final EGL10 egl, final EGLDisplay display,
                               final EGLSurface surface) {
        // The context must be current on this surface while the listener runs so it can delete GL
        // objects; it is then unbound before the surface is destroyed, and the lock taken in
        // createWindowSurface is released last.
        egl.eglMakeCurrent(display, surface, surface, mCurrentContext);
        mListener.onContextDestroyed((GL10) mCurrentContext.getGL());
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        mLock.unlock();
    }

    /**
     * A client object that receives notifications about some EGL context events.
     */
    public interface Listener {
        /**
         * Called before a window surface is destroyed, while the current context
         * is installed on that surface. This is a good time to shutdown OpenGL objects.
         *
         * @param gl The GL interface for the current GL context
         */
        void onContextDestroyed(GL10 gl);
    }
}
