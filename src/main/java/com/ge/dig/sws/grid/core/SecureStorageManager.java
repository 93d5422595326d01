/*
 * Stores secrets through a DataEncryption built from the injected requirements, and can tie an
 * entry to a prompt when TouchID is supported. On read, a stored prompt marks the entry as
 * TouchID-protected: TouchID support and owner validation run before decryption. Entries without a
 * prompt are decrypted at once. Read results go to a SecureStorageTaskComplete callback as a
 * success flag, an error text and the data, which is null on failure. Deletion reports its outcome
 * as a boolean instead.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.DataEncryption;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Implementation of {@link com.ge.dig.sws.grid.core.SecureStorage}.
 * Protecting data using {@link com.ge.dig.sws.grid.util.DataEncryption}.
 *
 */
public class SecureStorageManager implements SecureStorage {

    /**
     * These texts are passed to callbacks as the error string, so callers may see them verbatim.
     */
    private static final String TOUCH_ID_NOT_SUPPORTED = "TouchID is not supported. ";
    private static final String PROMPT_ARGUMENT_ILLEGAL = "Illegal Prompt argument: " + TOUCH_ID_NOT_SUPPORTED;
    private static final String PROMPT_RETRIEVE_ERROR = "Error Retrieving prompt. ";
    private static final String INCORRECT_OWNER = "Incorrect Owner. ";
    private static final String DATA_DECRYPTION_ERROR = "Unable to decrypt data. ";

    private TouchID touchID;
    private DataEncryption dataEncryption;

    @Inject
    public SecureStorageManager(SecureStorageRequirements secureStorageRequirements, TouchID touchID) {

        // Encryption is built per manager from the requirements rather than injected itself.
        this.dataEncryption = new DataEncryption(secureStorageRequirements);
        this.touchID = touchID;
    }

    @Override
    public void saveData(String key, String secret) {
        // Stores no prompt, so a later retrieveData decrypts without TouchID.
        dataEncryption.encryptData(key, secret);
    }

    @Override
    public void saveDataWithPrompt(String key, String secret, String prompt) throws IllegalArgumentException {
        // Support is checked before storing, so prompt-protected entries are only written while
        // TouchID is available.
        if (!touchID.isSupported()) {
            IxnozoSDKLogger.error(this, PROMPT_ARGUMENT_ILLEGAL);
            throw new IllegalArgumentException(PROMPT_ARGUMENT_ILLEGAL);
        }

        dataEncryption.encryptData(key, secret, prompt);
    }

    @Override
    public void retrieveData(final String key, final SecureStorageTaskComplete callback) {
        try {
            // A non-null prompt is the only marker that the entry needs TouchID.
            String prompt = dataEncryption.readPrompt(key);

            if (prompt != null) { //Must be a touchID prompt
                doTouchIDValidation(prompt, key, callback);

            }
            else {
                callbackWithDecryptedData(key, callback); //No prompt stored for this key
            }

        } catch (IOException ioException) {
            IxnozoSDKLogger.error(this, PROMPT_RETRIEVE_ERROR, ioException);
            // A failure to read the prompt ends the call with no data and no decryption attempt.
            callback.onComplete(false, PROMPT_RETRIEVE_ERROR, null);
        }
    }

    @Override
    public void retrieveDataWithPrompt (final String key, final String prompt, final SecureStorageTaskComplete callback) {
        try {
            String existingPrompt = dataEncryption.readPrompt(key);

            if (existingPrompt != null) { //Touch ID requires prompt replacement

                // The new prompt is written before validation runs, so it stays stored even if
                // validation then fails.
                dataEncryption.replacePrompt(key, prompt);

                doTouchIDValidation(prompt, key, callback);

            }
            else {
                // For entries saved without a prompt, the given prompt is neither stored nor
                // shown.
                callbackWithDecryptedData(key, callback); //No prompt no replacement
            }
        } catch (IOException ioException) {
            // An IOException from either readPrompt or replacePrompt ends up here.
            IxnozoSDKLogger.error(this, "Unable to replace prompt", ioException);
            callback.onComplete(false, "Error when replacing prompt. ", null);
        }

    }

    @Override
    public boolean deleteData(final String key) {
        try {
            // Any IOException becomes false; no exception reaches the caller.
            dataEncryption.deleteKey(key);
            return true;

        } catch (IOException ioException) {
            IxnozoSDKLogger.error(this, "Unable to delete key", ioException);
            return false;
        }
    }

    private void callbackWithDecryptedData(final String key, SecureStorageTaskComplete callback) {
        try {
            // On an IOException the callback gets false with DATA_DECRYPTION_ERROR and null data.
            String data = dataEncryption.decryptData(key);
            callback.onComplete (true, null, data);

        } catch (IOException ioException) {
            IxnozoSDKLogger.error(this, DATA_DECRYPTION_ERROR, ioException);
            callback.onComplete(false, DATA_DECRYPTION_ERROR, null);
        }
    }

    private void doTouchIDValidation(String prompt,final String key,final SecureStorageTaskComplete callback) {
        // Support is checked again at read time, so a prompt-protected entry cannot be read once
        // TouchID is unavailable.
        if (!touchID.isSupported()) {
            callback.onComplete(false, TOUCH_ID_NOT_SUPPORTED, null);
            return;
        }

        touchID.validate(prompt, new TouchIDCallback() {
            @Override
            public void onComplete(boolean success, boolean owner, String error) {
                // The owner flag alone decides the outcome; decryption happens only when it is
                // true.
                if (!owner) {
                    // Inside the anonymous callback, this refers to the TouchIDCallback, so the
                    // log entry is tagged with it rather than with the manager.
                    IxnozoSDKLogger.error(this, INCORRECT_OWNER);
                    callback.onComplete(false, INCORRECT_OWNER, null);
                }
                else {
                    SecureStorageManager.this.callbackWithDecryptedData(key, callback);
                }
            }
        });
    }
}
