// Stand-in for com.multidots.fingerprintauth.AuthErrorCodes (the FingerPrintAuthHelper library,
// not served by any registry): the error codes that FingerPrintAuthHelper passes to
// FingerPrintAuthCallback.onAuthFailed.
package com.multidots.fingerprintauth;

public final class AuthErrorCodes {

    /** The failure code for a finger that the sensor read but did not recognise. */
    public static final int CANNOT_RECOGNIZE_ERROR = 456;
}
