// Stand-in for com.multidots.fingerprintauth.FingerPrintAuthHelper (the FingerPrintAuthHelper
// library, not served by any registry): listens for a fingerprint through
// android.hardware.fingerprint.FingerprintManager and tells a FingerPrintAuthCallback.
package com.multidots.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerPrintAuthHelper {

    private final Context context;
    private final FingerPrintAuthCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    /**
     * Checks the Android version, the sensor and the enrolled fingers (telling the callback and
     * returning when one is missing), then listens until a result arrives or stopAuth() is called.
     * No crypto object is used, so onAuthSuccess receives null.
     */
    @SuppressWarnings("deprecation")
    public void startAuth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.onNoFingerPrintRegistered();
            return;
        }
        stopAuth();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onAuthSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthFailed(AuthErrorCodes.CANNOT_RECOGNIZE_ERROR, "Cannot recognize the fingerprint.");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthFailed(errorCode, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthFailed(helpCode, String.valueOf(helpString));
            }
        }, null);
    }

    /** Stops listening; nothing happens if no authentication is running. */
    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
