package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.EML.ShadowEngine;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native licensing client behind LicensingClientInstance (libEML, not in this
 * repository) and its licensing server: createInstance hands back the client's Java face; the
 * server refuses every request the app sends (a device's registration, the licences asked for):
 * the request's handler gets the answer with LoginFailed, and no licence. Nothing is ever granted.
 */
@Implements(LicensingClientInstance.class)
public class ShadowLicensingClientInstance {
    private static final Map<Integer, ILicensingClientResponseHandler> sHandlers = new HashMap<Integer, ILicensingClientResponseHandler>();
    private static int sNextStub = 1;

    @Implementation
    protected static LicensingClientInstance createInstance() {
        return ShadowEngine.face(LicensingClientInstance.class);
    }

    /** The handler the request's adapter stands for. */
    private static ILicensingClientResponseHandler handler(ILicensingClientResponseHandler.NativeAdapter adapter) {
        try {
            Field nativeID = ILicensingClientResponseHandler.NativeAdapter.class.getDeclaredField("mNativeID");
            nativeID.setAccessible(true);
            synchronized (ShadowLicensingClientInstance.class) {
                return sHandlers.get(nativeID.getInt(adapter));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void sendRegisterPNDRequest(String userToken, String productID, String modelNumber, String modelName,
            String cmApiKey, long firstFix, ILicensingClientResponseHandler.NativeAdapter responseHandler) {
        handler(responseHandler).onLicensingServerAuthenticateResponse(ShadowEngine.face(LicensingServerAuthenticateResponse.class));
    }

    @Implementation
    protected void sendGetLicensesRequest(ILicensingClientResponseHandler.NativeAdapter responseHandler) {
        handler(responseHandler).onLicensingServerGetLicensesResponse(ShadowEngine.face(LicensingServerGetLicensesResponse.class));
    }

    /** The native side of a response handler: which handler a request's answer goes to. */
    @Implements(ILicensingClientResponseHandler.NativeAdapter.class)
    public static class ShadowNativeAdapter {
        @Implementation
        protected static int createNativeStub(ILicensingClientResponseHandler responseHandler) {
            synchronized (ShadowLicensingClientInstance.class) {
                sHandlers.put(sNextStub, responseHandler);
                return sNextStub++;
            }
        }

        @Implementation
        protected static void destroyNativeStub(int nativeID) {
            synchronized (ShadowLicensingClientInstance.class) {
                sHandlers.remove(nativeID);
            }
        }
    }

    /** The server's answer to a registration: refused. */
    @Implements(LicensingServerAuthenticateResponse.class)
    public static class ShadowAuthenticateResponse {
        @Implementation
        protected LicensingClientErrorCodes getErrorCode() {
            return LicensingClientErrorCodes.LoginFailed;
        }
    }

    /** The server's answer to a request for the licences: refused, none. */
    @Implements(LicensingServerGetLicensesResponse.class)
    public static class ShadowGetLicensesResponse {
        @Implementation
        protected LicensingClientErrorCodes getErrorCode() {
            return LicensingClientErrorCodes.LoginFailed;
        }
    }
}
