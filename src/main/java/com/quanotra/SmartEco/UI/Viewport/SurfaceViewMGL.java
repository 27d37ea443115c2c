/*
 * Drives OpenGL ES drawing into this TextureView's SurfaceTexture from a dedicated render thread.
 * The texture callbacks and the public pause, resume and requestRender calls only set flags under
 * the GLThread's monitor and notify it; several of them then block until the thread has acted. The
 * thread loop waits until readyToDraw holds, lazily starts the EglHelper context and window
 * surface, and then calls the Renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame before
 * swapping buffers. Settings must be made before setRenderer, which fills in default factories and
 * starts the thread. Detaching stops the thread, and attaching again starts a new one.
 */
package com.quanotra.SmartEco.UI.Viewport;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.quanotra.SmartEco.Util.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * An OpenGL ES view on a TextureView: a render thread owns the EGL context and window surface and
 * calls the Renderer, as GLSurfaceView does for a SurfaceView. Context, window surface and config
 * come from replaceable factories. Frames are drawn continuously or on requestRender(), depending on
 * the render mode.
 */
public class SurfaceViewMGL extends TextureView implements TextureView.SurfaceTextureListener {

    /** Frames are drawn only when requestRender() is called. */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    /** Frames are drawn one after another. */
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private static final String LOG_TAG = "SurfaceViewMGL";
    /**
     * Attribute key that DefaultContextFactory pairs with mEGLContextClientVersion in the list it
     * passes to eglCreateContext.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** Draws the frames; called on the render thread. */
    public interface Renderer {
        /**
         * Called on the render thread whenever a new context has been started, including after a
         * lost context or after a pause that dropped the context, so GL objects must be created
         * again here.
         */
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        /**
         * Called before the first frame on every new window surface and after every resize, with
         * the size last given to onWindowResize.
         */
        void onSurfaceChanged(GL10 gl, int width, int height);

        /**
         * Called once per pass of the render loop; the buffers are swapped right after it returns.
         */
        void onDrawFrame(GL10 gl);
    }

    /** Creates and destroys the EGL context. */
    public interface EGLContextFactory {
        /**
         * A null or EGL_NO_CONTEXT result makes EglHelper.start fail, which marks the surface bad
         * so the thread waits for a fresh surface.
         */
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    /** Creates and destroys the window surface drawn into. */
    public interface EGLWindowSurfaceFactory {
        /**
         * nativeWindow is the view's SurfaceTexture; a null or EGL_NO_SURFACE result is treated as
         * failure.
         */
        EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

        /**
         * May be called while the context is still current on the surface; the default factory
         * unbinds it first.
         */
        void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
    }

    /** Picks the frame buffer configuration. */
    public interface EGLConfigChooser {
        /**
         * Called on each context start; the default implementation throws when nothing matches.
         */
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    /**
     * With 0 the default context factory passes no attribute list; at 2 or more the default
     * chooser asks for ES 2 renderable configs.
     */
    private int mEGLContextClientVersion;
    /**
     * When false, pausing destroys the context along with the surface, so onSurfaceCreated runs
     * again after resume.
     */
    private boolean mPreserveEGLContextOnPause;
    private EGLConfigChooser mEGLConfigChooser;
    private EGLContextFactory mEGLContextFactory;
    private EGLWindowSurfaceFactory mEGLWindowSurfaceFactory;
    private Renderer mRenderer;
    /**
     * Stays null until setRenderer; once set, the configuration setters throw.
     */
    private GLThread mGLThread;

