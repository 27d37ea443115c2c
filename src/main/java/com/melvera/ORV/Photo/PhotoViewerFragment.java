package com.melvera.ORV.Photo;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;

/**
 * Fragment that described presentation of image and comment on it.
 */

public class PhotoViewerFragment extends Fragment implements ViewTreeObserver.OnPreDrawListener
{
    /**
     * View for handle image.
     */
    View     mParentView = null;
    /***
     * Mode of how to paint image and comments.
     */
    Mode     m_nMode   = Mode.SPLIT;
    /***
     * Comments.
     */
    String   m_strText = "";
    /***
     * Image to show.
     */
    Bitmap m_bitmap = null;

    /***
     * Describes all abilities of how to show image and comment.
     */
    public static enum Mode
    {
        SPLIT,
        FULL
    }

    /***
     * Sets required mode.
     * @param nMode Required mode.
     */
    public void setMode(Mode nMode)
    {
        m_nMode = nMode;
    }
    /***
     * Sets comments.
     * @param str Required comments.
     */
    public void setText(String str)
    {
        m_strText = str;
    }
    /***
     * Sets image.
     * @param bitmap Required image.
     */
    public void setBitmap(Bitmap bitmap) { m_bitmap = bitmap; }

    /***
     * Called when form is created. Sets parent view.
     * @param inflater Inflater.
     * @param container Parent container.
     * @param savedInstanceState Instance state.
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mParentView = inflater.inflate(R.layout.photo_viewer_fragment, container, false);

        TextView textView = (TextView) mParentView.findViewById(R.id.PhotoViewerText);
        if (textView != null) {
            // The text shows only in SPLIT mode. GONE in FULL mode also releases its layout space
            // to the image.
            textView.setVisibility(m_nMode == Mode.SPLIT ? View.VISIBLE : View.GONE);
            textView.setText(m_strText);
        }

        ImageView imageView = (ImageView) mParentView.findViewById(R.id.PhotoViewerImage);
        // Scaling waits for pre-draw because the ImageView has no width or height before layout.
        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnPreDrawListener(this);
        }

        return mParentView;
    }

    /***
     * Draw image and comments. If the image is larger than the view it is scaled down to fit, keeping its aspect ratio.
     * @return
     */
    @Override
    public boolean onPreDraw()
    {
        // Any exception, such as no bitmap having been set, is swallowed, and the view is then
        // drawn without an image.
        try {
            ImageView imageView = (ImageView) mParentView.findViewById(R.id.PhotoViewerImage);
            ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
            // Removed first so the scaling runs once. Later draws do not rescale the already
            // scaled bitmap.
            viewTreeObserver.removeOnPreDrawListener(this);

            int bitmapWidth = m_bitmap.getWidth();
            int bitmapHeight = m_bitmap.getHeight();

            int imageViewWidth = imageView.getWidth();
            int imageViewHeight = imageView.getHeight();

            int imageResizeWidth = bitmapWidth;
            int imageResizeHeight = bitmapHeight;
            // Aspect ratio as width / height, e.g. 4000x3000 gives 1.333.
            double scale = (double) bitmapWidth / bitmapHeight;

            // Only shrinks, never enlarges. Example: 4000x3000 into a 1080x1500 view gives
            // 1080x810, which already fits in height.
            if (imageResizeWidth > imageViewWidth) {
                imageResizeWidth = imageViewWidth;
                imageResizeHeight = (int) (imageResizeWidth / scale);
            }

            // Catches images still too tall after the width fit. Example: 3000x4000 into 1080x1200
            // first gives 1080x1440, then 900x1200.
            if (imageResizeHeight > imageViewHeight) {
                imageResizeHeight = imageViewHeight;
                imageResizeWidth = (int) (imageResizeHeight * scale);
            }

            m_bitmap = Bitmap.createScaledBitmap(m_bitmap, imageResizeWidth, imageResizeHeight, true);
            imageView.setImageBitmap(m_bitmap);

        } catch (Exception e) {
        }
        // Ready to draw, so return true
        return true;
    }
}
