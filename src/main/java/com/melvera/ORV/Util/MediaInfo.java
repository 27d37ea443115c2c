package com.melvera.ORV.Util;

import android.provider.MediaStore;

import com.melvera.ORV.R;

public class MediaInfo {

	public static final int MEDIA_UNKNOWN = 0;
	public static final int MEDIA_IMAGE = 1;
	public static final int MEDIA_AUDIO = 2;
	public static final int MEDIA_VIDEO = 3;

	/**
	 * Index 0 holds 0 or empty strings for the unknown type; a new media type needs an entry at
	 * the same position in every array.
	 */
	public static final int[]  mediaDefaultName = {0,R.string.ID_MEDIA_DEFAULT_NAME_PICTURE, R.string.ID_MEDIA_DEFAULT_NAME_AUDIO, R.string.ID_MEDIA_DEFAULT_NAME_VIDEO};
	public static final String[] mediaFolder   = {"","Images/","Audio/","Video/"};
	public static final String[] mediaIntentType = {"","image/*","audio/*","video/*"};
	public static final String[] mediaMioType = {"Unknown","Picture","Sound","Video"};
	public static final String[] mediaStoreIntentAction = {"",MediaStore.ACTION_IMAGE_CAPTURE,MediaStore.Audio.Media.RECORD_SOUND_ACTION,MediaStore.ACTION_VIDEO_CAPTURE};
	public static final String[] mediaFileExtention = {"",".jpg",".3gpp",".mp4"};
	
	private int index = 0;//group order
	private int type = 0; // image audio video
	private String name = null;
	private String path = null;

	public MediaInfo(){

	}

	public MediaInfo(int indexIn, String nameIn, String pathIn, int typeIn){
		this.index = indexIn;
		this.name = nameIn;
		this.path = pathIn;
		this.type = typeIn;

	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