    public SurfaceViewMGL(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own texture callbacks and forwards them to the render thread.
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(final int version) {
        checkRenderThreadState();
        mEGLContextClientVersion = version;
    }

    /**
     * Chooses an RGB 888 configuration, with a 16 bit depth buffer if needDepth is set.
     */
    public void setEGLConfigChooser(final boolean needDepth) {
        // The chooser reads mEGLContextClientVersion when it is constructed, so the client version
        // must be set before this call.
        setEGLConfigChooser(new SimpleConfigChooser(needDepth));
    }

    public void setEGLConfigChooser(final EGLConfigChooser configChooser) {
        checkRenderThreadState();
        mEGLConfigChooser = configChooser;
    }

    public void setEGLContextFactory(final EGLContextFactory factory) {
        checkRenderThreadState();
        mEGLContextFactory = factory;
    }

    public void setEGLWindowSurfaceFactory(final EGLWindowSurfaceFactory factory) {
        checkRenderThreadState();
        mEGLWindowSurfaceFactory = factory;
    }

    /**
     * Whether the EGL context is kept while the view is paused, so the renderer need not recreate
     * its GL objects on resume.
     */
    public void setPreserveEGLContextOnPause(final boolean preserveOnPause) {
        // Unlike the other setters this is still allowed after setRenderer; the render thread
        // reads the flag on each pause.
        mPreserveEGLContextOnPause = preserveOnPause;
    }

    /**
     * Sets the renderer and starts the render thread. Factories and the config chooser not set
     * before are given their defaults here. Must be called once.
     */
    public void setRenderer(final Renderer renderer) {
        checkRenderThreadState();
        if (mEGLConfigChooser == null) {
            // The default chooser asks for a 16 bit depth buffer.
            mEGLConfigChooser = new SimpleConfigChooser(true);
        }
        if (mEGLContextFactory == null) {
            mEGLContextFactory = new DefaultContextFactory();
        }
        if (mEGLWindowSurfaceFactory == null) {
            mEGLWindowSurfaceFactory = new DefaultWindowSurfaceFactory();
        }
        mRenderer = renderer;
        // A new thread starts in continuous mode with a render already requested, so it draws as
        // soon as it has a surface with a non-zero size.
        mGLThread = new GLThread();
        mGLThread.start();
    }

    public void setRenderMode(final int renderMode) {
        // Requires setRenderer first; values other than the two RENDERMODE constants throw
        // IllegalArgumentException.
        mGLThread.setRenderMode(renderMode);
    }

    /** Asks the render thread to draw a frame. */
    public void requestRender() {
        mGLThread.requestRender();
    }

    /** Pauses rendering; the window surface is given up. */
    public void onPause() {
        // Returns only once the render thread has seen the pause, and by then it has already
        // destroyed its window surface.
        mGLThread.onPause();
    }

    /** Resumes rendering after onPause(). */
    public void onResume() {
        // Also requests a frame, so a view in when-dirty mode is redrawn once after resuming.
        mGLThread.onResume();
    }

    public void surfaceCreated(final SurfaceTexture texture) {
        // Blocks until the render thread has stopped waiting for a surface, or has exited.
        mGLThread.surfaceCreated(texture);
    }

    public void surfaceDestroyed(final SurfaceTexture texture) {
        // Blocks until the render thread has destroyed its window surface and waits for a new one.
        mGLThread.surfaceDestroyed();
    }

    public void surfaceChanged(final SurfaceTexture texture, final int format, final int w, final int h) {
        // The format is ignored; only the size reaches the render thread.
        mGLThread.onWindowResize(w, h);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        surfaceCreated(surface);
        // The texture arrives with its size, so the size is passed on at once; the render thread
        // draws nothing while width or height is 0.
        surfaceChanged(surface, 0, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        surfaceChanged(surface, 0, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        surfaceDestroyed(surface);
        // Returning true lets the TextureView release the texture; surfaceDestroyed has already
        // waited for the render thread to give up its surface.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mGLThread != null) {
            // Blocks until the thread's cleanup has destroyed the surface and the context.
            mGLThread.requestExitAndWait();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view detached and attached again gets a new render thread with the same settings.
        if (mRenderer != null && mGLThread != null && mGLThread.hasExited()) {
            // Only the render mode is carried over; the new thread draws once the texture
            // callbacks give it a surface and a size.
            final int renderMode = mGLThread.getRenderMode();
            mGLThread = new GLThread();
            mGLThread.setRenderMode(renderMode);
            mGLThread.start();
        }
    }

    private void checkRenderThreadState() {
        if (mGLThread != null) {
            // Thrown by every configuration setter except setPreserveEGLContextOnPause.
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    private final class SimpleConfigChooser implements EGLConfigChooser {
        private final int[] mConfigSpec;

        SimpleConfigChooser(final boolean withDepthBuffer) {
            final int renderableType = mEGLContextClientVersion >= 2 ? 4 /* EGL_OPENGL_ES2_BIT */ : 1 /* EGL_OPENGL_ES_BIT */;
            // Key and value pairs ended by EGL_NONE; a depth size of 0 asks for no depth buffer.
            mConfigSpec = new int[] {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                    EGL10.EGL_RENDERABLE_TYPE, renderableType,
                    EGL10.EGL_NONE};
        }

        @Override
        public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
            final int[] numConfig = new int[1];
            final EGLConfig[] configs = new EGLConfig[1];
            // Only the first matching config is fetched; a failed call or zero matches throws, and
            // the exception propagates out of the render loop.
            if (!egl.eglChooseConfig(display, mConfigSpec, configs, 1, numConfig) || numConfig[0] <= 0) {
                throw new IllegalArgumentException("No EGL config matches the configuration spec");
            }
            return configs[0];
        }
    }

    private final class DefaultContextFactory implements EGLContextFactory {
        @Override
        public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {
            // Passed only for a non-zero version; with 0 the attribute list is null, leaving the
            // EGL default.
            final int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion, EGL10.EGL_NONE};
            // EGL_NO_CONTEXT as the share context means no GL objects are shared with another
            // context.
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    mEGLContextClientVersion != 0 ? attribList : null);
        }

        @Override
        public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private static final class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig config,
                                              final Object nativeWindow) {
            // A null attribute list gives the default surface attributes.
            return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        }

        @Override
        public void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
            // Unbinds the context from the surface first, so the surface is not destroyed while it
            // is current on this thread.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
        }
    }

