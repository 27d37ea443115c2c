package com.melvera.ORV.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.SparseArray;
import android.util.Xml;

import com.melvera.ORV.R;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provider of Resource Bundle that checks the availability of new resources and
 * returns the list of new resource files.
 * 
 */
public class ResourceBundleProvider extends BundleProvider {
	
	private static final String TEMPORARY_SAVE_DIR = "resources_new_";                  //Directory the bundle is downloaded to
    private static final String RESOURCES_SAVE_DIR = "resources";                       //Directory header the updated file located
    private static final String KEY_SAVED_BUNDLE_VERSION_CODE = "ResourceBundleVersionChecker.KEY_SAVED_BUNDLE_VERSION_CODE"; //To save key into shared preference
    private static final String TAG = "ResourceBundleProvider";
    private final List<BundleFile> mUrlList;                                            //List of resources need to be downloaded
    private final File mTemporarySavePath;                                              //Path that resource downloaded to (DESTINATION_PATH\resources_new_)
    private final File mDestinationPath;                                                //Updated resource directory (DESTINATION_PATH)
    private int mProvidedResourceVersionCode;                                           //Resource list version
    private BundleFile mSuitableResourceFile;                                           //The first resource object in mUrlList
	
    public ResourceBundleProvider(Context context, File destinationPath) {
    	super();
        setContext(context);
        mTemporarySavePath = new File(destinationPath, TEMPORARY_SAVE_DIR);
        mDestinationPath = destinationPath;
        mUrlList = new ArrayList<BundleFile>();
        Logger.i(TAG, "Creating an empty url list");
    }
    
	/**
	 * Fields are read in exactly the order writeToParcel writes them. mSuitableResourceFile and
	 * the context are not restored, so getTotalLength returns -1 afterwards.
	 * getBundleVersionChecker asserts a non-null context.
	 */
	public ResourceBundleProvider(Parcel in) {
		super();
		mTemporarySavePath = (File)in.readSerializable();
		mDestinationPath = (File)in.readSerializable();
		mProvidedResourceVersionCode = in.readInt();
		mUrlList = new ArrayList<BundleFile>();
		int urlListCount = in.readInt();
		Logger.i(TAG, "Adding " + urlListCount + " resources to the file list on creation");
		
		for (int i = 0 ; i < urlListCount; i++) 
		{
			mUrlList.add((BundleFile)in.readParcelable(getClass().getClassLoader()));	
		}
	}
	
	@Override
	public File getSavePath() {
		return mTemporarySavePath;
	}

	@Override
	public DownloadType getType() {
		return DownloadType.RESOURCES;
	}

	@Override
	public int getTotalFilesCount() {
		return mUrlList.size();
	}
	
    /**
     * {@inheritDoc}
     *
     * @return available total bundle's length or -1 if unknown
     */
	@Override
	public long getTotalLength()
	{
		return mSuitableResourceFile != null ? mSuitableResourceFile.getLength()
                : -1L;
	}

	@Override
	public List<BundleFile> getFileList() throws IOException {
		List<BundleFile> result = null;
		
        // mUrlList acts as a cache. Once it holds an entry, later calls return it without
        // rereading the SD card or server. An empty result is not cached, so the next call checks
        // again.
        if (!mUrlList.isEmpty())
        {
            Logger.i(TAG, "getFileList returning non-empty URL list");
            // This is the internal list itself, not a copy, so callers that change it change this
            // provider's state.
            result = mUrlList;
        }
        else
        {
            Logger.i(TAG, "getFileList running");
            
            //If user delete resource directory, reset recorded resource version as -1 (stored in SharedPreference) 
            File resourcesDirectory = new File(mDestinationPath, RESOURCES_SAVE_DIR);
            // With the resources directory missing or empty, the saved version is reset to -1. Any
            // bundle compatible with the app then qualifies again.
            if (!resourcesDirectory.exists() || 
            	resourcesDirectory.listFiles().length == 0)
            {
            	Logger.w(TAG, "Resources directory has gone missing, cleanup saved version");
            	getBundleVersionChecker().saveResourceBundleVersionCode(-1);
            }	
            try 
            {
	        	//Get recored information from SharedPreference, if downloaded bundle's version is larger than anyone (saved in the Shared preference), add the newer one
	        	SparseArray<BundleFile> resourceFiles = getResourceFilesMap();
	        	// This is -1 when nothing is newer than the saved version. get(-1) then yields
	        	// null unless a -1 key exists.
	        	int versionCode = getBundleVersionChecker().getSuitableResourceKey(resourceFiles);
	            BundleFile suitableRes = resourceFiles.get(versionCode);
	
	            if (suitableRes != null)
	            {
	                Logger.i(TAG, "Has new resource bundle version: " + versionCode);
	                mProvidedResourceVersionCode = versionCode;
	                mSuitableResourceFile = suitableRes;
	                // At most one bundle is ever added, and getPostProcessor relies on that by
	                // using index 0.
	                mUrlList.add(mSuitableResourceFile);
	            }	            
	            else
	            {
	                Logger.w(TAG, "Failed to find a resource file to add to the file list");
	            }
            }
            catch (IOException ex)
            {
            	//Keep status that no bundle path found and catch unavailability of network above
            	Logger.e(TAG, "IOException during getFileList, throwing: " + ex.getMessage());
            	// Rethrown so ResourceUpdateRunnable reports a failed check. mUrlList stays empty,
            	// so a later call retries.
            	throw ex;
            }
            result = mUrlList;
        }

        return result;
	}

