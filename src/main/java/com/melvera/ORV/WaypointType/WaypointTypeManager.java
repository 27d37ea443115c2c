/*
 * Type-name lookup for waypoints, built on POITypeManager with its own resource subfolder.
 */
package com.melvera.ORV.WaypointType;

import com.melvera.ORV.POITypeManager;

import java.util.ArrayList;
import java.util.List;

public class WaypointTypeManager extends POITypeManager {
	
	public WaypointTypeManager(String extFilesDir) {
		super();
		// Set before init, so this folder is in place when init runs.
		mResourseSubfolder = "/resources/wptypenames/";		
		init(extFilesDir);
	}

    public String getNameByMnemonic(int mnemonic) {
        List<Integer> mnemonics = new ArrayList<Integer>(1);
        mnemonics.add(mnemonic);
        return getName(mnemonics);
    }

}
