/*
 * Java face of a licensing client whose work is done in native methods. Each public send method
 * takes an ILicensingClientResponseHandler, swaps it for the handler's NativeAdapter, and passes
 * every other argument unchanged to a private native overload of the same name. Instances come
 * from the native createInstance or the private id constructor, never from a public constructor,
 * and the id is kept in mNativeID. The static initializer calls initIDs before any other member
 * can run, and finalize calls checkRelease before clearing the id. Lifetime is also handled
 * through retain, release and logRefCount from ReferenceCountable.
 */
package com.quanotra.AppUtils.InAppStore.LicensingClient;

public final class LicensingClientInstance implements com.quanotra.Common.ReferenceCountable {
  /**
   * Static factory implemented natively. The class has no public constructor, so code outside it
   * gets instances from this method or from shared_from_this.
   */
  public static native LicensingClientInstance createInstance();

  /**
   * Stores the given id without calling any native setup. It is private, so no outside Java code
   * can build an instance this way.
   */
  private LicensingClientInstance(int nativeID) {
    mNativeID = nativeID;
  }

  /**
   * Runs when the garbage collector finalizes the object. checkRelease is called first, while
   * mNativeID still holds the id, and only then is the field set to 0, so any later call through
   * this object sees 0 rather than the old id.
   */
  @Override
  protected void finalize() {
    checkRelease();
    mNativeID = 0;
  }

  /**
   * Passes the nine strings through unchanged and replaces the handler with
   * responseHandler.getNativeAdapter(). Overload resolution picks the private native version
   * because its last parameter is the NativeAdapter type. A null responseHandler throws
   * NullPointerException here, before any native code runs.
   */
  public void sendAddUserRequest(String                            userName,
                                 String                            password,
                                 String                            firstName,
                                 String                            lastName,
                                 String                            countryCode,
                                 String                            languageCode,
                                 String                            applicationID,
                                 String                            applicationVersion,
                                 String                            cmApiKey,
                                 ILicensingClientResponseHandler   responseHandler)
  {
    sendAddUserRequest(userName,
                       password,
                       firstName,
                       lastName,
                       countryCode,
                       languageCode,
                       applicationID,
                       applicationVersion,
                       cmApiKey,
                       responseHandler.getNativeAdapter());
  }

  /**
   * Same forwarding as sendAddUserRequest, but modelNumber, modelName and the long firstFix take
   * the place of the application fields. firstFix is handed on as the same long value.
   */
  public void sendAddUserPNDRequest(String                            userName,
                                    String                            password,
                                    String                            firstName,
                                    String                            lastName,
                                    String                            countryCode,
                                    String                            languageCode,
                                    String                            modelNumber,
                                    String                            modelName,
                                    String                            cmApiKey,
                                    long                              firstFix,
                                    ILicensingClientResponseHandler   responseHandler)
  {
    sendAddUserPNDRequest(userName,
                          password,
                          firstName,
                          lastName,
                          countryCode,
                          languageCode,
                          modelNumber,
                          modelName,
                          cmApiKey,
                          firstFix,
                          responseHandler.getNativeAdapter());
  }

  /**
   * Forwards the credentials, application fields and cmApiKey as given and converts the handler to
   * its NativeAdapter, so a null handler fails with NullPointerException before the native call.
   */
  public void sendAuthenticateRequest(String                            userName,
                                      String                            password,
                                      String                            applicationID,
                                      String                            applicationVersion,
                                      String                            cmApiKey,
                                      ILicensingClientResponseHandler   responseHandler)
  {
    sendAuthenticateRequest(userName,
                            password,
                            applicationID,
                            applicationVersion,
                            cmApiKey,
                            responseHandler.getNativeAdapter());
  }

  /**
   * Model-based variant of sendAuthenticateRequest that takes modelNumber, modelName and firstFix
   * instead of applicationID and applicationVersion. The arguments keep their order when
   * forwarded.
   */
  public void sendAuthenticatePNDRequest(String                             userName,
                                        String                             password,
                                        String                             modelNumber,
                                        String                             modelName,
                                        String                             cmApiKey,
                                        long                               firstFix,
                                        ILicensingClientResponseHandler    responseHandler)
  {
    sendAuthenticatePNDRequest(userName,
                               password,
                               modelNumber,
                               modelName,
                               cmApiKey,
                               firstFix,
                               responseHandler.getNativeAdapter());
  }

  /**
   * No argument is checked in Java. The five strings and the converted handler go straight to the
   * native overload.
   */
  public void sendGetStoreConfigRequest(String                            languageCode,
                                        String                            applicationID,
                                        String                            applicationVersion,
                                        String                            deviceClass,
                                        String                            capabilities,
                                        ILicensingClientResponseHandler   responseHandler)
  {
    sendGetStoreConfigRequest(languageCode,
                              applicationID,
                              applicationVersion,
                              deviceClass,
                              capabilities,
                              responseHandler.getNativeAdapter());
  }

  /**
   * Takes only the handler, so nothing but the NativeAdapter is passed on.
   */
  public void sendGetLicensesRequest(ILicensingClientResponseHandler responseHandler) {
    sendGetLicensesRequest(responseHandler.getNativeAdapter());
  }

  /**
   * Forwards the product id, receipt type and receipt text as given, together with the converted
   * handler.
   */
  public void sendAddPurchaseRequest(String                             productID,
                                     String                             receiptType,
                                     String                             receipt,
                                     ILicensingClientResponseHandler    responseHandler)
  {
    sendAddPurchaseRequest(productID,
                           receiptType,
                           receipt,
                           responseHandler.getNativeAdapter());
  }

