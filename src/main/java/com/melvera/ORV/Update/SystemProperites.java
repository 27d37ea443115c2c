/*
 * Reads Android system properties through reflection on the framework class
 * android.os.SystemProperties and its static get(String) method. The constructor looks up the
 * method once and only logs if the lookup fails. getValue calls that method and returns an empty
 * string when the call fails.
 */
package com.melvera.ORV.Update;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperites {
    private static final String TAG = "SystemProperties";
    Class mSystemProperties;
    private Method mSystemProperitesMethod;

    public SystemProperites(Context context) {

        try {
            mSystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");

            Class[] paramTypes = {String.class};
            mSystemProperitesMethod = mSystemProperties.getMethod("get", paramTypes);

        } catch(UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        } catch (ClassNotFoundException cnf) {
            Log.e(TAG,cnf.getMessage());
        } catch (SecurityException se) {
            Log.e(TAG,se.getMessage());
        } catch (NoSuchMethodException nsm) {
            Log.e(TAG,nsm.getMessage());
        } catch (IllegalArgumentException ia) {
            Log.e(TAG,ia.getMessage());
        }
    }

    public String getValue(String systemPropertyString) {
        String systemString = "";
        try {
            // Because get is static, the receiver passed to invoke is ignored.
            systemString = (String) mSystemProperitesMethod.invoke(mSystemProperties,systemPropertyString);
        }catch (IllegalArgumentException ie) {
            Log.e(TAG,ie.getMessage());
        } catch (IllegalAccessException ae) {
            Log.e(TAG,ae.getMessage());
        } catch (InvocationTargetException id) {
            Log.e(TAG, "Failed to read system property " + systemPropertyString, id);
        }
        return systemString;
    }
}
