package com.quanotra.SmartEco.InAppStore;

import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Provides an interface for saving/loading registration details from an XML file.
 */
public class XMLRegistrationConfig implements RegistrationConfig {

    private static final String TAG = XMLRegistrationConfig.class.getSimpleName();

    private static final String MAGELLAN_ID_KEY = "MagellanID";
    private static final String DEVICE_TOKEN_KEY = "DeviceToken";
    private static final String USER_TOKEN_KEY = "UserToken";

    private final Properties mProperties;
    private final File mXMLFile;

    /**
     * Initialise the Registration details from a file.  It is expected that the file may not
     * already exist or be valid, in which case the creation of the file will be handled in the
     * {@link #setRegistrationDetails(String, String, String)} method and the default values will
     * be returned when the accessors are used.
     * @param file the file to load details from
     */
    public XMLRegistrationConfig(File file) {
        this.mProperties = new Properties();
        this.mXMLFile = file;;

        try (FileInputStream in = new FileInputStream(mXMLFile)) {
            // A missing file leaves the properties empty, so the getters return their defaults.
            // Other read errors are logged, and whatever was loaded is kept.
            this.mProperties.loadFromXML(in);
        }
        catch(FileNotFoundException e) {
            //Ignore: This exception is an expected result when the file has
            //not been created yet
        }
        catch(IOException ex){
            Logger.e(TAG, "Could not load properties from XML", ex);
        }
    }

    public String getFileName() { return mXMLFile.getAbsolutePath(); }

    @Override
    public synchronized String getMagellanID() {
        String magellanID = this.mProperties.getProperty(MAGELLAN_ID_KEY);
        if (magellanID == null)
            magellanID = "";

        return magellanID;
    }

    @Override
    public synchronized String getDeviceToken() {
        String deviceToken = this.mProperties.getProperty(DEVICE_TOKEN_KEY);
        if (deviceToken == null)
            deviceToken = "";

        return deviceToken;
    }

    @Override
    public synchronized String getUserToken() {
        // Returns null when no user token has been stored, unlike the other getters.
        return this.mProperties.getProperty(USER_TOKEN_KEY);
    }

    @Override
    public synchronized void setRegistrationDetails(String magellanID,
                                                    String deviceToken, String userToken) {
        // Properties rejects null values with NullPointerException, so magellanID and deviceToken
        // must not be null.
        mProperties.setProperty(MAGELLAN_ID_KEY, magellanID);
        mProperties.setProperty(DEVICE_TOKEN_KEY, deviceToken);

        // A null or empty user token keeps the one already stored rather than clearing it.
        if((userToken != null) && (!userToken.isEmpty()))
            mProperties.setProperty(USER_TOKEN_KEY, userToken);

        // Rewrites the whole property set. If the write fails, the in-memory values are still
        // changed and the getters return them.
        try (FileOutputStream out = new FileOutputStream(this.mXMLFile)) {
            //Save the registration details
            this.mProperties.storeToXML(out, null);
        }
        catch(IOException ex) {
            Logger.e(TAG, "Could not save registration details", ex);
        }
    }

	@Override
	public void clearRegistrationDetails() {
	}
}
