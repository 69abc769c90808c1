// Stand-in for com.multidots.fingerprintauth.FingerPrintAuthCallback (the FingerPrintAuthHelper
// library, not served by any registry): what LockActivity hears from FingerPrintAuthHelper.
package com.multidots.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerPrintAuthCallback {

    void onNoFingerPrintHardwareFound();

    void onNoFingerPrintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /**
     * errorCode is AuthErrorCodes.CANNOT_RECOGNIZE_ERROR (456) for a finger that was read
     * but not recognised, otherwise the FingerprintManager error or help code.
     */
    void onAuthFailed(int errorCode, String errorMessage);
}