    /**
     * The EGL state of the render thread.
     */
    private final class EglHelper {
        private EGL10 mEgl;
        private EGLDisplay mEglDisplay;
        private EGLConfig mEglConfig;
        private EGLContext mEglContext;
        private EGLSurface mEglSurface;
        /**
         * Set by swap and read by the render loop to decide whether the context must be dropped
         * too.
         */
        private boolean mContextLost;

        /** Initialises the display and creates the context. */
        boolean start() {
            mEgl = (EGL10) EGLContext.getEGL();
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The two-element array receives the EGL version numbers, which are not used.
            if (mEglDisplay == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(mEglDisplay, new int[2])) {
                Logger.e(LOG_TAG, "eglInitialize failed");
                return false;
            }
            // The config is chosen first because the context and every later window surface are
            // created with it.
            mEglConfig = mEGLConfigChooser.chooseConfig(mEgl, mEglDisplay);
            mEglContext = mEGLContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
            if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
                // Normalised to null so finish does not try to destroy a context that was never
                // made.
                mEglContext = null;
                Logger.e(LOG_TAG, "createContext failed");
                return false;
            }
            return true;
        }

        /** Creates the window surface on the texture and makes the context current on it. */
        boolean createSurface(final SurfaceTexture texture) {
            // Any earlier surface is destroyed first, so a call for a new texture does not keep
            // the old surface.
            destroySurface();
            mEglSurface = mEGLWindowSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, texture);
            if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
                mEglSurface = null;
                Logger.e(LOG_TAG, "createWindowSurface failed");
                return false;
            }
            // On failure mEglSurface stays set, and the caller's stopEglSurfaceLocked destroys it.
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                Logger.e(LOG_TAG, "eglMakeCurrent failed: " + Integer.toHexString(mEgl.eglGetError()));
                return false;
            }
            return true;
        }

        GL10 getGL() {
            // Valid only after start has succeeded.
            return (GL10) mEglContext.getGL();
        }

        /** @return false when the surface has been lost and must be recreated */
        boolean swap() {
            if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                final int error = mEgl.eglGetError();
                // A lost context means a new context and a fresh onSurfaceCreated on the next
                // pass.
                mContextLost = error == EGL11.EGL_CONTEXT_LOST;
                Logger.w(LOG_TAG, "eglSwapBuffers failed: " + Integer.toHexString(error));
                // Other errors are logged and drawing goes on; for example EGL_BAD_SURFACE returns
                // false with mContextLost false, so the loop marks the surface bad and waits for a
                // new one.
                return error != EGL11.EGL_CONTEXT_LOST && error != EGL10.EGL_BAD_SURFACE
                        && error != EGL10.EGL_BAD_NATIVE_WINDOW;
            }
            return true;
        }

        /** The surface factory unbinds the context from the surface before destroying it. */
        void destroySurface() {
            if (mEglSurface != null) {
                mEGLWindowSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
                mEglSurface = null;
            }
        }

        /**
         * The display is not terminated: a context factory may share one context among views, and
         * terminating the display would destroy it.
         */
        void finish() {
            // Guarded so that a second call does nothing once the context is gone.
            if (mEglContext != null) {
                mEGLContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
                mEglContext = null;
            }
        }
    }

    /**
     * The render thread. All its state is guarded by the thread object's monitor; the UI thread
     * changes it and waits where GLSurfaceView's contract says a call returns only once the render
     * thread has followed (pause, resume, surface loss, exit).
     */
    private final class GLThread extends Thread {
        private boolean mShouldExit;
        private boolean mExited;
        private boolean mRequestPaused;
        private boolean mPaused;
        private boolean mHasSurface;
        /**
         * Set when a context start, surface creation or swap fails; blocks drawing until the
         * surface goes away, which clears it.
         */
        private boolean mSurfaceIsBad;
        /**
         * surfaceCreated and surfaceDestroyed each block until this flips.
         */
        private boolean mWaitingForSurface;
        private boolean mHaveEglContext;
        private boolean mHaveEglSurface;
        private boolean mSizeChanged = true;
        /**
         * Both start true so the first frame is drawn and the first size is reported.
         */
        private boolean mRequestRender = true;
        private int mWidth;
        private int mHeight;
        private int mRenderMode = RENDERMODE_CONTINUOUSLY;
        private SurfaceTexture mSurfaceTexture;
        private final EglHelper mEglHelper = new EglHelper();

        GLThread() {
            super("SurfaceViewMGL.GLThread");
        }

        @Override
        public void run() {
            try {
                // Returns normally on an exit request; an interrupted wait also ends the thread.
                guardedRun();
            } catch (InterruptedException e) {
                // Leaving the thread
            } finally {
                synchronized (this) {
                    // The surface goes before the context it was made current with; mExited then
                    // releases any UI call blocked on this thread.
                    stopEglSurfaceLocked();
                    stopEglContextLocked();
                    mExited = true;
                    notifyAll();
                }
            }
        }

        private void stopEglSurfaceLocked() {
            if (mHaveEglSurface) {
                mHaveEglSurface = false;
                mEglHelper.destroySurface();
            }
        }

        private void stopEglContextLocked() {
            if (mHaveEglContext) {
                mEglHelper.finish();
                mHaveEglContext = false;
            }
        }

        private void guardedRun() throws InterruptedException {
            // These locals carry what was decided under the lock to the drawing done outside it,
            // so UI calls are not held up while rendering.
            boolean createEglContext = false;
            boolean createEglSurface = false;
            boolean sizeChanged = false;
            int w = 0;
            int h = 0;
            SurfaceTexture texture = null;

            while (true) {
                synchronized (this) {
                    while (true) {
                        if (mShouldExit) {
                            return;
                        }
                        // Publishing the new pause state wakes onPause or onResume waiting for it.
                        if (mPaused != mRequestPaused) {
                            mPaused = mRequestPaused;
                            notifyAll();
                        }
                        if (mPaused && mHaveEglSurface) {
                            stopEglSurfaceLocked();
                            // With preserve set only the surface goes, and resume reuses the
                            // context without another onSurfaceCreated.
                            if (!mPreserveEGLContextOnPause) {
                                stopEglContextLocked();
                            }
                        }
                        if (!mHasSurface && mHaveEglSurface) {
                            stopEglSurfaceLocked();
                        }
                        // Entering the waiting state clears mSurfaceIsBad, so a failed surface is
                        // retried only on a fresh one.
                        if (!mHasSurface && !mWaitingForSurface) {
                            mWaitingForSurface = true;
                            mSurfaceIsBad = false;
                            notifyAll();
                        }
                        if (mHasSurface && mWaitingForSurface) {
                            mWaitingForSurface = false;
                            notifyAll();
                        }

                        if (readyToDraw()) {
                            if (!mHaveEglContext) {
                                if (mEglHelper.start()) {
                                    mHaveEglContext = true;
                                    createEglContext = true;
                                } else {
                                    // The failure marks the surface bad, and continue re-runs the
                                    // checks, which then wait instead of retrying at once.
                                    mSurfaceIsBad = true;
                                    notifyAll();
                                    continue;
                                }
                            }
                            if (!mHaveEglSurface) {
                                mHaveEglSurface = true;
                                createEglSurface = true;
                                // A new surface always gets an onSurfaceChanged with the current
                                // size.
                                mSizeChanged = true;
                            }
                            if (mSizeChanged) {
                                sizeChanged = true;
                                w = mWidth;
                                h = mHeight;
                                mSizeChanged = false;
                            }
                            texture = mSurfaceTexture;
                            // The request is used up before drawing, so a requestRender during the
                            // frame gives exactly one more frame.
                            mRequestRender = false;
                            notifyAll();
                            break;
                        }
                        // Every UI-side call notifies, so any change of state re-runs these
                        // checks.
                        wait();
                    }
                }

                if (createEglSurface) {
                    // Surface creation runs outside the lock, using the texture captured while it
                    // was held.
                    if (!mEglHelper.createSurface(texture)) {
                        synchronized (this) {
                            mSurfaceIsBad = true;
                            stopEglSurfaceLocked();
                            notifyAll();
                        }
                        continue;
                    }
                    createEglSurface = false;
                }

                // On a new context the order is onSurfaceCreated, onSurfaceChanged, then
                // onDrawFrame, all with the context current on this thread.
                final GL10 gl = mEglHelper.getGL();
                if (createEglContext) {
                    mRenderer.onSurfaceCreated(gl, mEglHelper.mEglConfig);
                    createEglContext = false;
                }
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(gl, w, h);
                    sizeChanged = false;
                }
                mRenderer.onDrawFrame(gl);

                // A lost context drops both, and the next pass creates them again; other losses
                // wait for a new surface.
                if (!mEglHelper.swap()) {
                    synchronized (this) {
                        stopEglSurfaceLocked();
                        if (mEglHelper.mContextLost) {
                            stopEglContextLocked();
                        } else {
                            mSurfaceIsBad = true;
                        }
                        notifyAll();
                    }
                }
            }
        }

        private boolean readyToDraw() {
            // For example, in when-dirty mode at 800 by 480 with no pending request this is false
            // and the thread waits until requestRender or a resize.
            return !mPaused && mHasSurface && !mSurfaceIsBad && mWidth > 0 && mHeight > 0
                    && (mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY);
        }

        synchronized void setRenderMode(final int renderMode) {
            if (renderMode < RENDERMODE_WHEN_DIRTY || renderMode > RENDERMODE_CONTINUOUSLY) {
                throw new IllegalArgumentException("renderMode");
            }
            mRenderMode = renderMode;
            notifyAll();
        }

        synchronized int getRenderMode() {
            return mRenderMode;
        }

        synchronized void requestRender() {
            mRequestRender = true;
            notifyAll();
        }

        synchronized void surfaceCreated(final SurfaceTexture texture) {
            mSurfaceTexture = texture;
            mHasSurface = true;
            notifyAll();
            // The wait also ends if the thread has exited or died, so the UI thread does not block
            // on a thread that can no longer answer.
            while (mWaitingForSurface && !mExited && isAlive()) {
                waitUninterruptibly();
            }
        }

        synchronized void surfaceDestroyed() {
            mHasSurface = false;
            notifyAll();
            while (!mWaitingForSurface && !mExited && isAlive()) {
                waitUninterruptibly();
            }
            // Cleared only after the render thread has let go of its surface.
            mSurfaceTexture = null;
        }

        synchronized void onPause() {
            mRequestPaused = true;
            notifyAll();
            while (!mExited && !mPaused && isAlive()) {
                waitUninterruptibly();
            }
        }

        synchronized void onResume() {
            mRequestPaused = false;
            mRequestRender = true;
            notifyAll();
            while (!mExited && mPaused && isAlive()) {
                waitUninterruptibly();
            }
        }

        synchronized void onWindowResize(final int w, final int h) {
            mWidth = w;
            mHeight = h;
            // The new size reaches onSurfaceChanged on the next frame, and the request forces that
            // frame even in when-dirty mode.
            mSizeChanged = true;
            mRequestRender = true;
            notifyAll();
        }

        synchronized void requestExitAndWait() {
            mShouldExit = true;
            notifyAll();
            while (!mExited && isAlive()) {
                waitUninterruptibly();
            }
        }

        synchronized boolean hasExited() {
            return mExited;
        }

        /**
         * The interrupt is kept on the thread instead of thrown, so callers need no exception
         * handling and re-check their conditions after each wake-up.
         */
        private void waitUninterruptibly() {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
