/*
 * Holds constants for the SDK name and version, and a shared, settable database id.
 */
package com.quarerex.mapsafe.api;

class _SDKMetadata {
	
 final static String SDK_NAME= "Android SDK";

 final static String SDK_VERSION ="4.3.12";
 
 static String databaseId;

}
