package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * Result of a licensing server request, as the response's getErrorCode() gives it. NetworkError
 * also stands for a request that got no response.
 */
public enum LicensingClientErrorCodes {
  Success,
  NetworkError,
  LoginFailed
}
