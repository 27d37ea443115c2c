/*
 * Runs one background loader that fetches bitmaps for queued URLs and shows each one in the
 * ImageView queued with it. Pages queue a URL through setUrl and withdraw it through discardUrl.
 * The AsyncTask repeatedly takes the head URL, loads it off the UI thread, and publishes the
 * result to the UI thread only if that URL is still queued. The two lists form the queue shared by
 * both threads and are guarded by the fragment's monitor, and setRetainInstance keeps them across
 * configuration changes.
 */
package com.melvera.ORV.Photo;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ImageView;

import com.melvera.ORV.R;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;

import java.util.ArrayList;

public class HeroHeadlessPhotoViewerFragment extends Fragment {
	public static final String TAG_HEADLESS_PHOTO_VIEWER_FRAGMENT = "headless_hero_photo_viewer_fragment";

	/**
	 * Parallel to m_listImageViews: index i of each list belongs to the same request, so every
	 * change touches both lists under the same lock.
	 */
	private ArrayList<String> m_strUrls = null;
	private ArrayList<ImageView> m_listImageViews = null;
	private ORVLiveDBManager m_ORVLiveDBManager = null;
	/**
	 * True from onPreExecute until the loop finds the queue empty; while it is true, setUrl only
	 * queues, and the running loop picks the URL up.
	 */
	boolean isTaskExecuting = false;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Tell the framework to try to keep this fragment around
        // during a configuration change
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
	
    public HeroHeadlessPhotoViewerFragment() {
        super();
        m_ORVLiveDBManager = new ORVLiveDBManager();
        m_strUrls = new ArrayList<String>();
        m_listImageViews = new ArrayList<ImageView>();

    }


    /**
     * When no task runs, execute() calls onPreExecute synchronously, so the flag is already set
     * before this returns and a second call won't start a second task.
     */
    public void setUrl(String strUrl, ImageView imageView) {
		setTaskParams(strUrl, imageView);
    	
    	if(!isTaskExecuting) {
    		new DownloadImageTask().execute(strUrl);
    	}
    }
    
    public void discardUrl(String strUrl) {
    	discard(strUrl);
    }

    private class DownloadImageTask extends AsyncTask<String, Pair<ImageView, Bitmap>, Bitmap> {
    	
    	@Override
    	protected void onPreExecute() {
    		isTaskExecuting = true;
    		super.onPreExecute();
    	}

    	@Override
    	protected void onProgressUpdate(Pair<ImageView, Bitmap>... p) {
    		ImageView imageView = p[0].first;
    		Bitmap bmp = p[0].second;
    		// A failed load, seen as a null bitmap, shows the i_close drawable instead.
    		if(bmp != null)
    			imageView.setImageBitmap(bmp);
    		else
    			imageView.setImageResource(R.drawable.i_close);
    	}
    	
        protected Bitmap doInBackground(String... strUrls) {
        	Bitmap bmp = null;

            while (true) {
            	String strUrl;
            	synchronized (HeroHeadlessPhotoViewerFragment.this) {
            		if (m_strUrls.size() == 0) {
            			isTaskExecuting = false;
            			break;
            		}
            		strUrl = m_strUrls.get(0);
            	}

                // The load runs outside the lock so setUrl and discard are not blocked meanwhile;
                // the URL is looked up again afterwards because it may have been discarded, and
                // then the bitmap is dropped.
                bmp = m_ORVLiveDBManager.loadImageFromURL(strUrl);
                
                synchronized (HeroHeadlessPhotoViewerFragment.this) {

                	int nPos = m_strUrls.indexOf(strUrl);
                	
	                if(nPos != -1) {
	                	publishProgress(new Pair<ImageView, Bitmap>(m_listImageViews.get(nPos), bmp));
	                    m_strUrls.remove(nPos);
	                    m_listImageViews.remove(nPos);
	                }
                }
            }
            
            // isTaskExecuting is cleared under the lock when the queue is found empty.

            return bmp;
        }
    }

    public synchronized void setTaskParams(String strUrl, ImageView imageView){
    	// A URL already queued is ignored, so a second ImageView asking for the same URL is not
    	// recorded and only the first receives the image.
    	if (m_strUrls.indexOf(strUrl) == -1) {
    		m_strUrls.add(strUrl);
    		m_listImageViews.add(imageView);
    	}
    }
    
    public synchronized void discard(String strUrl) {
       	int nPos = m_strUrls.indexOf(strUrl);
    	if(nPos != -1) {
    	    m_strUrls.remove(nPos);
    	    m_listImageViews.remove(nPos);
    	}
    }
    
    public synchronized void cleanUp() {
		m_strUrls.clear();
		m_listImageViews.clear();
    }
    
}
