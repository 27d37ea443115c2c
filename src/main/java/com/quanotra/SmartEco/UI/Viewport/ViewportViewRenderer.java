package com.quanotra.SmartEco.UI.Viewport;

import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer that forwards each surface callback to one current InternalRenderer. Renderer swaps
 * are queued from the UI thread and applied on the render thread at the next callback. Paused
 * renderers are kept so they can be resumed later.
 */
public final class ViewportViewRenderer implements SurfaceViewMGL.Renderer, SharingOpenGLContextProvider.Listener
{

    /**
     * Holds a renderer and its release callback. The instance in mRendererData is the current
     * renderer and also the lock for all shared renderer state.
     */
    private static class InternalRendererData
    {
        public InternalRenderer mRenderer;
        public Runnable mCallWhenReleased;
        public boolean mPauseExistingRenderer;
        public boolean mWasPaused = false; //whether the renderer was paused at the moment it's set as current renderer

        public InternalRendererData(InternalRenderer renderer, Runnable callWhenReleased, boolean pauseExistingRenderer)
        {
            mRenderer = renderer;
            mCallWhenReleased = callWhenReleased;
            mPauseExistingRenderer = pauseExistingRenderer;
        }
    }

    final static String LOG_TAG = "ViewportViewRenderer";    

    private final ScreenshotState mScreenshotState;

    //Declare things used in the render with first initialization in onSurfaceChanged()
    private int mSizeX;
    private int mSizeY;

    /*
     * share data between UI and render threads, any access and write should synchronized by mRendererData
     */
    private final InternalRendererData mRendererData = new InternalRendererData(null, null, false);
    /**
     * Paused renderers in pause order. Resume searches from the end, so the most recently paused
     * match wins.
     */
    private final ArrayList<InternalRendererData> mPausedRenderers = new ArrayList<InternalRendererData>(5);
    /**
     * Renderer queued by setInternalRenderer and applied by the next render-thread callback; null
     * when nothing is queued.
     */
    private InternalRendererData mNewRendererData;
    private RenderEventListener mRenderEventListener;

    public interface RenderEventListener {
        void onRenderThreadStarted(); //called from render thread when the surface is created
        void onFrameDrawCompleted(); //called after a frame of viewport has been rendered
        void onRenderThreadStopped(); //called from render thread when the GL context is destroyed
    }

    

    public ViewportViewRenderer(ScreenshotState screenshotState)
    {
        mScreenshotState = screenshotState;
    }
    public void setup(RenderEventListener listener)
    {
        mRenderEventListener = listener;
    }

    /**
     * Runs the release callbacks of the queued and current renderers. No GL callback is made here.
     */
    public void destroy()
    {
        synchronized (mRendererData)
        {
            if (mNewRendererData != null)
            {
                if (mNewRendererData.mCallWhenReleased != null)
                    mNewRendererData.mCallWhenReleased.run();
                mNewRendererData = null;
            }
            if (mRendererData.mCallWhenReleased!=null)
            {
                mRendererData.mCallWhenReleased.run();
                mRendererData.mCallWhenReleased = null;
            }
            mRendererData.mRenderer = null;
        }
    }   
    
    //set/release renderer thread safe, since they must be invoked in UI thread. it will be executed in render thread in next frame.
    //if pauseExistingRenderer is set to true, then the existing renderer won't be destroyed, but paused, so that setInternalRenderer can be invoked again
    //with pauseExistingRenderer set to false to go back to the paused renderer
    public void setInternalRenderer(InternalRenderer renderer, Runnable callWhenReleased, boolean pauseExistingRenderer)
    {
        synchronized (mRendererData)
        {
            //a pending renderer exists: release it, and pause it if requested
            if (mNewRendererData != null)
            {
                if (mNewRendererData.mCallWhenReleased != null)
                    mNewRendererData.mCallWhenReleased.run();

                if (pauseExistingRenderer)
                    mPausedRenderers.add(mNewRendererData);

                // Setting the renderer that is already queued returns here and leaves the queued
                // entry in place with the new callback.
                if (renderer == mNewRendererData.mRenderer)
                {
                    mNewRendererData.mCallWhenReleased = callWhenReleased;
                    return;
                }
            }
            mNewRendererData = null;

            // Same renderer as the current one: nothing is queued, only the release callback is
            // swapped, and the old one is run first.
            if (renderer == mRendererData.mRenderer)
            {
                //same renderer: release the old callback and keep the new one
                if (mRendererData.mCallWhenReleased != null)
                    mRendererData.mCallWhenReleased.run();
                mRendererData.mCallWhenReleased = callWhenReleased;
            }
            else
            {
                //find args renderer in paused ones,
                //if dont find ,throw exception
                //if found then assign mNewRendererData with it,
                // and remove it from global, note mPauseExistingRenderer
                if (mRendererData.mPauseExistingRenderer)
                {
                    // A match needs the same renderer and the same callback object, both compared
                    // by reference.
                    for (int i = mPausedRenderers.size() - 1; i >= 0; --i)
                    {
                        InternalRendererData paused = mPausedRenderers.get(i);
                        if (paused.mRenderer == renderer && paused.mCallWhenReleased == callWhenReleased)
                        {
                            mNewRendererData = paused;
                            mNewRendererData.mWasPaused = true;
                            mPausedRenderers.remove(i);
                            // The current renderer is being replaced by the resumed one, so it no
                            // longer counts as sitting on top of a paused renderer.
                            mRendererData.mPauseExistingRenderer = false;
                            break;
                        }
                    }
                    // Any previously queued renderer was already dropped before this throw.
                    if (mNewRendererData == null)
                    {
                        Logger.e(LOG_TAG,"Cannot resume a renderer after a paused one as it wasn't found");
                        throw new IllegalArgumentException("Cannot resume a renderer after a paused one as it wasn't found");
                    }
                }

                //if current thread's renderer is set as pause. then add it to global list
                //then create mNewRendererData with legal args
                if (pauseExistingRenderer)
                {
                    // The current callback is not run here. updateInternalRendererData skips it
                    // when the new data pauses the existing renderer, so the paused copy keeps it.
                    mPausedRenderers.add(new InternalRendererData(mRendererData.mRenderer, mRendererData.mCallWhenReleased,
                            mRendererData.mPauseExistingRenderer));
                }
                // Non-null here only when a paused renderer was found for resuming.
                if (mNewRendererData == null)
                    mNewRendererData = new InternalRendererData(renderer, callWhenReleased, pauseExistingRenderer);
            }
        }
    }

