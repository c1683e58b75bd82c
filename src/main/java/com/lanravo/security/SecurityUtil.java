/*
 * Derives a fingerprint and a build fact for security checks: hashSignature appends the app's
 * signing certificates to a token and passes the bytes to sha256, which returns 64 lowercase hex
 * characters, while getLanravoSecure reads the debuggable flag. Both read the context held by
 * LanravoApplicationDelegate, so that context must be set first.
 */
package com.lanravo.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lanravo.LanravoApplicationDelegate;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * A hash of the token with the app's signing certificates.
     */
    @SuppressWarnings("deprecation")
    public static String hashSignature(String token) {
        Context context = LanravoApplicationDelegate.getContext();
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        // getBytes uses the platform default charset, and a null token throws NullPointerException
        // before any lookup.
        byte[] bytes = token.getBytes();
        source.write(bytes, 0, bytes.length);
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // With no certificates the hash covers the token alone, the same as after a failed
            // package lookup.
            if (signatures != null) {
                for (Signature signature : signatures) {
                    byte[] certificate = signature.toByteArray();
                    source.write(certificate, 0, certificate.length);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the token alone is hashed
        }
        return sha256(source.toByteArray());
    }

    /**
     * Whether the app is a release build: not debuggable.
     */
    public static boolean getLanravoSecure() {
        return (LanravoApplicationDelegate.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // %02x pads each byte to two digits and prints negatives unsigned, so byte -1
                // becomes "ff" and 32 digest bytes give 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
