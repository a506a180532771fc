/*
 * Writes the app's signing certificate hashes to the debug log, one line per signature, as Base64
 * of the SHA-1 digest without line breaks.
 */
package com.prilarel.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private static final String TAG = Utils.class.getCanonicalName();

    /** Logs the SHA-1 hash of each certificate the app is signed with, in Base64. */
    public static void logKeyHash(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Missing signatures are logged and end the call instead of looping over null.
            if (info.signatures == null) {
                Log.d(TAG, "no signatures");
                return;
            }
            for (Signature signature : info.signatures) {
                // The algorithm name SHA resolves to SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no SHA digest: " + e.getMessage());
        }
    }
}