	@Override
	public void cleanupFailedDownloads(List<BundleFile> failedFiles) {
        for (BundleFile file : failedFiles)
        {
            // Only names under the temporary save directory are removed. A file that was never
            // written just makes delete return false.
            new File(mTemporarySavePath, file.getName()).delete();
        }
	}

	@Override
	//Resource bundle need to be postProcessed: Unzip
	public boolean requirePostProcess()
	{
	    return true;
	}

	@Override
	public Runnable getPostProcessor() {
        Runnable runnable = null;
        if (mUrlList.isEmpty())
        {
            Logger.e(TAG, "no resources available");
        }
        else
        {
            UnzipUtil.IUnzipProgressListener listener = new UnzipUtil.IUnzipProgressListener()
            {
                @Override
                public void onCompletion(final File fileArchive, final File destDirectory)
                {
                    Logger.v(TAG, "Unzip completed");
                    fileArchive.delete();
                    
                    //Check if TEMPORARY_SAVE_DIR is empty, if so delete directory
                    File archiveDirectory = fileArchive.getParentFile();
                    // listFiles returns null when the parent is not a directory, which keeps the
                    // length check from being reached.
                    if (archiveDirectory != null && archiveDirectory.listFiles()!=null && archiveDirectory.listFiles().length == 0)
                    {
                    	archiveDirectory.delete();
                    }
                    // The version is saved only after a successful unzip. If the unzip fails, the
                    // old version stays saved and the same bundle is offered again. 0 or below is
                    // never saved.
                    if (mProvidedResourceVersionCode > 0)
                    {
                        Logger.i(TAG, "Saving resource bundle version code: " + mProvidedResourceVersionCode);
                        getBundleVersionChecker().saveResourceBundleVersionCode(mProvidedResourceVersionCode);
                    }
                    if (mPostProcessProgressListener != null)
                    {
                        mPostProcessProgressListener.onCompletion();
                    }
                }

                @Override
                public void onFailure(final File fileArchive, final File destDirectory)
                {
                    Logger.v(TAG, "Unzip failed");
                    if (mPostProcessProgressListener != null)
                    {
                        mPostProcessProgressListener.onFailure();
                    }
                }
            };

            // The list holds at most one bundle, so the first entry is the whole download.
            String filename = mUrlList.get(0).getName();
            // The archive is looked up where downloads are saved (getSavePath) and is extracted
            // into the destination root.
            runnable = new UnzipPostProcessor(new File(mTemporarySavePath, filename), mDestinationPath, listener);
        }

        return runnable;
	}

	@Override
    public int getPostProcessorDescription() {
        return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_UNPACKING_TEXT;
    }

	@Override
    public int getMessageIDForType(final MessageType type) {
        // A MessageType without a case returns 0.
        int id = 0;
        switch (type)
        {
            case STARTED:
                id = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STARTED_TEXT;
                break;
            case STOPPED:
                id = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STOPPED_TEXT;
                break;
            case FAILED:
                id = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FAILED_TEXT;
                break;
            case FINISHED:
                id = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FINISHED_TEXT;
                break;
            case DOWNLOADING:
                id = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_DOWNLOADING_TEXT;
                break;
            case VERIFYING:
                id = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_VERIFYING_TEXT;
                break;
        }

        return id;
    }

	@Override
	public int getMessageIDForType(FailedType type) {
        int id;
        switch (type)
        {
            case FAILED_NETWORK_CANNOT_CONNECT:
                id = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT;
                break;

            case FAILED_NETWORK_LOST:
                id = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_LOST;
                break;

            case INSUFFICIENT_STORAGE:
                id = R.string.ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE;
                break;

            default:
                // Failure types without their own text fall back to the generic FAILED message.
                id = getMessageIDForType(MessageType.FAILED);
                break;
        }

        return id;
	}

