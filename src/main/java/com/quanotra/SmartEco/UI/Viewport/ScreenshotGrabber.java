package com.quanotra.SmartEco.UI.Viewport;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Handles grabbing a screenshot from an opened map.
 */
public final class ScreenshotGrabber {

    /**
     * When set, a screenshot is grabbed on every update.
     */
    public static boolean grabMap = false;
    /**
     * Keep track of the surface width.
     */
    private int mSurfaceSizeX;
    /**
     * Keep track of the surface height.
     */
    private int mSurfaceSizeY;

    /**
     * Set the surface size for grabbing a screenshot.
     *
     * @param width  The surface's width.
     * @param height The surface's height.
     */
    public void setSurfaceSize(final int width, final int height) {
        mSurfaceSizeX = width;
        mSurfaceSizeY = height;
    }

    /**
     * If the view is requesting a screenshot, it reads the current
     * framebuffer, flips it upside down and stores it in a Bitmap.
     *
     * @param screenshotState The new screenshot state.
     * @param gl The GL context.
     */
    public void updateScreenshotState(final ScreenshotState screenshotState, final GL10 gl) {
        screenshotState.lock();
        try {
            // grabMap forces a grab on every update. The lock is held for the whole grab, so
            // readers see the flag and the bitmap change together.
            if (screenshotState.getGrabScreenshot() || grabMap) {
                final int bufferSize = mSurfaceSizeX * mSurfaceSizeY;

                // RGB_565 uses 2 bytes per pixel, so an 800x480 surface needs 768,000 bytes.
                // setSurfaceSize must already have set a positive width and height, since
                // createBitmap rejects zero sizes.
                final ByteBuffer screenshotBuffer = ByteBuffer.allocateDirect(bufferSize * 2);
                screenshotBuffer.order(ByteOrder.nativeOrder());

                gl.glReadPixels(0, 0, mSurfaceSizeX, mSurfaceSizeY, GL10.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, screenshotBuffer);

                // screenshotBuffer is upside down, flip y-dimension
                final Bitmap upsideDown = Bitmap.createBitmap(mSurfaceSizeX, mSurfaceSizeY, Bitmap.Config.RGB_565);
                upsideDown.copyPixelsFromBuffer(screenshotBuffer);

                // GL rows start at the bottom, so mirror vertically to get a top-down image.
                final Matrix flip = new Matrix();
                flip.preScale(1, -1);

                final Bitmap rightSideUp = Bitmap.createBitmap(upsideDown, 0, 0, upsideDown.getWidth(), upsideDown.getHeight(), flip, true);
                screenshotState.setLastScreenshot(rightSideUp);

                screenshotState.setGrabScreenshot(false); // took effect
            }
        } finally {
            screenshotState.unlock();
        }
    }

}
