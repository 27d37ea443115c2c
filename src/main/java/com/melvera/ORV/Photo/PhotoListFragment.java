/*
 * Shows media thumbnails in a list whose rows each hold IMAGES_IN_ITEMS tiles, fed by a
 * CursorLoader over either the device media store (NAND) or a GoPro provider (image or video),
 * chosen by the fragment arguments. The adapter binds each row from consecutive cursor rows and
 * shows a bitmap from the data fragment's cache, or a placeholder plus a queued BitmapItem when
 * none is cached. One background thread drains that queue, fetches thumbnails, caches them and
 * posts to a main-thread handler that refreshes the list. onPause and onResume pause and wake that
 * thread. In NAND mode taps toggle selections, which are kept across recreation, and GoPro taps
 * open a viewer or player. onAttach must run before the loader callbacks because they use the data
 * fragment taken from SelectPhotoActivity.
 */
package com.melvera.ORV.Photo;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GoPro.GoProMediaProvider;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PhotoListFragment extends ListFragment implements BaseUserInteractionManager.ORVActivityOnClick, LoaderManager.LoaderCallbacks<Cursor>  {
    
    /**
     * Set in onAttach from SelectPhotoActivity. Holds the bitmap cache (getFromCash/putToCash),
     * the video path-to-URL lookups and the first-request flag used to build the GoPro query.
     */
    private PhotoHeadlessFragment mDataFragment;
    
    /**
     * Called with true when at least one path is selected and false when the selection becomes
     * empty.
     */
    interface NotifyCheckItem {
         void notifyCheck(boolean val);
    }
    
    NotifyCheckItem mNotifier = null;    
    
    /**
     * A single thread for the fragment's lifetime. onLoadFinished starts it on the first non-empty
     * cursor, and the isAlive check there is needed because a Thread can be started only once.
     * onDestroy interrupts and joins it.
     */
    final private Thread mBitmapThread = new Thread(new LoadBitmaps());
    /**
     * Placeholder bitmaps keyed by tile width in pixels. onPreDraw fills it on the UI thread, and
     * the loader thread reads it when a thumbnail cannot be fetched.
     */
    final private Map<Integer,Bitmap> mEmptyBitmapImages = new HashMap<Integer,Bitmap>();
    /**
     * Volatile because the loader thread reads it to decide whether to force a final list refresh
     * when the queue empties.
     */
    private volatile boolean mFragmentAttachedToActivity;
    
    public enum Source
    {
        NAND,
        GO_PRO_IMAGE,
        GO_PRO_VIDEO,
    }
    
    /**
     * Monitor the loader thread waits on while mPauseThread is true. onResume notifies it.
     */
    final private Object mPauseObject = new Object();
    volatile boolean mPauseThread;
    private PhotoListAdapter mPhotoAdapter = null;
    /**
     * Work queue shared by onPreDraw, which appends, and the loader thread, which reads the head
     * and later removes it. Each Vector call is synchronized, but compound steps lock the vector
     * explicitly.
     */
    private final List<BitmapItem> mBitmapToLoad = new Vector<BitmapItem>();
    private Source mSource;
    private boolean mIsOneSelectionMode;
    /**
     * Keys are the selected paths. A value is the checkbox view currently showing that path, or
     * null for a selection restored from saved state whose row has not been bound yet.
     */
    private Map<String,View> mCheckboxMap = new HashMap<String,View>();
    private MessageHandler mHandler = null;
    /**
     * Lock used to wake the loader thread when the queue goes from empty to non-empty.
     */
    private static final Object mThreadNotifier = new Object();
    private static final Object mResetCompleted = new Object();
    private volatile boolean mResetData = false;
    private String mIPAddress;
    
    /**
     * Holds a resource ID until onActivityCreated replaces it with that resource's integer value.
     * getCount, getView and bindView divide and step by it, so they rely on that replacement
     * having run.
     */
    private static int IMAGES_IN_ITEMS = R.integer.photo_list_fragment_num_of_columns;
    
    private static String IMAGE_CONTAINER = "ImageContainer";
    private static String IMAGE_VIEW = "Image";
    private static String IMAGE_CHECKBOX = "CheckBox";

    private static String SELECTION_MODE = "SELECTION_MODE";
    private static String SOURCE_MODE = "SOURCE_MODE";
    private static String DO_QUERY_ONCE = "DO_QUERY_ONCE";
    private static String IP = "IP";
   
    /**
     * Builds the arguments read in onCreateView. The source is stored as its ordinal and read back
     * through Source.values(), so the enum order must stay as it is.
     */
    static Bundle getNandModeBundle(boolean oneSelectionMode)
    {
        Bundle b = new Bundle();
        b.putBoolean(SELECTION_MODE, oneSelectionMode);
        b.putInt(SOURCE_MODE, Source.NAND.ordinal());
        return b;
    }
    
    /**
     * Leaves SELECTION_MODE unset, so onCreateView reads it as false and selection is multi-item.
     */
    static Bundle getGoProBundle(boolean isImage, String IPAdress)
    {
        Bundle b = new Bundle();
        b.putInt(SOURCE_MODE, isImage ? Source.GO_PRO_IMAGE.ordinal() : Source.GO_PRO_VIDEO.ordinal());
        b.putString(IP, IPAdress);
        return b;
    }
    
    public void setNotifier(NotifyCheckItem notifier)
    {
        mNotifier = notifier;
    }

    /**
     * Returns the map's live key set, so later taps change what a caller already holds.
     */
    public Set<String> getSelectedList()
    {
        return mCheckboxMap.keySet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {       
        
        View v = inflater.inflate(R.layout.photo_selection_fragment, container, false);
        UIUtils.connectCustomScrolBar(v, android.R.id.list);
        // Needs arguments built by one of the two factory methods. A missing bundle makes the next
        // line throw.
        Bundle args = getArguments();
        mIsOneSelectionMode = args.getBoolean(SELECTION_MODE);
        mSource = Source.values()[args.getInt(SOURCE_MODE)];
        mIPAddress = args.getString(IP);   
        
        // Restores selected paths with null views. bindView attaches the real checkbox views once
        // their rows are drawn. The notifier is told only if it was set before this runs.
        if (savedInstanceState != null)
        {
             String keys[] = savedInstanceState.getStringArray("PHOTO_SELECTION_KEYS_");
             if (keys != null)
             {
                 for (String key : keys)
                 {
                     mCheckboxMap.put(key, null);
                 }
                 if (mNotifier != null && keys.length >0)
                     mNotifier.notifyCheck(true);
             }
        }        
       
        return v;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written for an empty selection, so restoration sees a null array and selects
        // nothing.
        if (!mCheckboxMap.isEmpty())
        {
            String keys[] = mCheckboxMap.keySet().toArray(new String[mCheckboxMap.size()]);
            outState.putStringArray("PHOTO_SELECTION_KEYS_", keys);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the resource ID with the real column count before the adapter is created or
        // counts anything.
        IMAGES_IN_ITEMS = this.getResources().getInteger(R.integer.photo_list_fragment_num_of_columns);
        
        // These null checks keep one adapter, handler and loader per fragment instance if this
        // callback runs again.
        if (mPhotoAdapter == null)
            mPhotoAdapter = new PhotoListAdapter(this.getActivity(), R.layout.photo_selection_list_item, null, 0);
        if (mHandler == null)
            mHandler = new MessageHandler(mPhotoAdapter);
        
        if (this.getListAdapter() == null)
        {
            setListAdapter(mPhotoAdapter);
            // The loader ID is the source ordinal. onCreateLoader and onLoadFinished turn the ID
            // back into a Source.
            getLoaderManager().initLoader(mSource.ordinal(), null, this);
        }
    }
    
    @Override
    public void onPause() {
        
        // Only sets the flag. The loader thread finishes its current item and then blocks at its
        // pause check.
        mPauseThread = true;
        super.onPause();
    }
    
    @Override
    public void onResume() {
        
        // The flag is cleared before notifyAll so the woken thread's while loop sees false and
        // continues.
        mPauseThread = false;
        
        synchronized(mPauseObject)
        {
            mPauseObject.notifyAll();
        }
        
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt makes the thread return from its timed wait, its pause wait or its
        // interrupted check at the top of the loop. If the thread was never started, join returns
        // at once.
        this.mBitmapThread.interrupt();
        try {
            this.mBitmapThread.join();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onClick(int idButton, int idDialogBar) {
        // Only the left bar button is handled, and it acts as Back.
        switch(idButton){
           case R.id.button_left : 
              this.getActivity().onBackPressed();
            break;
       }       
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String projection [] = null;
        String selectionArgs [] = null;
        Uri mediaURI = null;
        String SortOrder = null;
        

        Source source = Source.values()[id];
        
        
        switch(source)
        {
        case NAND:
            projection = new String[] { 
                    MediaStore.MediaColumns._ID, 
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Images.Media.DATE_TAKEN};
            
            selectionArgs = null;
            mediaURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Sorts newest first by the date-taken column.
            SortOrder = projection[2] + " DESC";
            break;
            
        case GO_PRO_IMAGE:
        case GO_PRO_VIDEO:             
           projection = new String[] 
                   { 
                    MediaStore.MediaColumns._ID, 
                    MediaStore.MediaColumns.DATA,
                    GoProMediaProvider.Store.FILE_NAME,
                    GoProMediaProvider.Store.FOLDER_NAME,
                    };
            
           SortOrder = projection[0] + " ASC";
           
           // Uses the mSource field instead of the ID-derived source. Both are the same because
           // the loader ID is mSource's ordinal.
           if (mSource == Source.GO_PRO_IMAGE)
               mediaURI = GoProMediaProvider.Store.IMAGE_CONTENT_URI;
           else
               mediaURI = GoProMediaProvider.Store.VIDEO_CONTENT_URI;
           
           
           // No where clause is given, so the provider receives these values directly. The second
           // value is the string "true" when getFirstRequest() returns false and "false"
           // otherwise.
           selectionArgs = new String[]{mIPAddress,
                       String.valueOf(false == mDataFragment.getFirstRequest())};
           break;
        }
        
        return new CursorLoader(
                getActivity(),
                mediaURI,
                projection,
                null, // no where clause
                selectionArgs,                 
                SortOrder);
    }
    
    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor data) {  
        // Runs for every result, including a null cursor.
        mDataFragment.setFirstRequestDone();
        
        Source s = Source.values()[loader.getId()];
        
        if (data != null && data.moveToFirst())
        {          
            // If the thread is already running, the item it has already read from the old cursor
            // still finishes. Only the items still waiting are dropped.
            if (mBitmapThread.isAlive())
            {
                if (!mBitmapToLoad.isEmpty())
                {
                    // Pending items from the previous cursor are dropped, not loaded.
                    mBitmapToLoad.clear();
                }
            }
            else
            {
                mBitmapThread.start();
            }
            
            mPhotoAdapter.swapCursor(data);
        }
        else
        {
            // An empty or null cursor replaces the current data. Only a null GoPro result brings up
            // the connection dialog.
            mPhotoAdapter.swapCursor(data);
            if (data == null && (s == Source.GO_PRO_IMAGE || s == Source.GO_PRO_VIDEO))
            {
                ((BaseORVActivity)getActivity()).getBarManager().showOkDialog(R.string.ID_PHOTO_SELECT_CANT_CONNECT, 0);
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {      
        // With no cursor, getCount returns 0 and the list empties.
        mPhotoAdapter.swapCursor(null);
    } 
    
    /**
     * Runs on the loader thread and returns a square bitmap of item.mSize pixels, or null when
     * every attempt fails.
     */
    private Bitmap getImageFromPath(BitmapItem item)
    {
        Bitmap ret = null;
        switch(mSource)
        {
        case NAND:
            ret = MediaStore.Images.Thumbnails.getThumbnail(this.getActivity().getContentResolver(),
                    item.mOrigID,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null);
            if (ret != null)
            {
                // Scaled to exactly mSize by mSize without filtering, so the thumbnail's aspect
                // ratio is not kept.
                ret = Bitmap.createScaledBitmap(ret, item.mSize, item.mSize, false);
            }
            ////If can't take thumbnail here we will try to take image directly
            else
            {
                // Decodes the full file and extractThumbnail center-crops it to the square size.
                // The result is null when the file cannot be decoded.
                BitmapDrawable d = (BitmapDrawable) Drawable.createFromPath(item.mPath);
                if (d != null)
                {
                    ret = ThumbnailUtils.extractThumbnail(d.getBitmap(), item.mSize, item.mSize);
                }
            }
            break;
            
         case GO_PRO_IMAGE:
         case GO_PRO_VIDEO:             
            boolean isImage = (mSource == Source.GO_PRO_IMAGE) ? true : false;
            // The tile size is passed as the requested width and height. Videos need the resolved
            // URL later for playback.
            String mediaURL = GoProMediaProvider.GoProPathsResolution.resolvePath(mIPAddress, item.mFolderName, item.mFileName, isImage, item.mSize, item.mSize);
            if (isImage == false)
            {
                if (mediaURL != null)
                {
                    // Records the resolved URL for the video's path, so getClickListener can look
                    // it up through getVideoPath. Without a URL the video tile does nothing when
                    // tapped.
                    this.mDataFragment.setVideoPath(item.mPath, mediaURL);
                }
            }
            
            // The resolved URL is passed on as is, including when it is null.
            ret = GoProMediaProvider.GoProPathsResolution.getThumbnail(mediaURL, isImage, item.mSize, item.mSize);
            break;
        }
        
        
        return ret;        
    }

    /**
     * Attached to tiles only in NAND mode, once the tile's bitmap is cached.
     */
    private class CheckListener implements View.OnClickListener {

        private final String mPath;
        
        CheckListener(String path)
        {
            mPath = path;
        }
        
        @Override
        public void onClick(View v) {            
            
            // v is the tile container, so this finds that tile's own checkbox.
            View v_checked = v.findViewWithTag(PhotoListFragment.IMAGE_CHECKBOX);
            
            if (mCheckboxMap.containsKey(mPath))
            {
                this.enableCheckBox(mPath, false);
                mCheckboxMap.remove(mPath);
            }
            else if (mIsOneSelectionMode == true && mCheckboxMap.size() > 0)
            {
                this.enableCheckBox(mCheckboxMap.keySet().iterator().next(),false);
                mCheckboxMap.remove(mCheckboxMap.keySet().iterator().next());
                mCheckboxMap.put(mPath, v_checked);
                this.enableCheckBox(mPath, true);
            }                
            else
            {
                mCheckboxMap.put(mPath, v_checked);
                this.enableCheckBox(mPath, true);
            }
            
            if (mNotifier != null)
            {
                // Reports whether any selection remains after this tap.
                mNotifier.notifyCheck(mCheckboxMap.size() > 0);
            }
        }
        
        private void enableCheckBox(String path, boolean val)
        {
            // selections restored from saved state have no view until their row is bound
            View checkbox = mCheckboxMap.get(path);
            if (checkbox != null)
                checkbox.setVisibility(val ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Maps each list row to IMAGES_IN_ITEMS consecutive cursor rows.
     */
    class PhotoListAdapter extends ResourceCursorAdapter
    {
        public PhotoListAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }

        @Override
        public boolean areAllItemsEnabled() {            
            return false;
        }

        /**
         * Rows are never enabled, so the list's own item clicks are off and taps reach the
         * per-tile container listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Ceiling division of items by columns. With 10 items and 3 columns, 10/3 gives 3 and the
         * remainder 1 adds a row, for 4 rows.
         */
        @Override
        public int getCount() {  
            int count = 0;
            if (getCursor() != null)
            {
                count = getCursor().getCount() / IMAGES_IN_ITEMS;                
                if (getCursor().getCount() % IMAGES_IN_ITEMS != 0)
                    count++;
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Moves to the first item of the row. With 3 columns, row 2 starts at cursor position
            // 6.
            if (!getCursor().moveToPosition(position * IMAGES_IN_ITEMS)) 
            {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            View v;
            if (convertView == null) {
                v = newView(PhotoListFragment.this.getActivity(), getCursor(), parent);
            } else {
                v = convertView;
            }
            // bindView moves the shared cursor forward through this row's items, so getView
            // repositions it before every bind.
            bindView(v, PhotoListFragment.this.getActivity(), getCursor());

            return v;
         
        }           
                
        /**
         * Pairs each of the row's IMAGES_IN_ITEMS cursor positions with the next child tagged as
         * an image container, skipping untagged children. viewCount carries over between items so
         * each container is used once.
         */
        @Override
        public void bindView(View v, Context context, Cursor cursor) {
                
            int dataColumnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            
            int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            
            int filenameColumnIndex = cursor.getColumnIndex(GoProMediaProvider.Store.FILE_NAME);
            int foldernameColumnIndex = cursor.getColumnIndex(GoProMediaProvider.Store.FOLDER_NAME);
            
            int itemsCount = 0;
            int viewCount = 0;
            ViewGroup vg = (ViewGroup) v;
            do 
            {
                String path;
                
                // The last row can be short. Positions past the end get a null path, and their
                // tiles are cleared below.
                if (cursor.isAfterLast()) {
                    path = null;
                } else {
                    path = cursor.getString(dataColumnIndex);
                }
                
                // Scans from viewCount. On a container it fills that tile, moves viewCount past it
                // and breaks, so the next item starts at the following child.
                do
                {
                    View container = vg.getChildAt(viewCount);
                    if (container.getTag() != null && container.getTag().equals(IMAGE_CONTAINER))
                    {
            
                        ImageView image = (ImageView)container.findViewWithTag(IMAGE_VIEW);
                        
                        View v_checked = container.findViewWithTag(IMAGE_CHECKBOX);             
                        
                        if (!cursor.isAfterLast()) 
                        {                           
                            ViewTreeObserver vto = image.getViewTreeObserver();
                            
                            Bitmap b = mDataFragment.getFromCash(path);

                            String filename = null;
                            String foldername = null;
                            
                            // getColumnIndex returns -1 when a column is absent, as with the NAND
                            // projection, so both names stay null there.
                            if (filenameColumnIndex > 0)
                                filename = cursor.getString(filenameColumnIndex);
                            
                            if (foldernameColumnIndex > 0)
                                foldername = cursor.getString(foldernameColumnIndex);                                    
                            
                            // Uncached tile: it stays unclickable and waits for pre-draw, when the
                            // image width is known, to queue a load. A handler refresh later
                            // rebinds it from the cache.
                            if (b == null)
                            {
                                container.setOnClickListener(null);
                                vto.addOnPreDrawListener(new OnPredrawImage(image, 
                                                                            path,
                                                                            cursor.getLong(idColumnIndex),
                                                                            filename,
                                                                            foldername));
                            }
                            else
                            {
                                container.setOnClickListener(getClickListener(mSource, 
                                                                              path, 
                                                                              cursor.getLong(idColumnIndex)));                                
                                image.setImageBitmap(b);
                            }
                            
                            // Checkbox state applies only to NAND. A selected path's entry is
                            // pointed at this bound, possibly recycled, view so enableCheckBox
                            // toggles the one on screen.
                            if (PhotoListFragment.this.mSource == Source.NAND)
                            {
                                if (mCheckboxMap.containsKey(path))                         
                                    mCheckboxMap.put(path, v_checked);

                                v_checked.setVisibility(mCheckboxMap.containsKey(path) ? View.VISIBLE : View.GONE);
                            }
                        } 
                        else 
                        {
                            // Blanks unused tiles in a short last row.
                            image.setImageBitmap(null); 
                            container.setOnClickListener(null);
                            v_checked.setVisibility(View.GONE);
                        }
                        viewCount++;
                        break;
                    }
                }
                while(++viewCount < vg.getChildCount());
                
                cursor.moveToNext();
                itemsCount++;
            }
            while(itemsCount < IMAGES_IN_ITEMS);  
        }
                
        /**
         * Chooses by the mSource field. For video it looks up the URL that getImageFromPath
         * recorded. If none was recorded, mPath is null and the tap does nothing.
         */
        private View.OnClickListener getClickListener(Source s, String path, long origId)
         { 
             View.OnClickListener l = null;
             
             switch (mSource) 
             {               
               case NAND: l = new CheckListener(path); break;               
               case GO_PRO_IMAGE: l = new OpenMediaListener(origId, null, false); break;                
               case GO_PRO_VIDEO: l= new OpenMediaListener(-1, mDataFragment.getVideoPath(path), true); break;             
             }
            
            return l;
         }
        
        /**
         * For images, opens the viewer on every cursor row's low-resolution URL, starting at the
         * tapped ID. For videos, opens the player on the resolved URL.
         */
        private class OpenMediaListener implements View.OnClickListener {

            private final long mID;
            private final boolean mIsVideo;
            private final String mPath;
            
            OpenMediaListener(long id, String path, boolean isVideo)
            {
                mID = id;
                mIsVideo = isVideo;
                mPath = path;
            }

            @Override
            public void onClick(View v) {       
                
                if (mIsVideo == false)
                {                     
                        int ind = 0;
                                            
                        Cursor c = getCursor();
                        List<String> array = new ArrayList<String>();
                        
                        int filenameColumnIndex = c.getColumnIndex(GoProMediaProvider.Store.FILE_NAME);
                        int foldernameColumnIndex = c.getColumnIndex(GoProMediaProvider.Store.FOLDER_NAME);
                        int idColumnIndex = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        
                        // Walks the adapter's shared cursor to its end. This does not disturb
                        // later binds, because getView repositions the cursor first.
                        c.moveToFirst();
                        while(!c.isAfterLast())
                        {
                            array.add(GoProMediaProvider.GoProPathsResolution.getImageLowResPath(mIPAddress,
                                    c.getString(foldernameColumnIndex), c.getString(filenameColumnIndex)));
                            
                            // ind stays 0 when the tapped ID is not found, so the viewer starts at
                            // the first image.
                            if (mID == c.getLong(idColumnIndex))
                            {
                                ind = array.size() - 1;
                            }
                                
                            c.moveToNext();
                        }
                       
                        PhotoListFragment.this.startActivity(HeroPhotoViewerActivity.getIntent(PhotoListFragment.this.getActivity().getBaseContext(), (ArrayList<String>)array, ind));
                    
                }
                else
                {
                    // Any exception from starting the player is caught and discarded, so a failed
                    // launch leaves the list as it is.
                    try
                    {
                        if (mPath != null)
                        {
                            PhotoListFragment.this.startActivity(HeroVideoPlayerActivity.getIntent(PhotoListFragment.this.getActivity().getBaseContext(), mPath));                    
                        }
                    }
                    catch(Exception e)
                    {
                        e.getMessage();
                    }
                }                                        
               
            }
        }
        
        /**
         * Rebinding rows lets tiles pick up bitmaps that the loader thread has newly cached.
         */
        void updateDataInList()
        {
            this.notifyDataSetChanged();
        }
    }
 
    /**
     * A one-shot pre-draw listener. By the time it runs, the ImageView has a laid-out width, which
     * becomes the square thumbnail size.
     */
    public class OnPredrawImage implements ViewTreeObserver.OnPreDrawListener {
     
        private final ImageView mImage;
        private final String mPath;
        private final long mOrigID;
        private final String mFolderName;
        private final String mFileName;
        

        public OnPredrawImage(ImageView image, String path, long origID, String fileName, String folderName) {
            mImage = image;
            mPath = path;
            mOrigID = origID;
            mFolderName = folderName;
            mFileName = fileName;
        }
     
        @Override
        public boolean onPreDraw() {
            // Removed first so it runs only once for each bind that added it.
            mImage.getViewTreeObserver().removeOnPreDrawListener(this);
            
            // The width is used for both sides. A 240 px wide tile gets a 240 by 240 placeholder
            // and the same requested thumbnail size.
            int size = mImage.getWidth();
            
            Bitmap emptyBitmap = mEmptyBitmapImages.get(size);
            if (emptyBitmap == null) {
                emptyBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                // One placeholder per distinct width, filled with the theme's transparent white
                // and reused by later tiles and failed loads.
                emptyBitmap.eraseColor(PhotoListFragment.this.getResources().getColor(R.color.theme_white_transparent));
                mEmptyBitmapImages.put(size, emptyBitmap);
               
            }            
         
            mImage.setImageBitmap(emptyBitmap);

            mBitmapToLoad.add(new BitmapItem(mPath, size, mOrigID, mFileName, mFolderName));
            
            // Notifies only when the queue goes from empty to one item. Otherwise the thread is
            // busy, and its head stays queued during a fetch. Its 100 ms timed wait also picks up
            // a missed wake-up.
            if (mBitmapToLoad.size() == 1)
            {
                synchronized (mThreadNotifier) 
                {
                    mThreadNotifier.notifyAll();
                }                    
            }
            
            return true;
        }
    }    
 
    /**
     * Loops until interrupted. It drains the queue, then waits up to 100 ms on mThreadNotifier
     * before checking again.
     */
    private class LoadBitmaps implements Runnable{
     
        @Override
        public void run() {
            while (true) {
            
                int lindex = 0;
                
                // define notification frequency
                int notification_freq = (mSource == Source.NAND) ? 10 : 1;
                
                while (!mBitmapToLoad.isEmpty()) {
                    
                    // Thread.interrupted clears the flag, and returning ends the thread.
                    if (Thread.interrupted())
                        return;
                    
                    // Reset all data
                    if (mResetData)
                    {
                        // Clears the stale queue and breaks out to the timed wait.
                        mBitmapToLoad.clear();
                        mResetData = false;
                        break;
                    }
                    
                    // The head item is read but removed only after its bitmap is cached. The queue
                    // stays non-empty during a fetch unless a new cursor clears it, which affects
                    // onPreDraw's size check.
                    final BitmapItem bitmapToLoad;
                    // Locking the vector makes the emptiness check and the head read atomic
                    // against a clear from the UI thread.
                    synchronized (mBitmapToLoad) {
                        if (mBitmapToLoad.isEmpty())
                            break;
                        bitmapToLoad = mBitmapToLoad.get(0);
                    }
                    Bitmap b = getImageFromPath(bitmapToLoad);

                    if (b != null)                    
                    {
                        mDataFragment.putToCash(bitmapToLoad.mPath, b); 
                    }
                    
                    // Show "loading" image
                    else
                    {
                        // A failed item caches the placeholder for its size, so the tile becomes
                        // clickable and is not queued again.
                        Bitmap bnew = mEmptyBitmapImages.get(bitmapToLoad.mSize);
                        mDataFragment.putToCash(bitmapToLoad.mPath, bnew);
                    }
                    
                    // Removes this exact item, since BitmapItem keeps Object's identity equality.
                    // If the queue was cleared during the fetch, nothing is removed.
                    mBitmapToLoad.remove(bitmapToLoad);
                    
                    lindex++;    

                    // IMPORTANT NOTE: force notification on empty list in case
                    // we found no images and notification_freq is different
                    
                    // check if need to notify on this time
                    if (lindex % notification_freq == 0 || 
                       (mBitmapToLoad.isEmpty() && mFragmentAttachedToActivity)) {
                        
                        // The message code is ignored by the handler. The handler exists by now
                        // because onActivityCreated creates it before any loader result starts the
                        // thread.
                        mHandler.sendEmptyMessage(1);
                    }
                                        
                    // handles pause
                    synchronized (mPauseObject) {
                        // Blocks while paused until onResume notifies. An interrupt here ends the
                        // thread.
                        while(mPauseThread){
                            try {
                                mPauseObject.wait();
                            } 
                            catch (InterruptedException e) 
                            {
                                return;
                            }
                        }
                    }                   
                }
                                
                // handles termination that in case of LoaderManager callback, in case of re-set data in loader, 
                // can't get out of the loop(already space of the loop acquired)
                try 
                {
                    synchronized(mThreadNotifier)
                    {               
                        mThreadNotifier.wait(100);
                    }
                    
                } 
                catch (InterruptedException e) 
                {
                    return;
                }
            }            
        }
    }
    
    
    /**
     * Constructed in onActivityCreated on the main thread, so it delivers there. The weak
     * reference lets queued messages outlive the adapter without holding it.
     */
    private static class MessageHandler extends Handler {
        final WeakReference<PhotoListAdapter> mAdapter;
        
        public MessageHandler(PhotoListAdapter adapter)
        {
            mAdapter = new WeakReference<PhotoListAdapter>(adapter); 
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhotoListAdapter adapter = mAdapter.get();
            if (adapter != null)
            {
                adapter.updateDataInList();
            }
       }
    };
    
    /**
     * Immutable snapshot of a tile's data, handed from the UI thread to the loader thread.
     */
    private class BitmapItem
    {
        public final String mPath;
        public final int mSize;
        public final long mOrigID;
        public final String mFolderName;
        public final String mFileName;
        
        
        public BitmapItem(String path, int size, long origID, String fileName, String folderName)
        {
            mPath = path;
            mSize = size;
            mOrigID = origID;
            mFileName = fileName;
            mFolderName = folderName;
        }
    }

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        // The activity must be a SelectPhotoActivity, or this cast throws. The loader callbacks
        // and bindView rely on mDataFragment being set here.
        this.mDataFragment = ((SelectPhotoActivity)activity).getDataFragment();
        mFragmentAttachedToActivity = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the loader thread no longer forces the final refresh when its queue
        // empties.
        mFragmentAttachedToActivity = false;
    }

    
}