    /**
     * Unzips the downloaded archive from "resources_new_" into the destination directory when post-process is called
     */
    static class UnzipPostProcessor implements Runnable
    {
        final File mZipFile;                                    //Packaged resource
        final File mDestDirectory;                              //Directory the archive is extracted into
        final UnzipUtil.IUnzipProgressListener mListener;       //Callback on unzip completion or failure

        public UnzipPostProcessor(final File zipfile, final File directory, final UnzipUtil.IUnzipProgressListener listener)
        {
            mZipFile = zipfile;
            mDestDirectory = directory;
            mListener = listener;
        }

        @Override
        public void run()
        {
            UnzipUtil unzipper = new UnzipUtil(null, mListener);
            unzipper.startUnzipFile(mZipFile, mDestDirectory, false);
        }
    }

    @Override
    public String getVersionCheckerSavedKey() {
        return KEY_SAVED_BUNDLE_VERSION_CODE;
    }
    
    /**
     * Return a ResourceBundleVersionChecker object which uses KEY_SAVED_BUNDLE_VERSION_CODE as its saved key,
     * while ResourceBundleVersionChecker can read/write current/downloaded resource version code and compare resource versions
     */
    @Override
    public ResourceBundleVersionChecker getBundleVersionChecker() {
        // A new checker is built on every call, so it always reads the current SharedPreferences
        // value.
        Assert.assertNotNull(getContext());
        return new ResourceBundleVersionChecker(getContext(), this);
    }
    
    /**
     * Check if there is an resource update
     * 
     * @return true if there is an available resource downloads, otherwise false.
     */
    @Override
    public boolean checkForUpdates()
    	throws IOException
    {
    	// getFileList fills this provider's cached list as a side effect. That list is what gets
    	// parcelled to the download activity.
    	List<BundleFile> updates = new ArrayList<BundleFile>();
        updates.addAll(getFileList());
        
        return !updates.isEmpty();
    }
    
    /**
     * Get available resource list from SDCard 
     * 
     * @return null if resource doesn't exist in SDCard.
     * @return mMap if resources exist in SDCard.
     */
	private SparseArray<BundleFile> getResourceFileMapFromSDCard() {		
		List<File> sdDirectoryList = this.getSDDirectoryList();
		// The first SD directory whose resources folder yields at least one usable entry wins.
		// Later SD directories are not examined.
		if(sdDirectoryList != null && sdDirectoryList.size() > 0)
		{
			for(File sdDirectory : sdDirectoryList)
			{
				File folder = new File( sdDirectory + "/" + RESOURCES_SAVE_DIR);
				File finalList[] = folder.listFiles();
	            
				if(finalList != null && finalList.length > 0)
				{
					SparseArray<BundleFile> mMap = new SparseArray<BundleFile>();
					BundleFile file;
					for (File listEntry : finalList) 
					{
						try{
							// Subfolder names must parse as an integer version code. "01" and "1"
							// both map to key 1, and the later one replaces the earlier.
							Integer key = Integer.valueOf(listEntry.getName());
							
							File[] resFiles = listEntry.listFiles();
							if (resFiles != null && resFiles.length > 0 && key != null) 
							{
		                		// Only the first entry returned by listFiles is used. It is
		                		// skipped when it is a directory.
		                		File subFile = resFiles[0];
								if(subFile.isFile())
								{
									file = new BundleFile(subFile.getName(), subFile.length(), subFile.getAbsolutePath());
									mMap.append(key, file);
								}
							}
						}
						catch(NumberFormatException e)
		                {
							//Avoid illegal folder name
		                }
					}
					
					// A folder with no usable entries does not end the search, and the next SD
					// directory is tried.
					if( mMap.size() > 0 )
					{
						return mMap;
					}
				}
			}
		}
        // null tells getResourceFilesMap to fall back to the server list.
        return null;
	}
    
    /*
     * Check if there are download files in SDCard
     */
	@Override
	public boolean haveResourcesOnSdCard()
	{
		SparseArray<BundleFile> mMap = this.getResourceFileMapFromSDCard();
		return mMap != null && mMap.size() > 0;
	}
    