    /**
     * Moves the pending renderer data into the current renderer data.
     */
    private void updateInternalRendererData()
    {
        // Caller must hold the mRendererData lock.
        assert(mNewRendererData != null);
        // When the new renderer pauses the old one, the old callback stays with the paused copy
        // instead of running now.
        if (mRendererData.mCallWhenReleased != null && (!mNewRendererData.mPauseExistingRenderer))
            mRendererData.mCallWhenReleased.run();
        mRendererData.mRenderer = mNewRendererData.mRenderer;
        mRendererData.mCallWhenReleased = mNewRendererData.mCallWhenReleased;
        mRendererData.mPauseExistingRenderer = mNewRendererData.mPauseExistingRenderer;
        mRendererData.mWasPaused = mNewRendererData.mWasPaused;
        mNewRendererData = null;
    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Called outside the lock, before any renderer sees the surface.
        if (mRenderEventListener != null)
            mRenderEventListener.onRenderThreadStarted();

        synchronized (mRendererData)
        {
            if (mNewRendererData != null)
                updateInternalRendererData();

            if (mRendererData.mRenderer != null)
            {
                mRendererData.mRenderer.onSurfaceCreated(gl);
            }

            // Paused renderers also get onSurfaceCreated, so their GL state matches the new
            // surface when they are resumed.
            for (InternalRendererData paused : mPausedRenderers)
            {
                if (paused.mRenderer != null)
                    paused.mRenderer.onSurfaceCreated(gl);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int sizeX, int sizeY)
    {
        synchronized (mRendererData)
        {
            if (mNewRendererData != null)
            {
                // As in onDrawFrame, the old renderer keeps its GL resources when the swap pauses
                // it.
                if(mRendererData.mRenderer != null && (!mNewRendererData.mPauseExistingRenderer))
                    mRendererData.mRenderer.onContextDestroyed(gl);

                updateInternalRendererData();
                if (mRendererData.mRenderer != null)
                {
                    mRendererData.mRenderer.onSurfaceCreated(gl);
                }
            }

            if (mRendererData.mRenderer != null)
                mRendererData.mRenderer.onSurfaceChanged(gl, sizeX, sizeY);

            // Kept for renderers installed later in onDrawFrame, which need a size without a
            // surface change.
            mSizeX = sizeX;
            mSizeY = sizeY;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        synchronized (mRendererData)
        {
            if (mNewRendererData != null)
            {
                // When pausing, the old renderer keeps its GL resources so it can resume without
                // recreating them.
                if (mRendererData.mRenderer != null &&
                    (!mNewRendererData.mPauseExistingRenderer))
                    mRendererData.mRenderer.onContextDestroyed(gl);

                updateInternalRendererData();

                if (mRendererData.mRenderer != null)
                {
                    // A resumed renderer already has its GL objects, so it skips onSurfaceCreated.
                    // It still gets onSurfaceChanged because the size may have changed while it
                    // was paused.
                    if(!mRendererData.mWasPaused)
                        mRendererData.mRenderer.onSurfaceCreated(gl);
                    mRendererData.mRenderer.onSurfaceChanged(gl, mSizeX, mSizeY);
                }
            }
            if (mRendererData.mRenderer != null)
                mRendererData.mRenderer.onDrawFrame(gl, mScreenshotState);
        }
        // Read outside the lock; frames drawn with no renderer are not reported.
        if (mRenderEventListener != null && mRendererData.mRenderer != null) { // do not report if no renderer
            mRenderEventListener.onFrameDrawCompleted();
        }
    }

    @Override
    public void onContextDestroyed(GL10 gl)
    {
        // Listener is told before any renderer releases its GL resources.
        if (mRenderEventListener != null) {
            mRenderEventListener.onRenderThreadStopped();
        }
        synchronized (mRendererData)
        {
            if (mRendererData.mRenderer != null)
                mRendererData.mRenderer.onContextDestroyed(gl);
            for(InternalRendererData paused : mPausedRenderers)
            {
                if (paused.mRenderer != null)
                    paused.mRenderer.onContextDestroyed(gl);
            }
            // A queued renderer is applied after the destroy calls, so it first sees GL at the
            // next onSurfaceCreated.
            if (mNewRendererData != null)
                updateInternalRendererData();
        }
    }


    /**
     * All methods are called on the render thread while the mRendererData lock is held.
     */
    public interface InternalRenderer {
        void onSurfaceCreated(GL10 gl);
        void onSurfaceChanged(GL10 gl, int width, int height);
        void onDrawFrame(GL10 gl, ScreenshotState screenshotState);
        void onContextDestroyed(GL10 gl);
    }
}
