package com.melvera.ORV.Photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

/**
 * Form to show full screen view of User Images.
 */

public class PhotoViewerActivity extends BaseORVActivity
{
    /***
     * Required key to set back button title.
     */
    public static final String KEY_BACK_TITLE = "photoviewer_back_title";
    /***
     * Required key to pass a path to image on the storage device.
     */
    public static final String KEY_IMAGE_PATH = "waypoint_image_path";
    /***
     * Required key to pass a resource ID of an image.
     */
    public static final String KEY_IMAGE_RESURCE_ID = "KEY_IMAGE_RESURCE_ID";

    /**
     * Path to image on the storage device.
     */
    private String m_strImagePath   = "";
    /**
     * Resource ID to the image.
     */
    private int    m_idImageResource= -1;

    /***
     * Back button title.
     */
    private String mBackBtnText = "";

    /***
     * Saves instance.
     * @param outState Data bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the three values that onCreate reads back, so a recreated activity does not depend
        // on the intent for them.
        outState.putString(KEY_IMAGE_PATH, m_strImagePath);
        outState.putInt(KEY_IMAGE_RESURCE_ID, m_idImageResource);
        outState.putString(KEY_BACK_TITLE, mBackBtnText);
        super.onSaveInstanceState(outState);
    }

    /***
     * Called when form is created. Sets prepares UI.
     * @param savedInstanceState Instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Saved state takes priority over the intent. Intent extras are read only on first
        // creation.
        if (savedInstanceState != null) {
            m_strImagePath = savedInstanceState.getString(KEY_IMAGE_PATH);
            m_idImageResource = savedInstanceState.getInt(KEY_IMAGE_RESURCE_ID);
            mBackBtnText = savedInstanceState.getString(KEY_BACK_TITLE);
        } else {
            m_strImagePath = intent.getStringExtra(KEY_IMAGE_PATH);
            // The -1 default means "no resource". Only ids above zero are decoded below.
            m_idImageResource = intent.getIntExtra(KEY_IMAGE_RESURCE_ID, -1);
            mBackBtnText = intent.getStringExtra(KEY_BACK_TITLE);
        }

        // Mode and text are not saved, so they always come from the intent. A missing mode falls
        // back to FULL, which hides the text view in the fragment.
        PhotoViewerFragment.Mode nMode = (PhotoViewerFragment.Mode) intent.getSerializableExtra("waypoint_display_mode");
        if (nMode == null)
            nMode = PhotoViewerFragment.Mode.FULL;
        String strText = intent.getStringExtra("waypoint_text");
        if (strText == null)
            strText = "That #jeeplife at the\n" +
                    "#sammerriltrail. #jeepwave";

        // An existing right fragment is reused. A new one is added only when none is returned.
        PhotoViewerFragment fragment = (PhotoViewerFragment) this.getRightFragment();
        if (fragment == null)
            fragment = (PhotoViewerFragment) this.addRightFragment(PhotoViewerFragment.class, false, "PhotoViewerFragment");

        fragment.setMode(nMode);
        fragment.setText(strText);

        // Read image to bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = null;
        // A non-empty path takes precedence over the resource id. With neither, the fragment
        // receives a null bitmap.
        if (m_strImagePath != null && !m_strImagePath.isEmpty()) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(m_strImagePath, options);
            int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(m_strImagePath, options);
        }
        else {
            if (m_idImageResource > 0) {
                bmp = BitmapFactory.decodeResource(getResources(), m_idImageResource);
            }
        }
        // The bitmap is handed over unscaled. The fragment fits it to the view at its first
        // pre-draw.
        fragment.setBitmap(bmp);

        this.getBarManager().addStandardTopBar(true);
        this.getBarManager().getTopBar().setBackText(mBackBtnText);

        this.getBarManager().addStandardBottomBar();
        this.getBarManager().getBottomBar().addAction(this.getString(R.string.ID_DONE), ControlBar.Alignment.RIGHT, new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                PhotoViewerActivity.this.finish();
            }
        });
    }

    /**
     * Task for async image processing.
     */
    class ImageProcessingTask extends AsyncTask<Integer, Void, Bitmap>
    {
        /**
         * Describes is task in progess or already finished.
         */
        boolean mIsRunning = false;
        /**
         * View to work with.
         */
        ImageView mImageView = null;

        /***
         * Sets view.
         * @param imageView
         */
        private void setImageView(ImageView imageView)
        {
            mImageView = imageView;
        }

        /***
         * Gets status is the task already finished.
         * @return true - running, false - already finished.
         */
        private boolean isRunning()
        {
            return mIsRunning;
        }

        /***
         * Performs resource handling. Resize image and set it.
         * @param params Resize and resource image Id.
         * @return Scoaled image.
         */
        @Override
        protected Bitmap doInBackground(Integer... params)
        {
            // params[0] is the target edge length and params[1] the resource id. extractThumbnail
            // returns a size x size image, centre-cropped when the aspect ratio differs.
            int size = params[0];
            int idImageResource = params[1];
            // Stays true from the start of background work until onPostExecute.
            mIsRunning = true;
            return ThumbnailUtils.extractThumbnail(
                    BitmapFactory.decodeResource(getResources(), idImageResource),
                    size, size);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            // onPostExecute runs on the UI thread, so setting the bitmap on the view is allowed
            // here.
            mIsRunning = false;
            if (mImageView != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
