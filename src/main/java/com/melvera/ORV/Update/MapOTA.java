/*
 * Checks a map server for map updates and records in the default shared preferences whether any
 * are available. The constructor does all the work at once: it fetches and parses the server's
 * content listing, then reads the server's new_maps.mdc and compares each file it names with the
 * files in the maps folder on external storage. It builds a list of needed downloads: full files,
 * trail-db diffs, or replacements staged under _replace_. Only whether that list is non-empty is
 * kept, as an integer flag that the static isNewMapAvailable reads back. Both mdc files are text
 * whose lines name a map file after the first '='.
 */
package com.melvera.ORV.Update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.melvera.ORV.Update.ORVMapsUpdateActivity.FileData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MapOTA {

	public static final String TRAIL_DB_EXTENTION = ".tdb";
	public static final String SETTINGS_KEY_OTA_MAP_UPDATE_AVAILABLE = "OTA_MAP_UPDATE_AVAILABLE";
	
	/**
	 * Default shared preferences of the given context: read for CURRENT_DOWNLOAD_FILE_NAME and
	 * written with the update flag.
	 */
	private final SharedPreferences mSettings;
	private Context mContext;

	/*If Preferences value isn't default one means the Ota Content list is available*/
	public static boolean isNewMapAvailable(Context mContext) {
		boolean res = false;
		if(mContext != null) {
			SharedPreferences current_settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Any positive value counts as available; checkForOTA only writes 1 or removes the
			// key, and a missing key reads as 0.
			res = current_settings.getInt(SETTINGS_KEY_OTA_MAP_UPDATE_AVAILABLE, 0) > 0;
		}
		return res;
	}
	
	public MapOTA(Context c) {
		mContext=c;
	    mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
	    // fetch the content list and store the update flag in preferences
		ListBucketResult parsedUpdateList = getContentList();
		// Null here means the URL was malformed, the request or parse threw an IOException, or
		// closing the stream failed; in each case the stored flag is left as it was.
		if(parsedUpdateList != null) {
			ContentsList filteredList = parsedUpdateList.getContentsList();
			checkForOTA(filteredList);
		}
	}
	
	
	private ListBucketResult getContentList() {
		ListBucketResult	result = null;
		// Asks the server for the entries under a fixed map prefix; the response is XML that
		// UpdateListXMLHandler turns into a ListBucketResult.
		String requestForContentList = 	ORVMapsUpdateActivity.getOtaServerAddress(mContext) + "/?prefix=1/0908/Maps/3_10";
		URL updateListURL;
		try {
			updateListURL = new URL(requestForContentList);
		} catch (MalformedURLException e) {
			return result;
		}
		UpdateListXMLHandler myUpdateListXMLHandler = new UpdateListXMLHandler();
		
		InputStream contentListStream = null;
		try {
			contentListStream = updateListURL.openStream();			
			myUpdateListXMLHandler.parse(contentListStream);
		} catch (IOException e) {
            return result;
		} finally {
			  //Close the stream
			  if (contentListStream != null) {
				try {
					contentListStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Returning from finally discards the parsed list, so a failed close yields
					// null even after a successful parse.
					return result;
				}
			  }
		}
		result = myUpdateListXMLHandler.getParsedList();
		return result;
	}

	/**
	 * Each line with '=' after its first character yields a File under the external storage maps
	 * folder, whatever folder the mdc file is in; for example "x=east.tdb" gives
	 * <storage>/maps/east.tdb. Lines without '=', or starting with it, are skipped. Returns null
	 * when the file is missing, unreadable or fails to read.
	 */
	protected ArrayList<File> getFileListAccordingToMDC(String mdc_filename) {
		ArrayList<File> mapListMDC = new ArrayList<File>(); 
		mapListMDC.clear();
		String storageBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File f = new File(mdc_filename);
		if ((f.exists()) && f.isFile() && f.canRead()) {
			    InputStream fis = null;
			    try {
				     fis = new FileInputStream(f);
				     BufferedReader in = new BufferedReader(new InputStreamReader(fis));
				     String line;
				     while ((line = in.readLine()) != null) {
				    	  int index = line.indexOf('=');
				    	  if (index > 0) {
					    	  String fileName = line.substring(index+1); 
					    	  File checkFileName = new File(storageBasePath + "/maps/" + fileName);
					    	  mapListMDC.add(checkFileName);
				    	  }
				     }
			    } catch (FileNotFoundException e) {
			    	e.printStackTrace();
			    	return null;
			    } catch (IOException e) {
                    e.printStackTrace();
                    return null;
				} catch (NullPointerException e) {
                    e.printStackTrace();
                    return null;
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			// An mdc file with no usable entries is deleted and reported as null, the same as a
			// missing one.
			if (mapListMDC.size() == 0) {
				f.delete();
				mapListMDC = null;
			}
		} else {
			mapListMDC = null;
		}
		return mapListMDC;
	}
	
	/**
	 * Finds a .tdb file (case-insensitive) in the maps folder that is also listed in maps.mdc.
	 * indexOf relies on File.equals comparing paths, which match because both sides are built from
	 * the same maps path plus the name. If several match, the first one listFiles returns wins.
	 */
	protected String getCurrentTrailDBFileName() {
		String res = null; 
		String storageBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String mapsPath = storageBasePath + "/maps";
		File f = new File(mapsPath);
		if ((!f.exists()) || !f.isDirectory()) {
			return res;
		}
		// get current maps.mdc
		ArrayList<File> current_mapListMDC = getFileListAccordingToMDC(mapsPath + "/maps.mdc");
		if(current_mapListMDC == null) {
			return res;
		}
		File[] fList = f.listFiles();
		for (int i= 0; i<fList.length;i++) {
			if(fList[i].isFile()) {
				if(fList[i].getName().toLowerCase().endsWith(TRAIL_DB_EXTENTION)) {
					int idx = current_mapListMDC.indexOf(fList[i]);
					if(idx >=0) {
						res =  fList[i].getName();
						break;
					}
				}
				
			}
		}				
		return res;
	}

	/**
	 * Picks the first content entry whose key contains val and returns it as a FULL download saved
	 * as prefix+val. With bToMerge, it may instead pick a diff from the current trail db to val.
	 * Example: current "east1.tdb", val "east2.tdb" gives bases "east1" and "east2". A key ending
	 * "east2.dtdb" that contains "east1" is chosen, and val becomes "east1_east2.dtdb" with type
	 * UPGRADE_DIFF. Diffs are only looked for when val itself was found.
	 */
	private FileData getFileDataByContentList(ContentsList mContentsList, String val, String prefix, boolean bToMerge) {
		String mTrailDBcurrent = getCurrentTrailDBFileName();
		if(mContentsList != null) {
			int index=-1;
			int sep=-1;
			String trailDbsub=null, valSub=null;	
			int i;
			if(mTrailDBcurrent != null) {
				// Uses the first dot, so "a.b.tdb" has the base name "a".
				sep=mTrailDBcurrent.indexOf('.');		
			}
	        int sep_diff=-1;
	        if(val != null) {
	        	sep_diff=val.indexOf('.');
	        }
			
			boolean replacedToDiff = false;
			if(sep>=0) {trailDbsub = mTrailDBcurrent.substring(0, sep);}
			if(sep_diff>=0) {valSub = val.substring(0, sep_diff);}
			
			for(i=0;i < mContentsList.size(); i++)
				if (mContentsList.get(i).getKey().contains(val)){
					index = i;
					break;
				}
			if(index>=0) {
				// Diffs are skipped when the current and new base names are equal ignoring case,
				// or when either name has no dot.
				if(bToMerge && trailDbsub != null && valSub != null) {
					int k;
					for(k=0; k < mContentsList.size(); k++ ) {
						if (mContentsList.get(k).getKey().toLowerCase().endsWith(valSub.toLowerCase() + ".dtdb") &&
							!trailDbsub.toLowerCase().equals(valSub.toLowerCase()) && mContentsList.get(k).getKey().contains(trailDbsub)) {
							// diff against the current trail db
							index = k;
							replacedToDiff=true;
							val = trailDbsub + "_" + valSub + ".dtdb";
							break;
						}
					}
				}
				String uploadPath = mContentsList.get(index).getKey();
				String checkSum = mContentsList.get(index).getETag();
				long size=0;
				// A size string that isn't a valid long becomes 0.
				try {
					size = Long.valueOf(mContentsList.get(index).getSize());
				} catch (NumberFormatException e) { size=0; }
				
				return new FileData(val, prefix + val, uploadPath, checkSum, size, replacedToDiff ? FileData.Type.UPGRADE_DIFF : FileData.Type.FULL);
			}
		}
		return null;
	}
	
	/**
	 * Returns files in the maps folder, other than the two mdc files, that the current list names
	 * but the new list does not. An empty result comes back when the current list is null or empty
	 * or the folder is missing. new_mapListMDC must not be null.
	 */
	protected ArrayList<File> getFileListToDelete(ArrayList<File> new_mapListMDC, ArrayList<File> mapListMDC) {
		ArrayList<File> listToDelete = new ArrayList<File>(); 
		listToDelete.clear();
		if((mapListMDC == null) || (mapListMDC.size() == 0)) {
			return listToDelete;
		}
		String mapsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/maps";
		File mapsDir = new File(mapsPath);
		if ((!mapsDir.exists()) || !mapsDir.isDirectory()) {
			return listToDelete;
		}
		File[] fList = mapsDir.listFiles();
		for (int i= 0; i<fList.length;i++) {
			if(fList[i].isFile()) {
				if (!fList[i].getName().equals("new_maps.mdc") && !fList[i].getName().equals("maps.mdc")) {
					int idx_new = new_mapListMDC.indexOf(fList[i]);
					int idx_current = mapListMDC.indexOf(fList[i]);
					if ((idx_new < 0) && (idx_current >= 0)) {
						listToDelete.add(fList[i]);
					}
				}
			}
		}		
		return listToDelete;
	}
	
	
	private void checkForOTA(ContentsList filteredList) {
		if((filteredList == null) || filteredList.isEmpty()) {
			return;
		}
		ArrayList<FileData> list = new ArrayList<FileData>();
		FileData f = null;
		String url = ORVMapsUpdateActivity.getOtaServerAddress(mContext) + "/1/0908/Maps/3_10/new_maps.mdc";
		String line;
		int index,n;
	    ArrayList<File> newMDSList = new ArrayList<File>();
	    newMDSList.clear();
	    		    
		// The file named here is still being downloaded, so it is not treated as present on disk
		// below.
		String mCurDownloadFileName = mSettings.getString("CURRENT_DOWNLOAD_FILE_NAME", null);
		
	    String storageBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String mapsPath = storageBasePath + "/maps";
		File mapsDir = new File(mapsPath);
		// Creates the maps folder if needed; if that fails, the server mdc is never read and only
		// new_maps.mdc itself can be queued below.
		if ((mapsDir.isDirectory()) || (mapsDir.mkdir()==true)) {
			// Snapshot of the folder taken before the loop, so files removed inside the loop still
			// appear in it.
			File[] fList = mapsDir.listFiles();
			
			InputStream fis = null;
			try {
				URL updateMDC = new URL(url);
				fis = updateMDC.openStream();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(fis));
				while ((line = in.readLine()) != null) {
					index = line.indexOf('=');
					if(index > 0) {
						line = line.substring(index+1); 
						newMDSList.add(new File(mapsPath + "/" + line));
						n = -1;

						// Used only to learn whether the server has this file and its size; .tdb
						// files may resolve to a diff.
						FileData fileCandidat = getFileDataByContentList(filteredList, line, "", line.toLowerCase().endsWith(TRAIL_DB_EXTENTION));
						if(fileCandidat != null) {
							// got new file to be verified
                            FileData fileFullCandidat = null;
							if(fileCandidat.getType() == FileData.Type.UPGRADE_DIFF) {
                                // look up the full size trail db as well
                                fileFullCandidat = getFileDataByContentList(filteredList, line, "", false);
							}
							if(fileFullCandidat != null) {
								// adjust type of file at download list
                                fileFullCandidat.setType(FileData.Type.UPGRADE_FULL);
							}

							// n stays -1 when the file is absent or is the one being downloaded.
							// It becomes 1 when a local copy has the candidate's size, which needs
							// nothing, and 2 when the sizes differ.
							for (int i=0;i< fList.length;i++)
								if (line.equals(fList[i].getName()) && (mCurDownloadFileName == null || !mCurDownloadFileName.endsWith(line)) ){
									if(fList[i].length() == fileCandidat.getSize()) {
										n=1;
									} else {
										n=2;
									}
								}
							FileData mFileData = null;
							switch (n) {
							case -1:
								// A download already targeting _replace_/name continues as a full
								// file into _replace_.
								if ((mCurDownloadFileName != null) && 
									 mCurDownloadFileName.equals("_replace_/" + line)) {
										mFileData = getFileDataByContentList(filteredList, line, "_replace_/", false);
								} else {
										mFileData = getFileDataByContentList(filteredList, line, "", line.toLowerCase().endsWith(TRAIL_DB_EXTENTION));
								}
								break;
							case 2:
								// Changed files are staged in _replace_. A staged copy of the
								// right size means nothing more is queued; a wrong-sized one is
								// deleted and fetched again.
								File tmpFileName = new File(mapsPath + "/" + "_replace_"+ "/" + line);
								if(tmpFileName.exists() && tmpFileName.isFile()) {
									if(tmpFileName.length() == fileCandidat.getSize()) {										
										break;
									} else {
										tmpFileName.delete();
									}
								}
								mFileData = getFileDataByContentList(filteredList, line, "_replace_/", false);
								break;
							default:
								break;
							}
							if(mFileData != null) {
								list.add(mFileData);
							}
						} // fileCandidat != null
					} // if(index > 0) {
				} // while ((line = in.readLine()) != null) {
			} catch (MalformedURLException e1) {
				// Network or URL failures return before the preferences are touched, so the
				// previous flag stays.
				return;
			} catch (IOException e1) {
				e1.getMessage();
				return;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// new_maps.mdc from the server content list
        f = getFileDataByContentList(filteredList, "new_maps.mdc", "", false);
        // With no files to fetch, the mdc is still queued if it is the download in progress. It is
        // also queued if the new list drops files that maps.mdc lists, or if maps.mdc is missing
        // or unreadable.
        if(list.size() == 0) {
        	if(f!=null && f.getName().equals(mCurDownloadFileName)) {
        		list.add(f);
        	} else {
        		// check there are no extra files at maps directory
            	String mapsFileToCheckMDC = mapsPath + "/" + "maps.mdc";
            	ArrayList<File> mapListMDC = getFileListAccordingToMDC(mapsFileToCheckMDC);
            	if(mapListMDC != null) {
            		ArrayList<File> listToDelete = getFileListToDelete(newMDSList, mapListMDC);
            		if(listToDelete.size() > 0) {
            			if(f!=null) {
                			list.add(f);
            			}
            		}
                } else {
     			   if(f!=null) {
            			list.add(f);
        			}
                }
        	} //else
        }else {
        	if(f!=null) {
    			list.add(f);
			}
        }
		
		// may be put nothing at Preferences
		SharedPreferences.Editor editor = mSettings.edit();
		// The flag is set to 1 when anything is queued and removed otherwise; the list itself is
		// not stored.
		if(list != null && list.size() > 0) {
			editor.putInt(SETTINGS_KEY_OTA_MAP_UPDATE_AVAILABLE, 1);
		} else {
			editor.remove(SETTINGS_KEY_OTA_MAP_UPDATE_AVAILABLE);
		}
	    // commit writes synchronously, so isNewMapAvailable sees the result as soon as the
	    // constructor returns.
	    editor.commit();		
	}
}
