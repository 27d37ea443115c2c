/*
 * Shows a waypoint's image media as square thumbnails in rows of slots inflated under a parent
 * layout, and supports deleting and tapping them. The constructor inflates the first row and waits
 * for a pre-draw pass to learn the thumbnail width; until then a request to show images is only
 * recorded. Once the width is known, an AsyncTask decodes each image file in the background. It
 * hands each thumbnail back on the UI thread, which fills the next free slot and adds a new row
 * when the last one is full. A listener is told when processing starts and stops, performs the
 * actual media delete and receives taps, always with the image's index in the media list.
 */
package com.melvera.ORV.MapPreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvera.ORV.R;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Util.MediaInfo;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;

import java.util.ArrayList;
import java.util.Stack;

/**
 * This class handles loading, scaling, image delete of the waypoints' 
 * images on the waypoint details panel.
 * 
 */
public class WaypointImagesHandlingAsyncTask implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {
    
    private static final String ACTION_BUTTON_TAG = "action";
    private static final String IMAGE_VIEW_TAG = "image";
    
    /**
     * Directory prefix joined to each relative media path; empty when images come from edit data,
     * so those paths are used as they are.
     */
    String mPath = "";
    /**
     * Parallel to mImagesIndexes: entry k is the path of the image whose media-list index is
     * mImagesIndexes.get(k), and the background task walks both with one counter.
     */
    ArrayList<String> mImagesPaths = new ArrayList<String>();
    ArrayList<Integer> mImagesIndexes = new ArrayList<Integer>();
    
    private ViewGroup mCurrentImagesContainer = null;
    /**
     * Slots per row, counted from the first row that gets filled; -1 until then.
     */
    private int mImagesInContainerNumber = -1;
    
    private ImageProcessingTask mImageProcessingTask = null;
    
    /**
     * Filled slots in display order; a slot's position here is the number in its view tags, so
     * click handlers can find it.
     */
    private ArrayList<TImagesData> mImagesData = new ArrayList<TImagesData>();
    /**
     * Empty slots of the last row, consumed from the front; a deleted slot is put back at the
     * front.
     */
    private ArrayList<TImagesData> mUnusedImagesData = new ArrayList<TImagesData>();
    /**
     * Inflated rows, with the last one shown on top, so the last row can be popped when a delete
     * empties it.
     */
    private Stack<ViewGroup> mImagesContainers = new Stack<ViewGroup>();
    private LinearLayout mImagesParent = null;
    private LayoutInflater mLi = null;
    
    private boolean mIsEditMode = false;
    
    private WaypointImagesProcessingListener mWaypointImagesProcessingListener = null;
    private Activity mActivity = null;
    
    // Thumbnail size, taken from the first image view once it is laid out; -1 until then.
    private int mImageThumbnailWidth = -1; 
    
    /**
     * Set when images are requested before the thumbnail width is known; onPreDraw then starts the
     * task.
     */
    private boolean mIsTaskShouldBeStarted = false;
    
    private int mWaypointImagesRowId = -1;
    
    private boolean mIsPaused = false;
    /**
     * Monitor the background loop waits on while mIsPaused is true; setPaused(false) wakes it.
     */
    private Object mSemaphore = new Object();
    
    WaypointImagesHandlingAsyncTask(Activity activity, 
            WaypointImagesProcessingListener listener, LinearLayout imagesParent,
            LayoutInflater li, int waypointImagesRowId) {
        this.mActivity = activity;
        this.mImagesParent = imagesParent;
        this.mLi = li;
        this.mWaypointImagesProcessingListener = listener;
        mWaypointImagesRowId = waypointImagesRowId;
        
        // The first row must exist before measuring, because the width comes from its
        // waypointImage1 view.
        addImagesRow();
        
        View v = mCurrentImagesContainer.findViewById(R.id.waypointImage1);
        ViewTreeObserver vto = v.getViewTreeObserver();
        if(vto.isAlive() == true)
            vto.addOnPreDrawListener(this);
    }
    
    private void addImagesRow() {
        try {
            // attachToRoot is false and addView is called explicitly, so the row gets the parent's
            // layout params and the inflated row itself, not the parent, is returned.
            mCurrentImagesContainer = (ViewGroup) mLi.inflate(mWaypointImagesRowId, mImagesParent, false);
            mImagesParent.addView(mCurrentImagesContainer);
            mImagesContainers.push(mCurrentImagesContainer);
        } catch(Exception e) {
            
        }
    }
    
