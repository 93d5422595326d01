/*
 * Supplies the Android-specific device identifier and properties file used by secure storage. The
 * constructor makes sure a key exists in the Android keystore under a fixed alias: an AES/GCM
 * secret key on API 23 and above, or an RSA key pair with a self-signed certificate below that.
 * getDeviceID reads that key's encoded bytes, falls back to the bytes of ANDROID_ID, and caches
 * the result. getStoragePropertiesFile creates the properties file in the app's files directory on
 * first use and caches it. Failures are logged rather than thrown.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

/**
 * Implementation of SecureStorageRequirements interface. This is an interface to components that will be
 * implemented differently on the individual OS platforms.
 * Here the Interface is implemented differently for Android keystore and Android Secret Key
 */

public class SecureStorageRequirementsImpl implements SecureStorageRequirements {

    /**
     * Alias shared by key creation and by getKey, so both must use the same value.
     */
    private final String aliasKey = "pm_secure_storage_keystore_key";
    private static final String propertyFileName = "secureStorage.properties";
    /**
     * Cached device ID, filled on the first getDeviceID call that produces a value.
     */
    private byte deviceID[] = null;
    private File propFile = null;
    private Context androidContext;
    /**
     * Stays null if the keystore instance could not be obtained; getKey checks for this.
     */
    private KeyStore mKeyStore;
    private final String androidKeyStore = "AndroidKeyStore";

    public SecureStorageRequirementsImpl(Context androidContext){
        this.androidContext = androidContext;
        // Runs key creation up front so the key already exists when getDeviceID first reads it.
        createKeyIfRequired();
    }

    /**
     * Gets deviceId as a byte array
     */
    @Override
    public byte[] getDeviceID() {
        // The ID is worked out once per instance; later calls return the cached array.
        if(deviceID == null) {
            byte [] devID = null;

            try {
                devID = getKey();
            } catch (KeyStoreException ex) {
                IxnozoSDKLogger.error(this, "keystore error", ex);
            } catch (UnrecoverableEntryException ex) {
                IxnozoSDKLogger.error(this, "UnrecoverableEntryException error", ex);
            } catch (NoSuchAlgorithmException ex) {
                IxnozoSDKLogger.error(this, "NoSuchAlgorithmException error", ex);
            }

            // Only a null result triggers the fallback; the ANDROID_ID string is converted with
            // the platform default charset.
            if (devID == null) {
                devID = Settings.Secure.getString(androidContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID).getBytes();
            }

            deviceID = devID;
        }
        return deviceID;
    }

    /**
     *
     * @return File object pointing to secureStorage.properties file
     */
    @Override
    public File getStoragePropertiesFile() {
        // On IOException the field is reset to null, so the next call tries again.
        if(propFile == null) {
            try {
                propFile = new File(androidContext.getFilesDir(), propertyFileName);

                // createNewFile returns false when the file already exists; the existing file is
                // still kept and returned.
                if ( !propFile.createNewFile() ) {
                    IxnozoSDKLogger.error(this, "Secure storage file already exists");
                }
            } catch (IOException ex) {
                IxnozoSDKLogger.error(this, "Unable to create a file for secure storage!", ex);
                propFile = null;
            }
        }
        return propFile;
    }

    /**
     * creates key.
     */
    private void createKeyIfRequired() {
        try {
            mKeyStore = KeyStore.getInstance(androidKeyStore);
        } catch (KeyStoreException ex) {
            IxnozoSDKLogger.error(this, " Exiting function: unable to get hold of keystore!", ex);
            return;
        }

        try {
            // The Android keystore must be loaded before it is queried; if loading fails,
            // containsAlias below throws KeyStoreException, which is caught and logged.
            mKeyStore.load(null, null);
        } catch (IOException ex) {
            IxnozoSDKLogger.error(this, "unable to create key in keystore!", ex);
        } catch (NoSuchAlgorithmException ex) {
            IxnozoSDKLogger.error(this, "unable to create key in keystore!", ex);
        } catch (CertificateException ex) {
            IxnozoSDKLogger.error(this, "unable to create key in keystore!", ex);
        }

        try {
            // A key is generated only when the alias is absent, so repeated construction reuses
            // the same key.
            if (!mKeyStore.containsAlias(aliasKey)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore);
                    generateKey(keyGenerator);
                } else {
                    generateKeyPair();
                }
            }
        } catch (KeyStoreException ex) {
            IxnozoSDKLogger.error(this, "unable to create key in keystore!", ex);
        } catch (NoSuchAlgorithmException ex) {
            IxnozoSDKLogger.error(this, "unable to create key in keystore!", ex);
        } catch (NoSuchProviderException ex) {
            IxnozoSDKLogger.error(this, "unable to create key in keystore!", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            IxnozoSDKLogger.error(this, "unable to create key in keystore!", ex);
        }
    }

    /**
     * generates key.
     * @param keyGenerator
     * @throws InvalidAlgorithmParameterException
     */
    private void generateKey(KeyGenerator keyGenerator) throws InvalidAlgorithmParameterException {

        // The key is for encryption and decryption in GCM mode without padding; turning off
        // randomized encryption lets callers supply their own IV.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec
                .Builder(aliasKey, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build();

        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
    }

    /**
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     */
    private void generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException {

        // The certificate is valid from now until ten years from now.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, +10);

        // The self-signed certificate has subject "CN=" plus the alias and serial number 10.
        KeyPairGeneratorSpec keyPairSpec = new KeyPairGeneratorSpec.Builder(androidContext)
                .setAlias(aliasKey)
                .setSubject(new X500Principal("CN=" + aliasKey))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, androidKeyStore);
        keyPairGenerator.initialize(keyPairSpec);

        keyPairGenerator.generateKeyPair();
    }

    /**
     * Retrieves key from key store.
     * @throws KeyStoreException
     * @throws UnrecoverableEntryException
     * @throws NoSuchAlgorithmException
     */
    private byte[] getKey() throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException {
        // An empty array is not null, so getDeviceID caches it instead of falling back to
        // ANDROID_ID.
        if (mKeyStore == null) return new byte[0];
        KeyStore.Entry entry = mKeyStore.getEntry(aliasKey, null);
        // A key pair entry holds no secret key, so null lets getDeviceID fall back to ANDROID_ID.
        if (entry != null && !(entry instanceof KeyStore.SecretKeyEntry)) return null;
        KeyStore.SecretKeyEntry secretEntry = (KeyStore.SecretKeyEntry) entry;
        // No entry gives an empty array; otherwise the key's encoding is returned as is, and a
        // null encoding makes getDeviceID use ANDROID_ID.
        return secretEntry != null && secretEntry.getSecretKey() != null ? secretEntry.getSecretKey().getEncoded() : new byte[0];
    }
}
