/*
 * Checks whether the device can do fingerprint authentication and prepares the crypto object the
 * fingerprint prompt needs. isFingerprintSupported stores the FingerprintManager and a status
 * message, which are read later through the getters. When support is confirmed, setupKeyAndCipher
 * creates an AES key in the Android keystore that requires user authentication, then builds an
 * encrypting cipher bound to it. generateCipher reads the keyStore field, so generateKey must run
 * first. Keystore, cipher and permission errors are wrapped in TouchIDAuthException.
 */
package com.ge.dig.sws.grid.core;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class TouchIDAuth {

    private static final String KEY_NAME = "fingerprintKey";
    private static final String ANDROID_KEYSTORE_NAME = "AndroidKeyStore";
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private Context context;
    /**
     * Reason from the last support check; null before any check has run.
     */
    private String message;

    public TouchIDAuth(Context context) {
        this.context = context;
    }

    public boolean isFingerprintSupported() throws TouchIDAuthException {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            // Checks run in the order hardware, enrolled fingerprints, secure lock screen, so the
            // message names the first unmet requirement. A device with a sensor but no enrolled
            // finger gets "No fingerprint configured.".
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                message = "Fingerprint authentication not supported";
                IxnozoSDKLogger.trace(this, message);
                return false;
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                message = "No fingerprint configured.";
                IxnozoSDKLogger.trace(this, message);
                return false;
            } else if (!keyguardManager.isKeyguardSecure()) {
                message = "Secure lock screen not enabled";
                IxnozoSDKLogger.trace(this, message);
                return false;
            } else {
                message = "Fingerprint is supported and configured";
                IxnozoSDKLogger.trace(this, message);
                return true;
            }
        } catch (SecurityException se) {
            // The fingerprint calls throw SecurityException when the permission is missing; it is
            // rethrown wrapped.
            throw new TouchIDAuthException(se);
        }
    }

    public void setupKeyAndCipher() throws TouchIDAuthException {
        if(isFingerprintSupported()) {
            generateKey();
            Cipher cipher = generateCipher();
            // Left null when fingerprints are unsupported, so callers must check getCryptoObject
            // before passing it on.
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
        }
    }

    public void generateKey() throws TouchIDAuthException {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_NAME);
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_NAME);

            // Initialize the KeyStore
            keyStore.load(null);

            // Generating under the same alias replaces any earlier key. Requiring user
            // authentication means the key works only through a cipher unlocked by a successful
            // fingerprint check.
            KeyGenParameterSpec keySpecs = new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            keyGenerator.init(keySpecs);
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | CertificateException | IOException ex) {
            throw new TouchIDAuthException(ex);
        }
    }

    public Cipher generateCipher() throws TouchIDAuthException {
        try {
            // The AES/CBC/PKCS7Padding transformation must match the block mode and padding the
            // key was created with, or init fails.
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                UnrecoverableKeyException | KeyStoreException ex) {
            throw new TouchIDAuthException(ex);
        }
    }

    public String getMessage() {
        return message;
    }

    public FingerprintManager getFingerprintManager() {
        return fingerprintManager;
    }


    public FingerprintManager.CryptoObject getCryptoObject() {
        return cryptoObject;
    }

}
