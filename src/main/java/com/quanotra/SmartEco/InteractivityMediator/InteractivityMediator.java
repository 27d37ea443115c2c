package com.quanotra.SmartEco.InteractivityMediator;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.quanotra.SmartEco.UI.Viewport.RenderRequester;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares the CPU between drawing the map and the engine's important tasks (such as a route
 * calculation the user waits for). The view currently showing (the frame renderer) is drawn by a
 * RenderRequester:
 * <ul>
 * <li>while the user touches the map, and for the given delay after, at the full frame rate;</li>
 * <li>otherwise at the idle rate, or at the low rate while an important engine task runs, when the
 * render threads also run at background priority;</li>
 * <li>an immediate frame, once requested, is drawn at the full rate.</li>
 * </ul>
 */
public final class InteractivityMediator {

    /** The render period while the user interacts, in milliseconds (about 60 frames a second). */
    static final int INTERACTIVE_RENDER_PERIOD_MS = 16;
    /** The render period otherwise, in milliseconds (20 frames a second). */
    static final int IDLE_RENDER_PERIOD_MS = 50;
    /** The render period while an important engine task runs, in milliseconds (5 frames a second). */
    static final int IMPORTANT_TASK_RENDER_PERIOD_MS = 200;

    private static InteractivityMediator sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The thread id of each view's render thread. */
    private final Map<ViewportView, Integer> mGLThreads = new HashMap<ViewportView, Integer>();
    private ViewportView mFrameRenderer;
    private RenderRequester mRenderRequester;
    private boolean mInteracting;
    private boolean mImportantEMLTask;
    private boolean mImmediateFramePending;

    private final Runnable mEndInteraction = new Runnable() {
        @Override
        public void run() {
            synchronized (InteractivityMediator.this) {
                mInteracting = false;
                applyRenderPeriod();
            }
        }
    };

    public static synchronized InteractivityMediator getInstance() {
        if (sInstance == null) {
            sInstance = new InteractivityMediator();
        }
        return sInstance;
    }

    private InteractivityMediator() {
    }

    /**
     * Starts drawing the view, in place of the view drawn before. Called on the main thread.
     */
    public synchronized void setFrameRenderer(final ViewportView view) {
        if (view == mFrameRenderer) {
            return;
        }
        stopRendering();
        mFrameRenderer = view;
        mRenderRequester = new RenderRequester(view);
        applyRenderPeriod();
        mRenderRequester.startRendering();
    }

    /**
     * Stops drawing the view, if it is the one drawn. Called on the main thread.
     */
    public synchronized void removeFrameRenderer(final ViewportView view) {
        if (view == mFrameRenderer) {
            stopRendering();
        }
    }

    /** Called on a view's render thread when it starts. */
    public synchronized void registerGLThread(final ViewportView view) {
        mGLThreads.put(view, Process.myTid());
        applyThreadPriority(Process.myTid());
    }

    /** Called on a view's render thread when its GL context goes. */
    public synchronized void deregisterGLThread(final ViewportView view) {
        mGLThreads.remove(view);
    }

    /** Called on a view's render thread after each frame. */
    public synchronized void notifyFrameDrawComplete(final ViewportView view) {
        if (mImmediateFramePending && view == mFrameRenderer) {
            mImmediateFramePending = false;
            applyRenderPeriod();
        }
    }

    /** Asks for the next frame to be drawn at once, for example to show a calculated route. */
    public synchronized void requestImmediateFrame() {
        if (mFrameRenderer != null) {
            mImmediateFramePending = true;
            applyRenderPeriod();
            mFrameRenderer.requestRender();
        }
    }

    /** Whether an engine task the user waits for is running. */
    public synchronized void setImportantEMLTask(final boolean important) {
        if (mImportantEMLTask != important) {
            mImportantEMLTask = important;
            applyRenderPeriod();
            for (Integer tid : mGLThreads.values()) {
                applyThreadPriority(tid);
            }
        }
    }

    /** The user starts touching the map: full frame rate. */
    public synchronized void startUserInteraction() {
        mHandler.removeCallbacks(mEndInteraction);
        mInteracting = true;
        applyRenderPeriod();
    }

    /** The user has stopped touching the map: the frame rate drops after the delay. */
    public synchronized void endUserInteraction(final long delayMs) {
        mHandler.removeCallbacks(mEndInteraction);
        mHandler.postDelayed(mEndInteraction, delayMs);
    }

    /** Stops drawing and forgets the interaction, the immediate frame and the engine task. */
    public synchronized void stop() {
        mHandler.removeCallbacks(mEndInteraction);
        mInteracting = false;
        mImmediateFramePending = false;
        setImportantEMLTask(false);
        stopRendering();
    }

    private void stopRendering() {
        if (mRenderRequester != null) {
            mRenderRequester.stopRendering();
            mRenderRequester = null;
        }
        mFrameRenderer = null;
        mImmediateFramePending = false;
    }

    private void applyRenderPeriod() {
        if (mRenderRequester == null) {
            return;
        }
        final int period;
        if (mInteracting || mImmediateFramePending) {
            period = INTERACTIVE_RENDER_PERIOD_MS;
        } else if (mImportantEMLTask) {
            period = IMPORTANT_TASK_RENDER_PERIOD_MS;
        } else {
            period = IDLE_RENDER_PERIOD_MS;
        }
        mRenderRequester.setRenderPeriod(period);
    }

    private void applyThreadPriority(final int tid) {
        Process.setThreadPriority(tid, mImportantEMLTask ? Process.THREAD_PRIORITY_BACKGROUND : Process.THREAD_PRIORITY_DISPLAY);
    }
}
