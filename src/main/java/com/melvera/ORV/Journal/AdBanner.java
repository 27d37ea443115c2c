/*
 * Downloads, caches and holds promotional banners described by a remote JSON descriptor. The
 * constructor first fills m_banners from the cache in Banners/<locale>/ under the app files
 * directory, through loadDefault. doInBackground then fetches and parses the descriptor and
 * downloads each banner's translation text and images. Any banner with a missing part is dropped.
 * Each download is written to a temporary file and then renamed to its cached name, and
 * getBannerFile keeps cached names inside the locale folder. rotateBanner and the index accessors
 * choose which of the remaining banners is current.
 */
package com.melvera.ORV.Journal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.melvera.ORV.MainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdBanner extends AsyncTask<String, Integer, Boolean> {

    /**
     * These are static, so every instance shares them. The first is set once doInBackground
     * finishes loading banners.
     */
    public static boolean	m_bDoInBackgroundCompleted	= false;
    public static boolean	m_bIsVisible				= true;

    /**
     * Holds one descriptor entry. A "reference" banner has a promo image and a redirection URL,
     * and any other type has a product id instead.
     */
    public static class Banner implements Serializable {
	private static final long serialVersionUID = -2602069704835958203L;
	public boolean	m_bIsSettingsTrxInfo		= false;
	public String	m_strType	= "";
	public String	m_strImageBaseURL		= "";
	public String	m_strBannerImageFileName	= "";
	public String	m_strPromoImageFileName	= "";
	public String	m_strRedirectionURL		= "";
	public String	m_strProductId		= "";
	public String	m_strTextFileName	= "";

	public String	m_BackBtnText = null;
	public String	m_Title = null;
	public boolean	m_MandatorySuicide = false;
	
	public Bitmap	m_bannerBmp			= null;
	public Bitmap	m_promoBmp			= null;

	// Texts from Translation
	public String	m_strPromoText		= "";
	public String	m_strDescription	= "";
	public String	m_strButtonText		= "";
    }

    /**
     * A value of -1 means no banner has been chosen yet, so rotateBanner picks a random starting
     * point.
     */
    private int		m_nCurrentBannerIdx	= -1;
    public String	m_strVersion		= "";

    public ArrayList<Banner>	m_banners		= new ArrayList<Banner>();
    Context	mContext		= null;

    public AdBanner(Context context) {
	mContext	= context;
	loadDefault ();
    }

    /**
     * For example, an English US locale gives "en_US". This string names both the cache subfolder
     * and a segment of the download URLs.
     */
    protected String getCurrentLanguage() {
	Locale currentLocale = Locale.getDefault ();
	return new Locale(currentLocale.getLanguage(), currentLocale.getCountry()).toString();
    }
    
    /**
     * Returns null on any failure and true on success. The freshly downloaded descriptor replaces
     * the cached banners.json.
     */
    @Override
    protected Boolean doInBackground(String... strJsonURL) {
	try {
	    // Create base directory
	    File direct = new File(mContext.getFilesDir()+"/Banners/");
	    // mkdir creates only one level, so the base folder must exist before the language
	    // subfolder is made.
	    if (!direct.exists()) direct.mkdir ();
	    
	    // Create language subdirectory
	    File direct2 = new File(mContext.getFilesDir()+"/Banners/" + getCurrentLanguage() + "/");
	    if (!direct2.exists()) direct2.mkdir ();
	    
	    // Load banners descriptor
	    String strJSON = loadHttpTextFile (strJsonURL[0], "banners.json");
	    // An empty string is how loadHttpTextFile reports a failed download.
	    if (strJSON.equals("")) return null;
	    
	    // Parse banners descriptor
	    boolean bJsonLoaded = parseBannerJson(strJSON);
	    if (!bJsonLoaded) return null;

	    MainApplication application = (MainApplication)mContext.getApplicationContext();
	    String strResolutionName = getResolutionFolder ();

	    // Load the banners
	    for (int i=m_banners.size()-1;i>=0;i--) {
		boolean bSectionLoaded = true;

		Banner banner = m_banners.get(i);
		// Text comes from base + "en_US/", and images come from one level deeper, for example base
		// + "en_US/drawable-hdpi/".
		String strTextBaseURL = banner.m_strImageBaseURL + getCurrentLanguage() + "/";
		String strImageBaseURL = strTextBaseURL + strResolutionName + "/";

		if (banner.m_strType.equals("reference"))
		{
		    banner.m_promoBmp = loadImageFile (strImageBaseURL, banner.m_strPromoImageFileName);
		    if (banner.m_promoBmp == null) bSectionLoaded = false;
		}

		// Load the translation file
		String strMessageJson = loadHttpTextFile (strTextBaseURL + banner.m_strTextFileName, banner.m_strTextFileName);
		if (strMessageJson.equals("") || !parseTranslationJson (i, strMessageJson)) bSectionLoaded = false;
		
		banner.m_bannerBmp = loadImageFile (strImageBaseURL, banner.m_strBannerImageFileName);
		if (banner.m_bannerBmp == null) bSectionLoaded = false;
		
		// A banner missing its translation or any required image is dropped from the list.
		if (!bSectionLoaded) m_banners.remove(i);
	    }
	    
	    // Set the global flag
	    m_bDoInBackgroundCompleted = true;
	    return bJsonLoaded;
	}
	catch (Exception e) {
	    return null;
	}
    }

    /**
     * Returns the response body on HTTP 200 and "" on any other status or exception. Connect and
     * read timeouts are 3 seconds each.
     */
    public String loadHttpTextFile(String strFileUrl, String strFileName) {
	String	result = "";

	String strTextFilePath = mContext.getFilesDir() + "/Banners/" + getCurrentLanguage() + "/__temp__.txt";

	HttpClient httpclient = new DefaultHttpClient ();
	try {
	    // The name is resolved before the request, so a name that points outside the locale folder
	    // throws and gives "" without any network access.
	    String strTextFileCompletePath = getBannerFile(strFileName).getPath();
	    HttpGet httpget = new HttpGet (strFileUrl);

	    HttpParams httpparams = httpclient.getParams();
	    HttpConnectionParams.setConnectionTimeout (httpparams, 3000);
	    HttpConnectionParams.setSoTimeout (httpparams, 3000);

	    HttpResponse res = httpclient.execute (httpget);

	    if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		HttpEntity mHttpEntity = res.getEntity ();
		result = EntityUtils.toString (mHttpEntity);
		
		// Writing to __temp__ and renaming afterwards means the cached name only appears once the
		// write has finished. println adds a trailing line separator to the copy.
		PrintWriter txtpw = new PrintWriter (strTextFilePath, "UTF-8");
		txtpw.println(result);
		txtpw.close ();
		
		File file =new File(strTextFilePath);
		File to = new File(strTextFileCompletePath);
		file.renameTo(to);
	    }
	}
	catch (Exception e) {
	    result = "";
	}
	finally {
	    // Shutting down the connection manager releases the connection on every path.
	    httpclient.getConnectionManager().shutdown();
	}

	return result;
    }
    
    /**
     * A cached, non-empty file is decoded directly. Otherwise the image is downloaded, re-encoded
     * as PNG into a temporary file, renamed into the cache and decoded from there. Returns null on
     * failure.
     */
    public Bitmap loadImageFile(String strImageBaseURL, String strImageFileName) {
	Bitmap	bitmap = null;
	String strImageFilePath = mContext.getFilesDir() + "/Banners/" + getCurrentLanguage() + "/__temp__.bmp";

	try {
	    String strImageCompletePath = getBannerFile(strImageFileName).getPath();
	    File file = new File(strImageCompletePath);
	    if (file.exists() && file.length() != 0)
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
	    else
	    {
		URL url = new URL (strImageBaseURL + strImageFileName);
		URLConnection ucon = url.openConnection();
		ucon.setConnectTimeout(3000);
		InputStream inputStream = ucon.getInputStream();

		try {
		    bitmap = BitmapFactory.decodeStream (inputStream);
		}
		finally {
		    inputStream.close ();
		}

		FileOutputStream fos = null;
		try {
		    fos = new FileOutputStream (strImageFilePath);
		    // PNG is lossless, so the quality value of 100 has no effect.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		catch ( Exception e ) {
		    return null;
		}
		finally	{
		    fos.close ();
		}

		File from =new File(strImageFilePath);
		File to = new File(strImageCompletePath);
		from.renameTo(to);
		
		file =new File(strImageCompletePath);
		// Decoding again from the cached file returns the bitmap exactly as it was stored.
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
	    }
	}
	catch (Exception e) {
	}

	return bitmap;
    }

    /**
     * Compares canonical paths. For example, "../x.txt" resolves to Banners/x.txt, which is
     * outside Banners/en_US/, so it throws. The trailing separator stops a sibling folder such as
     * "en_US2" from passing the check.
     */
    private File getBannerFile(String strFileName) throws IOException {
	File base = new File(mContext.getFilesDir() + "/Banners/" + getCurrentLanguage() + "/");
	File file = new File(base, strFileName);
	if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
	    throw new IOException("Invalid banner file name: " + strFileName);
	return file;
    }

    protected void onProgressUpdate(Integer progress) {
    }

    protected void onPostExecute(Bitmap bitmap) {
    }

    private String getResolutionFolder() {
	
	String strDensity = "";
	// Any density not listed here, including values between the buckets, falls through to xxxhdpi.
	switch (mContext.getResources().getDisplayMetrics().densityDpi) {
	case DisplayMetrics.DENSITY_LOW:
	    strDensity = "ldpi";
	    break;
	case DisplayMetrics.DENSITY_MEDIUM:
	    strDensity = "mdpi";
	    break;
	case DisplayMetrics.DENSITY_HIGH:
	    strDensity = "hdpi";
	    break;
	case DisplayMetrics.DENSITY_XHIGH:
	    strDensity = "xhdpi";
	    break;
	case DisplayMetrics.DENSITY_XXHIGH:
	    strDensity = "xxhdpi";
	    break;
	default:
	    strDensity = "xxxhdpi";
	    break;
	}

	// The mask keeps only the screen-size bits. Only large screens get a prefix, so a large hdpi
	// screen gives "drawable-large-hdpi".
	int nScreenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	switch (nScreenSize) {
	case Configuration.SCREENLAYOUT_SIZE_SMALL:
	    break;
	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	    break;
	case Configuration.SCREENLAYOUT_SIZE_LARGE:
	    strDensity = "large-" + strDensity;
	    break;
	default:
	    break;
	}

	return "drawable-" + strDensity;
    }

    /**
     * Every listed key is required, and a missing one raises JSONException and returns false.
     * m_strVersion comes from "Ver".
     */
    private boolean parseBannerJson(String strResult) {
	MainApplication application = (MainApplication)mContext.getApplicationContext();
	try {
	    JSONObject json = new JSONObject(strResult);
	    m_strVersion = json.getString("Ver");
	    JSONArray jsonArray = json.getJSONArray("List");

	    for (int i=0;i<jsonArray.length();i++) {
		JSONObject jsonObject = jsonArray.getJSONObject(i);

		Banner banner = new Banner();
		banner.m_strType = jsonObject.getString("Type");
		banner.m_strImageBaseURL = jsonObject.getString("ImageBaseURL");
		banner.m_strBannerImageFileName = jsonObject.getString("BannerImageFileName");
		if (banner.m_strType.equals("reference")) {
		    banner.m_strPromoImageFileName = jsonObject.getString("PromoImageFileName");
		    banner.m_strRedirectionURL = jsonObject.getString("RedirectionURL");
		}
		else
		    banner.m_strProductId = jsonObject.getString("ProductID");
		banner.m_strTextFileName = jsonObject.getString("TextFileName");

		// The list is cleared only when the first entry is reached, so an empty "List" keeps the
		// banners already loaded and still returns true.
		if (i==0)
		    m_banners.clear();
		m_banners.add(banner);
	    }
	    return true;
	}
	catch (JSONException e) {
	}
	return false;
    }

    /**
     * PromoText and ButtonText under "Texts" are required, and Description falls back to "" when
     * absent.
     */
    private boolean parseTranslationJson(int nBannerIdx, String mesageJsonFileName) {
	
	Banner banner = m_banners.get(nBannerIdx);

	try {
	    JSONObject messageJson = new JSONObject(mesageJsonFileName);
	    JSONObject messagejSonObj = messageJson.getJSONObject("Texts");
	    banner.m_strPromoText = messagejSonObj.getString("PromoText");
	    try	{
		banner.m_strDescription = messagejSonObj.getString("Description");
	    }
	    catch ( Exception e ) {
		banner.m_strDescription = "";
	    }
	    banner.m_strButtonText = messagejSonObj.getString("ButtonText");
	    return true;
	}
	catch (JSONException e) {
	}

	return false;
    }
    

    /**
     * Joins the lines with no separators. Returns "" when the file cannot be opened or reading
     * fails.
     */
    private String readFromFile(String fileName) throws IOException {

 	File file =new File(fileName);
	if(!file.exists()) {
	    file.canRead();
 	}

	FileInputStream fin = null;
	try{
	    fin = new FileInputStream(new File(fileName));
	}
	catch(Exception e){
	    return "";
	}

	InputStreamReader isr = new InputStreamReader(fin);
	BufferedReader bufferedReader = new BufferedReader(isr);
	StringBuilder sb = new StringBuilder();
	String line;
	try	{
	    while((line   = bufferedReader.readLine())!= null) {
		sb.append(line);
	    }
	}
	catch (IOException e)	{
	    fin.close ();
	    return "";
	}

	fin.close ();
	return sb.toString();
    }
    
    /**
     * Runs the same per-banner checks as doInBackground but reads only from the cache. A missing
     * banners.json reads as "", fails to parse, and loads nothing.
     */
    public void loadDefault() {

	String jsonFileName = mContext.getFilesDir() + "/Banners/" + getCurrentLanguage() + "/banners.json";
	try {
	    String strJSON = readFromFile (jsonFileName);
	    boolean bJsonParsed = parseBannerJson(strJSON);
	    if (bJsonParsed)
	    {
		// Parse banner data
		for (int i=m_banners.size()-1;i>=0;i--) {
		    try {
			boolean bSectionLoaded = true;

			Banner banner = m_banners.get(i);
			if (banner.m_strType.equals("reference"))
			{
			    String strPromoImagePath = getBannerFile(banner.m_strPromoImageFileName).getPath();
			    File imgFile = new  File(strPromoImagePath);			    
			    if (imgFile.exists())
			    {
				banner.m_promoBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			    }
			    else
				bSectionLoaded = false;
			    if (banner.m_promoBmp == null) bSectionLoaded = false;
			}

			String strMessageFilePath = getBannerFile(banner.m_strTextFileName).getPath();
			File file = new  File(strMessageFilePath);
			if (file.exists() && file.length() != 0) {
			    String strMessageJson = readFromFile(file.getAbsolutePath());
			    if (!parseTranslationJson (i, strMessageJson)) bSectionLoaded = false;
			}
			else
			    bSectionLoaded = false;
			
			String strBannerImagePath = getBannerFile(banner.m_strBannerImageFileName).getPath();
			File imgFile = new  File(strBannerImagePath);
			if (imgFile.exists())
			{
			    banner.m_bannerBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			}
			else
			    bSectionLoaded = false;
			if (banner.m_bannerBmp == null) bSectionLoaded = false;
			
			if (!bSectionLoaded) m_banners.remove(i);
		    }
		    catch (Exception e) {
			// Any exception for one banner, such as a rejected file name, drops only that banner.
			m_banners.remove(i);
		    }
		}
	    }
	}
	catch (IOException e)
	{
	}
    }


    public void setBannerIdx(int nIdx) {
	m_nCurrentBannerIdx = nIdx;
    }

    public int getBannerIdx() {
	return m_nCurrentBannerIdx;
    }

    /**
     * The first call picks a random index in [0, size), and later calls step forward and wrap. For
     * example, with 3 banners, index 2 advances to 3 and wraps to 0.
     */
    public void rotateBanner () {
	if (m_nCurrentBannerIdx == -1)
	    m_nCurrentBannerIdx = (int) (Math.random()*m_banners.size());
	else
	    m_nCurrentBannerIdx++;
	if (m_nCurrentBannerIdx >= m_banners.size()) m_nCurrentBannerIdx = 0;
    }
}