    /**
     * Get resource information from SD card or resource XML file. 
     * 
     * @return mMap: Resources found in SDCard, otherwise resources listed in the resource XML file.
     */
    protected SparseArray<BundleFile> getResourceFilesMap() throws IOException {
    	// SD card content takes precedence. The server is contacted only when no usable SD entry
    	// exists.
    	SparseArray<BundleFile> mMap = this.getResourceFileMapFromSDCard();
		
		if(mMap==null)
		{
			//Setting resource list XML url
	        URL url = new URL(ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer) + getContext().getString(R.string.RESLIST_PATH));
	        
	        //Open connection to the resource list XML
	        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
	        try {

	            ResourceListXMLHandler XMLHandler = new ResourceListXMLHandler(getContext());
	            // getInputStream can throw IOException, for example on an HTTP error. That
	            // propagates to getFileList.
	            // parse returns null when reading or parsing fails part way. That is reported as an
	            // IOException so a failed check is not mistaken for having no update.
	            if (XMLHandler.parse(urlConn.getInputStream()) == null) {
	                throw new IOException("Failed to parse ResourceList XML");
	            }
	            mMap = XMLHandler.getFileMap();
	        } finally {
	            // Disconnect runs even if opening the stream or parsing throws.
	            urlConn.disconnect();
	        }
		}
        
        return mMap;
    }

    /**
     * Downloaded resource list xml handler. Parse resource XML file and get download URL, version code, file name for pushing to download list.
     */
    static class ResourceListXMLHandler extends DefaultHandler
    {        
        private final SparseArray<BundleFile> mFileMap = new SparseArray<BundleFile>();	//contains the resource file list
        private Context mContext;
        private Integer mCurrentVersionCode;	//Downloading bundle's versionCode
        private long mCurrentFileLength;		//Downloading bundle's FileLength
        private CharSequence mCurrentFileMD5;
        
        public ResourceListXMLHandler(Context context)
        {
        	mContext = context;
        }
                
        public SparseArray<BundleFile> getFileMap()
        {
            return mFileMap;
        }

        public SparseArray<BundleFile> parse(final InputStream is)
        {
        	// The namespace comes from a string resource and must match the XML exactly, or no
        	// element is matched.
        	final String RESLISTRESULT_NS = mContext.getString(R.string.RESLISTRESULT_NS);	//resources XML file namespace
        	
            RootElement root = new RootElement(RESLISTRESULT_NS, "ResourceListResult");
            // The expected structure is ResourceListResult, then ResourceBundles, then File
            // elements.
            Element file = root.getChild(RESLISTRESULT_NS, "ResourceBundles").requireChild(RESLISTRESULT_NS, "File");

            file.setStartElementListener(new StartElementListener() {

                public void start(Attributes attributes) {
                    //get attribute data of file (Ex: "md5", "length", "versionCode") and keep it for the end of the element
                    mCurrentFileMD5 = attributes.getValue("md5");
                    // A missing or non-numeric length or versionCode throws NumberFormatException.
                    // That aborts Xml.parse, and entries appended before it remain.
                    mCurrentFileLength = Long.valueOf(attributes.getValue("length"));
                    mCurrentVersionCode = Integer.valueOf(attributes.getValue("versionCode"));
                }
               
            });

            file.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    try {
                        // Example: server base plus load root, then versionCode 12 and body
                        // "res.zip", gives ".../12/res.zip". The element text is the file name.
                        URL url = new URL(String.format("%s%s/%d/%s",
                        								ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer), 
                        								mContext.getString(R.string.RESLOAD_ROOT_PATH),
                        								mCurrentVersionCode,
                                                        body));
                        // A repeated versionCode replaces the earlier entry.
                        mFileMap.append(mCurrentVersionCode.intValue(), new BundleFile(body, mCurrentFileLength, url, mCurrentFileMD5));
                    
                    } catch (MalformedURLException e) {
                        Logger.w(TAG, "Malformed url", e);
                    }
                }
            });
            
            SparseArray<BundleFile> result;
            try {
                Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
                result = mFileMap;
            } catch (Exception e) {
                Logger.w(TAG, "Failed to parse ResourceList XML", e);
                result = null;           
            }
            return result;
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Write order must match the Parcel constructor's read order.
		out.writeSerializable(mTemporarySavePath);
		out.writeSerializable(mDestinationPath);
		out.writeInt(mProvidedResourceVersionCode);
		out.writeInt(mUrlList.size());
		for (BundleFile item : mUrlList) 
		{
			out.writeParcelable(item, flags);
		}
	}
	
	/**
	 * Required by Parcelable. The provider travels inside the download Intent.
	 */
	public static final Parcelable.Creator<ResourceBundleProvider> CREATOR
			= new Parcelable.Creator<ResourceBundleProvider>() {
		public ResourceBundleProvider createFromParcel(Parcel in) {
			return new ResourceBundleProvider(in);
		}

		public ResourceBundleProvider[] newArray(int size) {
			return new ResourceBundleProvider[size];
		}
	};
}