    public void setEditMode(boolean set) {
        // Only filled slots are touched; empty slots keep hidden buttons and get the current mode
        // when onProgressUpdate fills them.
        int length = mImagesData.size();
        for(int i = 0; i < length; i++)
            mImagesData.get(i).mActionButton.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
        
        this.mIsEditMode = set;
    }
    
    public void showImages(Waypoint wPoint, int startMediaIndex) {
        try {
            if(this.mImageProcessingTask != null)
                this.mImageProcessingTask.cancel(true);
            
            Trip trip = new Trip();
            // The trip is loaded only for its path, which prefixes every relative media path of
            // this waypoint.
            TripDataProvider.GetObjectById(wPoint.GetTripId(), trip);
            mPath = trip.GetPath();
            
            mImagesPaths = new ArrayList<String>();
            mImagesIndexes = new ArrayList<Integer>();
            
            int numberofMedia = wPoint.GetMediaCount();
            // Indices start at startMediaIndex but are recorded as positions in the full media
            // list, which is what the listener's delete and tap callbacks expect.
            for(int i = startMediaIndex; i < numberofMedia; i++)
                if(wPoint.GetMediaType(i).equalsIgnoreCase(MediaInfo.mediaMioType[1])) {
                    this.mImagesIndexes.add(i); // save image's index in the waypoint; required to 
                                                // perform image delete.
                    this.mImagesPaths.add(wPoint.GetMediaPath(i));
                }
            
            this.showImages();
        } catch(Exception e) {
            
        }
    }
    
