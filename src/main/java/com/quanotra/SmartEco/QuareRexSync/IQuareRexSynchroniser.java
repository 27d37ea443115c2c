package com.quanotra.SmartEco.QuareRexSync;

/**
 * Synchronises the local QuareRex data (Mapsafe) with the cloud.
 */
public interface IQuareRexSynchroniser {

	/**
	 * Runs one synchronisation.
	 * 
	 * @throws Exception when it failed
	 */
	void syncMapsafe() throws Exception;

	/**
	 * Lets go of what the synchroniser holds; it is not used afterwards.
	 */
	void destroy();
}
