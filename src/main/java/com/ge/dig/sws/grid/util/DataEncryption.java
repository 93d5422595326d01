package com.ge.dig.sws.grid.util;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.IOException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class facilitates in secure storing of objects provided by the developer.
 */
public class DataEncryption {

    private static final String KEY_NOT_PROVIDED = "Data Key is not provided.";
    private final SecureStorageRequirements secureStorageRequirements;
    private static final String AES128 = "AES";
    private static final int SIXTEEN_BYTES = 16;
    private final byte[] deviceID;

    public DataEncryption(final SecureStorageRequirements secureStorageRequirements) {
        this.secureStorageRequirements = secureStorageRequirements;
        if ( secureStorageRequirements != null ) {
            deviceID = secureStorageRequirements.getDeviceID();
            if ( deviceID == null ) {
                IxnozoSDKLogger.error(getClass().getName(),
                        "Unable to create encryption key. Device Unique ID is empty.");
                throw new NullPointerException("Unable to create encryption key. Device Unique ID is empty.");
            }
        } else {
            IxnozoSDKLogger.error(getClass().getName(), "Secure Storage Requirements are not provided.");
            throw new NullPointerException("Secure Storage Requirements are not provided.");
        }
    }

    /**
     * Generating private key for encryption from the device ID
     *
     * @return key if succeeded
     */
    private Key generateKey() {

        final byte[] key = Arrays.copyOf(deviceID, SIXTEEN_BYTES);
        return new SecretKeySpec(key, AES128);

    }

    public void encryptData(final String key, final String data) {
        encryptData(key, data, null);
    }

    /**
     * Encrypt and store the data,key pair
     *
     * @param key,
     * @param data,
     * @param promptToRead, This is the prompt message to be displayed when it is being read from storage.
     */
    public void encryptData(final String key, final String data, final String promptToRead) {

        validateKey(key);

        if ( data == null ) {
            IxnozoSDKLogger.error(getClass().getName(), "Data is not provided.");
            throw new NullPointerException("Data is not provided.");
        }

        if ( promptToRead == null ) {
            IxnozoSDKLogger.info(getClass().getName(), "PromptToRead is not provided.");
        }

        try {

            final Key aesKey = generateKey();

            final Cipher cipher = Cipher.getInstance(AES128);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            final byte[] encrypted = cipher.doFinal(data.getBytes());

            final ConfigurationFileManager configFileManager = new ConfigurationFileManager(
                    secureStorageRequirements.getStoragePropertiesFile());

            if ( promptToRead != null ) {
                configFileManager.writeWithPrompt(key, true,
                        ByteArrayHexStringConverter.byteArrayToHexString(encrypted, SIXTEEN_BYTES), promptToRead);
            } else {
                configFileManager.write(key, true,
                        ByteArrayHexStringConverter.byteArrayToHexString(encrypted, SIXTEEN_BYTES));
            }

        } catch (final Exception e) {
            IxnozoSDKLogger.error(this, "Error encrypting data.", e);
            throw new IllegalStateException("Error encrypting data.", e);
        }

    }

    /**
     * Retrieve and decrypt data
     *
     * @param key Key to retrieve/decrypt the value for
     * @return Returns the data as String
     */
    public String decryptData(final String key) throws IOException {

        if ( key == null ) {
            IxnozoSDKLogger.error(getClass().getName(), KEY_NOT_PROVIDED);
            throw new NullPointerException(KEY_NOT_PROVIDED);
        }

        final ConfigurationFileManager configFileManager = new ConfigurationFileManager(
                secureStorageRequirements.getStoragePropertiesFile());

        // Check if there is an entry for this key
        if ( !configFileManager.contains(String.valueOf(key.hashCode())) ) {
            return null;
        }

        try {
            final Key aesKey = generateKey();
            final Cipher cipher = Cipher.getInstance(AES128);
            cipher.init(Cipher.DECRYPT_MODE, aesKey);

            final String hexStringData = configFileManager.read(String.valueOf(key.hashCode()));
            if ( hexStringData == null ) {
                return hexStringData;
            }
            final byte[] originalencrypted = ByteArrayHexStringConverter.hexStringToByteArray(hexStringData,
                    SIXTEEN_BYTES);
            final byte[] decrypted = cipher.doFinal(originalencrypted);
            return new String(decrypted);
        } catch (final Exception e) {
            IxnozoSDKLogger.error(getClass().getName(), "Error decrypting data.", e);
        }

        return null;
    }

    /**
     * If Data was saved with, Prompt message then only it can be read.
     *
     * @param key Key to retrieve the prompt for
     * @return Returns the prompt message.
     * @throws IOException
     */
    public String readPrompt(final String key) throws IOException {

        validateKey(key);

        final ConfigurationFileManager configFileManager = new ConfigurationFileManager(
                secureStorageRequirements.getStoragePropertiesFile());

        return configFileManager.readPrompt(key, true);

    }


    /**
     * Updates the prompt with the one provided by the user
     *
     * @param key           The key for which the data has to be updated with new prompt
     * @param promptMessage The promt message provided by the user.
     * @throws IOException
     */
    public void replacePrompt(final String key, final String promptMessage) throws IOException {

        validateKey(key);

        final ConfigurationFileManager configFileManager = new ConfigurationFileManager(
                secureStorageRequirements.getStoragePropertiesFile());

        configFileManager.replacePrompt(key, true, promptMessage);

    }

    /**
     * Delete the key value pair in the config file.
     *
     * @param key to delete from key-value storage
     * @throws IOException
     */
    public void deleteKey(final String key) throws IOException {

        validateKey(key);

        final ConfigurationFileManager configFileManager = new ConfigurationFileManager(
                secureStorageRequirements.getStoragePropertiesFile());

        configFileManager.remove(String.valueOf(key.hashCode()));

    }

    private void validateKey(final String key) {
        if ( key == null ) {
            IxnozoSDKLogger.error(getClass().getName(), KEY_NOT_PROVIDED);
            throw new NullPointerException(KEY_NOT_PROVIDED);
        }
    }


}