  /**
   * Same parameter list and forwarding as sendAddPurchaseRequest, but it reaches the separate
   * native sendRegisterPurchasesRequest.
   */
  public void sendRegisterPurchasesRequest(String                             productID,
                                           String                             receiptType,
                                           String                             receipt,
                                           ILicensingClientResponseHandler    responseHandler)
  {
    sendRegisterPurchasesRequest(productID,
                                 receiptType,
                                 receipt,
                                 responseHandler.getNativeAdapter());
  }

  /**
   * Forwards a userToken, the product and model fields, and firstFix in one call. Unlike the add
   * and authenticate wrappers, it takes a userToken instead of userName and password.
   */
  public void sendRegisterPNDRequest(String userToken,
                                     String productID,
                                     String modelNumber,
                                     String modelName,
                                     String cmApiKey,
                                     long   firstFix,
                                     ILicensingClientResponseHandler responseHandler) {
    sendRegisterPNDRequest(userToken, productID, modelNumber, modelName, cmApiKey, firstFix, responseHandler.getNativeAdapter());
  }

  //
  // native methods
  //
  private static native void initIDs();

  /**
   * Native counterpart of the public wrapper. Because it is private, callers must go through the
   * wrapper, which is where the handler is turned into a NativeAdapter.
   */
  private native void sendAddUserRequest(String                                       userName,
                                         String                                       password,
                                         String                                       firstName,
                                         String                                       lastName,
                                         String                                       countryCode,
                                         String                                       languageCode,
                                         String                                       applicationID,
                                         String                                       applicationVersion,
                                         String                                       cmApiKey,
                                         ILicensingClientResponseHandler.NativeAdapter responseHandler);

  private native void sendAddUserPNDRequest(String                                       userName,
                                            String                                       password,
                                            String                                       firstName,
                                            String                                       lastName,
                                            String                                       countryCode,
                                            String                                       languageCode,
                                            String                                       modelNumber,
                                            String                                       modelName,
                                            String                                       cmApiKey,
                                            long                                         firstFix,
                                            ILicensingClientResponseHandler.NativeAdapter responseHandler);

  private native void sendAuthenticateRequest(String                                       userName,
                                              String                                       password,
                                              String                                       applicationID,
                                              String                                       applicationVersion,
                                              String                                       cmApiKey,
                                              ILicensingClientResponseHandler.NativeAdapter responseHandler);

  private native void sendAuthenticatePNDRequest(String                                       userName,
                                                 String                                       password,
                                                 String                                       modelNumber,
                                                 String                                       modelName,
                                                 String                                       cmApiKey,
                                                 long                                         firstFix,
                                                 ILicensingClientResponseHandler.NativeAdapter responseHandler);


  private native void sendGetStoreConfigRequest(String                                       languageCode,
                                                String                                       applicationID,
                                                String                                       applicationVersion,
                                                String                                       deviceClass,
                                                String                                       capabilities,
                                                ILicensingClientResponseHandler.NativeAdapter  responseHandler);

  /**
   * Receives only the adapter produced by the public sendGetLicensesRequest.
   */
  private native void sendGetLicensesRequest(ILicensingClientResponseHandler.NativeAdapter responseHandler);

  private native void sendAddPurchaseRequest(String                                        productID,
                                              String                                       receiptType,
                                              String                                       receipt,
                                              ILicensingClientResponseHandler.NativeAdapter responseHandler);

  private native void sendRegisterPurchasesRequest(String                                        productID,
                                              String                                       receiptType,
                                              String                                       receipt,
                                              ILicensingClientResponseHandler.NativeAdapter responseHandler);

  /**
   * Takes the same argument order as the public sendRegisterPNDRequest, with the adapter last.
   */
  private native void sendRegisterPNDRequest(String userToken,
                                             String productID,
                                             String modelNumber,
                                             String modelName,
                                             String cmApiKey,
                                             long firstFix,
                                             ILicensingClientResponseHandler.NativeAdapter responseHandler);

  /**
   * The class keeps no Java-side record of sent requests, so this call takes no arguments and acts
   * only on native state.
   */
  public native void cancelAllRequests();

  /**
   * Private and called only from finalize, so no other code can trigger it.
   */
  private native void checkRelease();

  /**
   * Compares with another instance in native code instead of through equals, which this class does
   * not override.
   */
  public native boolean isSameAs(LicensingClientInstance rhs);

  /**
   * Returns a LicensingClientInstance produced natively. To tell whether two such objects match,
   * use isSameAs.
   */
  public native LicensingClientInstance shared_from_this();

  /**
   * Each of the three setters takes a single string named srv and passes it straight to native
   * code. Nothing is stored on the Java side.
   */
  public native void setServerURL(String srv);

  public native void setDeviceId(String srv);

  public native void setDeviceToken(String srv);

  //
  // internal field
  //
  private int mNativeID;

  //
  // class loading code
  //
  static {
    // Runs once when the class is initialized, before any instance exists and before a static
    // method such as createInstance can return. Every other native method can therefore rely on
    // initIDs having run.
    initIDs();
  }

  /**
   * ReferenceCountable hooks implemented in native code. Java keeps no count of its own.
   */
  @Override
  public native void logRefCount();

  @Override
  public native void release();

  @Override
  public native void retain();
}