    public void showImages(EditObjectData eod, int startMediaIndex) {
        try {
            if(this.mImageProcessingTask != null)
                this.mImageProcessingTask.cancel(true);
            
            mPath = "";
            
            ArrayList<EditObjectData.TMediaDescription> mediaDescriptions = eod.getMediaDescriptions();
            
            this.mImagesPaths = new ArrayList<String>();
            this.mImagesIndexes = new ArrayList<Integer>(); // reset images indexes
            
            int length = mediaDescriptions.size();
            for(int i = startMediaIndex; i < length; i++) {
                EditObjectData.TMediaDescription md = mediaDescriptions.get(i);
                if(md.mType.equalsIgnoreCase(MediaInfo.mediaMioType[1])) {
                    this.mImagesIndexes.add(i); // save image's index in the waypoint; required to 
                                                // perform image delete.
                    this.mImagesPaths.add(md.mPath);
                }
            }
            
            this.showImages();
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Does nothing when no images were requested; otherwise it drops all rows and slots and
     * inflates a fresh empty first row.
     */
    public void resetState() {
        if(this.mImagesPaths.isEmpty() == false) {
            if(this.mImageProcessingTask != null)
                this.mImageProcessingTask.cancel(true);
            
            this.mImagesPaths.clear();
            this.mImagesIndexes.clear();
            this.mImagesData.clear();
            this.mUnusedImagesData.clear();
            this.mImagesContainers.clear();
            mImagesParent.removeAllViews();
            this.addImagesRow();
        }
    }
    
    @Override
    public void onClick(View v) {
        try {
            String tag = (String)v.getTag();
            if(tag.startsWith(this.ACTION_BUTTON_TAG)) {
                // A tag like "action3" gives 3, a position in mImagesData; the image tag then maps
                // through that slot's mIndex to the media index.
                int index = Integer.parseInt(tag.replace(this.ACTION_BUTTON_TAG, ""));
                this.deleteImage(index);
            } else if(tag.startsWith(this.IMAGE_VIEW_TAG)) {
                int index = Integer.parseInt(tag.replace(this.IMAGE_VIEW_TAG, ""));
                this.mWaypointImagesProcessingListener.onImageTap(this.mImagesData.get(index).mIndex);
            }
        } catch(Exception e) {
            
        }
    }
    
    private void deleteImage(int index) {
        try {
            // Deleting while the task is still filling slots would shift slots under it, so the
            // request is ignored until loading ends.
            if(this.mImageProcessingTask.isRunning() == true)
                return;
            
            this.mWaypointImagesProcessingListener.onWaypointImagesProcessingStateChanged(true);
            
            // Let the listener delete the image, then shift the remaining pictures.
            this.mWaypointImagesProcessingListener.deleteImageSpecificCode(this.mImagesData.get(index).mIndex);
            
            // Every slot after the deleted one takes its successor's picture and index, so the
            // view order stays compact and the last filled slot becomes empty.
            int lastIndex = this.mImagesData.size() - 1;
            
            // Shift the following images one position back.
            for(int i = index; i < lastIndex; i++) {
                this.mImagesData.get(i).mImage.setImageDrawable(this.mImagesData.get(i+1).mImage.getDrawable());
                // The index is lowered by one because deleting an item shifts every later media
                // item down. Example: slots with indices 2, 4, 5; deleting slot 0 leaves slots 3
                // and 4 and clears the third slot.
                this.mImagesData.get(i).mIndex = this.mImagesData.get(i+1).mIndex - 1;
            }
            
            // The last slot is cleared and returned to the unused list.
            TImagesData imagesDataNode = this.mImagesData.get(lastIndex);
            imagesDataNode.mImage.setImageDrawable(null);
            imagesDataNode.mActionButton.setVisibility(View.INVISIBLE);
            this.mImagesData.remove(imagesDataNode);
            // Putting it at the front makes it the next slot filled, and its tag number already
            // equals the next position in mImagesData.
            this.mUnusedImagesData.add(0, imagesDataNode);
            
            // Drop the last row once it holds no images
            if((this.mUnusedImagesData.size() % this.mImagesInContainerNumber) == 0) {
                this.mImagesParent.removeView(this.mImagesContainers.pop()); // Remove it from the screen
                // Set the next last container
                if(this.mImagesContainers.size() > 0)
                    this.mCurrentImagesContainer = this.mImagesContainers.lastElement();
                else this.mCurrentImagesContainer = null;
                
                this.mUnusedImagesData.clear(); // all the handles are no longer valid
            }
        } catch(Exception e) {
            
        }
        
        try {
            // Runs after every delete attempt, even a failed one, so the listener is not left in
            // the processing state.
            this.mWaypointImagesProcessingListener.onWaypointImagesProcessingStateChanged(false);
        } catch(Exception e) {
            
        }
    }
    
    private void showImages() {
        try {
            if(-1 == this.mImageThumbnailWidth) { // show images task cannot be started before the thumbnail size is known
                this.mIsTaskShouldBeStarted = true;
            } else {
                int length = this.mImagesIndexes.size();
                Integer[] array = new Integer[length];
                // The waypoint media indices become the task's parameters; the paths are read from
                // mImagesPaths in the same order.
                array = this.mImagesIndexes.toArray(array);
                
                if(array.length == 0) {
                    if(mWaypointImagesProcessingListener != null)
                        mWaypointImagesProcessingListener.onWaypointImagesProcessingStateChanged(false);
                } else {
                    if(mWaypointImagesProcessingListener != null)
                        mWaypointImagesProcessingListener.onWaypointImagesProcessingStateChanged(true);
                    
                    this.mImageProcessingTask = this.new ImageProcessingTask();
                    this.mImageProcessingTask.setSize(this.mImageThumbnailWidth);
                    
                    // From Honeycomb on, execute() runs tasks one at a time on a serial executor,
                    // so the thread pool lets this task run without waiting behind other tasks.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        this.mImageProcessingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array); 
                    else
                        this.mImageProcessingTask.execute(array); // Call on older platforms.
                }
            }
        } catch(Exception e) {
            if(this.mWaypointImagesProcessingListener != null)
                this.mWaypointImagesProcessingListener.onWaypointImagesProcessingStateChanged(false);
        }
    }

    @Override
    public boolean onPreDraw() {
        try {
            // Before the container is shown, its image view may not be laid out and its width may
            // be zero, so the listener stays registered and checks again on the next pass.
            if(mCurrentImagesContainer.isShown() == true) { // Measure only once the container is shown
                View v = mCurrentImagesContainer.findViewById(R.id.waypointImage1);
                ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
                viewTreeObserver.removeOnPreDrawListener(this);
                
                // Each thumbnail is later cropped to a square of this width on both sides.
                this.mImageThumbnailWidth = v.getWidth();
                
                if(this.mIsTaskShouldBeStarted == true) { // Start the deferred task now that the thumbnail size is known.
                    this.mIsTaskShouldBeStarted = false;
                    showImages();
                }
            }
        } catch(Exception e) {
            
        }
        
        // Returning true lets the current frame be drawn.
        return true;
    }
    
    public boolean isThumbnailWidthInitialized() {
        return this.mImageThumbnailWidth != -1;
    }
    
    public void cancelImageProcessing() {
        try {
            if(this.mImageProcessingTask.isCancelled() == false)
                this.mImageProcessingTask.cancel(true);
        } catch(Exception e) {
            
        }
    }
    
    public boolean isImageProcessingRunning() {
        boolean retValue = false;
        
        try {
            retValue = this.mImageProcessingTask.isRunning();
        } catch(Exception e) {
            
        }
        
        return retValue;
    }
    
    /**
     * Pausing takes effect before the background loop's next image; resuming wakes a loop that is
     * waiting.
     */
    public void setPaused(boolean set) {
        this.mIsPaused = set;
        if(this.mIsPaused == false)
            synchronized(mSemaphore) {
                mSemaphore.notify();
            }
    }
    
    public void setImagesParent(LinearLayout parent) {
        this.mImagesParent = parent;
    }
    
    class ImageProcessingTask extends AsyncTask<Integer,ImageProcessingResult,Void> {

        private int mSize = 0;
        private boolean mIsRunning = false;
        
        @Override
        protected Void doInBackground(Integer... params) {
            // Read by deleteImage and isImageProcessingRunning to refuse a delete while slots are
            // still being filled.
            this.mIsRunning = true;
            
            try {
                // Index into mImagesPaths, kept in step with params; it is increased even when a
                // file cannot be decoded, so later paths stay matched with their media indices.
                int count = 0;
                for(Integer par : params) {
                    synchronized(WaypointImagesHandlingAsyncTask.this.mSemaphore) {
                        // The flag is rechecked after each wake-up, so a notify while still paused
                        // keeps the loop waiting.
                        while(WaypointImagesHandlingAsyncTask.this.mIsPaused == true)
                            WaypointImagesHandlingAsyncTask.this.mSemaphore.wait();
                    }
                    
                    // Cancellation is checked before and after the slow decode and thumbnail
                    // steps, so a cancelled task stops at the next step without publishing.
                    if(this.isCancelled()) {
                        mIsRunning = false;
                        return null;
                    }
                    
                    ImageProcessingResult result = new ImageProcessingResult();
                    
                    BitmapDrawable bitmapDrawable = (BitmapDrawable)Drawable.createFromPath(
                            WaypointImagesHandlingAsyncTask.this.mPath + WaypointImagesHandlingAsyncTask.this.mImagesPaths.get(count));
                    
                    if(this.isCancelled()) {
                        mIsRunning = false;
                        return null;
                    }
                    
                    // Unreadable or non-bitmap files are skipped, leaving no slot for them.
                    if(bitmapDrawable == null) {
                        count++;
                        continue;
                    }
                    
                    // extractThumbnail scales and center-crops to mSize by mSize, so every slot
                    // gets a square image.
                    result.mBitmap = ThumbnailUtils.extractThumbnail(bitmapDrawable.getBitmap(),
                            this.mSize, this.mSize);
                    // Carries the media-list index to the UI thread so the slot can report it on
                    // tap or delete.
                    result.mIndex = (int) par; // save index of the current picture
                    
                    if(this.isCancelled()) {
                        mIsRunning = false;
                        return null;
                    }
                    
                    this.publishProgress(result);
                    
                    count++;
                }
            } catch(Exception e) {
                
            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(ImageProcessingResult... values) {
            super.onProgressUpdate(values);
            
            try {
                if(this.isCancelled() == false) {
                    // No filled slots means this is the first result after a reset or after every
                    // image was deleted: the current row, inflated again if the last row was
                    // removed, gives the unused slots, and its slot count sets the per-row size.
                    if(WaypointImagesHandlingAsyncTask.this.mImagesData.size() == 0) {
                        if(WaypointImagesHandlingAsyncTask.this.mCurrentImagesContainer == null)
                            WaypointImagesHandlingAsyncTask.this.addImagesRow();
                        this.gartherImageComponents(WaypointImagesHandlingAsyncTask.this.mCurrentImagesContainer, 
                                WaypointImagesHandlingAsyncTask.this.mUnusedImagesData);
                        this.prepareImagesData();
                        WaypointImagesHandlingAsyncTask.this.mImagesInContainerNumber = 
                                WaypointImagesHandlingAsyncTask.this.mUnusedImagesData.size();
                    } else if(WaypointImagesHandlingAsyncTask.this.mUnusedImagesData.isEmpty()) {
                        WaypointImagesHandlingAsyncTask.this.addImagesRow();
                        this.gartherImageComponents(WaypointImagesHandlingAsyncTask.this.mCurrentImagesContainer, 
                                WaypointImagesHandlingAsyncTask.this.mUnusedImagesData);
                        this.prepareImagesData();
                    }
                    
                    // Take the next free slot.
                    TImagesData imagesData = WaypointImagesHandlingAsyncTask.this.mUnusedImagesData.remove(0);
                    imagesData.mImage.setImageBitmap(values[0].mBitmap);
                    imagesData.mActionButton.setVisibility(WaypointImagesHandlingAsyncTask.this.mIsEditMode ?
                            View.VISIBLE : View.INVISIBLE);
                    imagesData.mIndex = values[0].mIndex;
                    WaypointImagesHandlingAsyncTask.this.mImagesData.add(imagesData);
                }
            } catch(Exception e) {
                
            }
        }

        @Override
        protected void onPostExecute(Void par) {
            super.onPostExecute(par);

            this.mIsRunning = false;
            try {
                WaypointImagesHandlingAsyncTask.this.mWaypointImagesProcessingListener
                .onWaypointImagesProcessingStateChanged(false);
            } catch(Exception e) {
                
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            this.mIsRunning = false;
            try {
                if(WaypointImagesHandlingAsyncTask.this.mImageProcessingTask == this)
                    WaypointImagesHandlingAsyncTask.this.mWaypointImagesProcessingListener
                    .onWaypointImagesProcessingStateChanged(false);
            } catch(Exception e) {
                
            }
        }

        /**
         * Numbers the unused slots from the count of filled slots, so each slot's tag number
         * matches the position it gets in mImagesData. Example: with 3 filled, a new 3-slot row
         * gets action3 to action5 and image3 to image5.
         */
        private void prepareImagesData() {
            try {
                int length = WaypointImagesHandlingAsyncTask.this.mUnusedImagesData.size();
                String number;
                int startValue = WaypointImagesHandlingAsyncTask.this.mImagesData.size();
                View v;
                for(int i = 0; i < length; i++) { // unused images data - new entries
                    number = String.valueOf(i + startValue);
                    
                    v = WaypointImagesHandlingAsyncTask.this.mUnusedImagesData.get(i).mActionButton;
                    v.setOnClickListener(WaypointImagesHandlingAsyncTask.this);
                    v.setTag(ACTION_BUTTON_TAG + number); // Set tags for click listeners.
                    
                    v = WaypointImagesHandlingAsyncTask.this.mUnusedImagesData.get(i).mImage;
                    v.setOnClickListener(WaypointImagesHandlingAsyncTask.this);
                    v.setTag(IMAGE_VIEW_TAG + number);
                }
            } catch(Exception e) {
                
            }
        }
        
        /**
         * Walks the row's view tree; ImageView children of one group form one slot, told apart by
         * their tag prefix. Nested groups are searched first and add their own slots, so a slot is
         * added when its group's scan ends.
         */
        private void gartherImageComponents(ViewGroup vg, ArrayList<TImagesData> imagesDataSet) {
            if(vg != null) {
                TImagesData imagesData = null;
                try {
                    int length = vg.getChildCount();
                    for(int i = 0; i < length; i++) {
                        View v = vg.getChildAt(i);
                        if(v instanceof ImageView) {
                            if(imagesData == null)
                                imagesData = new TImagesData();
                            String tag = (String)v.getTag();
                            if(tag.startsWith(WaypointImagesHandlingAsyncTask.IMAGE_VIEW_TAG))
                                imagesData.mImage = (ImageView)v;
                            else if(tag.startsWith(WaypointImagesHandlingAsyncTask.ACTION_BUTTON_TAG))
                                imagesData.mActionButton = v;
                        } else if(v instanceof ViewGroup) {
                            this.gartherImageComponents((ViewGroup)v, imagesDataSet);
                        }
                    }
                } catch(Exception e) {
                    
                }
                
                if(imagesData != null)
                    imagesDataSet.add(imagesData);
            }
        }

        private void setSize(int size) {
            this.mSize = size;
        }
        
        private boolean isRunning() {
            return this.mIsRunning;
        }
    }
    
    /**
     * Passes one thumbnail and its media-list index from the background thread to
     * onProgressUpdate.
     */
    static class ImageProcessingResult {
        private Bitmap mBitmap;
        private int mIndex = -1;
    }
    
    /**
     * One display slot: the picture view, its delete button, and the media-list index of the image
     * now shown, or -1 when empty.
     */
    static class TImagesData {
        private View mActionButton = null;
        private ImageView mImage = null;
        private int mIndex = -1; // index to the image bitmap in the waypoint.
    }
    
    /**
     * Callbacks for the owning screen: processing state changes, the media delete, and image taps,
     * each given a media-list index.
     */
    public interface WaypointImagesProcessingListener {
        public void onWaypointImagesProcessingStateChanged(boolean isRunning);
        public void deleteImageSpecificCode(int imageIndex);
        public void onImageTap(int imageIndex);
    }
}
