/*
 * Keeps SHA-512 password digests in a file handled by ConfigurationFileManager, with one entry per
 * user keyed by the decimal string of the username's hashCode. The constructor configures the
 * digester and creates the file if it is missing. storePassword adds a digest only for a new user.
 * updatePassword with an old password first checks it through validatePassword before writing the
 * new digest. contains, deletePassword and validatePassword look up the same key, and I/O errors
 * are logged and returned as false rather than thrown.
 */
package com.ge.dig.sws.grid.util;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.File;
import java.io.IOException;

import org.jasypt.digest.config.SimpleStringDigesterConfig;
import org.jasypt.util.password.ConfigurablePasswordEncryptor;

public class PWDEncryption {
    private final ConfigurationFileManager props;
    private final ConfigurablePasswordEncryptor encryptor;

    public PWDEncryption(File propsFile) {
        this.props = new ConfigurationFileManager(propsFile);
        this.encryptor = new ConfigurablePasswordEncryptor();
        this.encryptor.setAlgorithm("SHA-512");

        SimpleStringDigesterConfig digestConfig = new SimpleStringDigesterConfig();
        // Makes the jasypt digester skip Unicode normalization of its input, so the same text in a
        // different normalization form gives a different digest.
        digestConfig.setUnicodeNormalizationIgnored(true);
        this.encryptor.setConfig(digestConfig);

        setupPropertiesFile();
    }

    public boolean deletePassword(String username) {
        // Deleting a user who has no entry counts as success.
        if (!contains(username)) {
            return true;
        }

        try {
            props.remove(String.valueOf(username.hashCode()));
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Could not delete password for user.");
            return false;
        }

        return true;
    }

    public boolean storePassword(String username, String password) {
        return updatePassword(username, password, null);
    }

    public boolean updatePassword(String username, String newPassword, String oldPassword) {

        if (username == null) {
            IxnozoSDKLogger.error(this.getClass().getName(), "Username is not provided.");
            throw new NullPointerException("Username is not provided.");
        }

        if (newPassword == null) {
            IxnozoSDKLogger.error(this.getClass().getName(), "Password is not provided.");
            throw new NullPointerException("Password is not provided.");
        }

        // Without an old password only a first-time store is allowed; an existing user gets false
        // and keeps the stored digest.
        if (oldPassword == null) {
            if (!contains(username)) {
                return encryptPassword(username, newPassword);
            } else {
                return false;
            }
        }

        return replacePassword(username, oldPassword, newPassword);
    }

    public boolean validatePassword(String username, String password) {
        if (username == null || password == null) {
            return false;
        }

        String encrypted;
        try {
            encrypted = props.read(String.valueOf(username.hashCode()));
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Error validating password", e);
            return false;
        }
        // checkPassword digests the plain text with the same configuration and compares the result
        // with the stored value.
        return encryptor.checkPassword(password, encrypted);
    }

    public boolean contains(String username) {
        if (username == null) {
            return false;
        }
        try {
            return props.contains(String.valueOf(username.hashCode()));
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "properties missing the user!", e);
            return false;
        }
    }

    private boolean encryptPassword(String username, String plainText) {
        String encyrptedPassword = encryptor.encryptPassword(plainText);
        try {
            props.write(String.valueOf(username.hashCode()), encyrptedPassword);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "error encrypting password.", e);
            return false;
        }

        return true;
    }

    private boolean replacePassword(String username, String oldPlainText, String newPlainText) {
        // The old password must match the stored digest before the new one is written.
        if (validatePassword(username, oldPlainText)) {
            return encryptPassword(username, newPlainText);
        } else {
            String errorString = "Previous password is incorrect.";
            IxnozoSDKLogger.error(this.getClass().getName(), errorString);
            return false;
        }
    }

    private void setupPropertiesFile() {
        // A creation failure is only logged, so the constructor still returns normally.
        if (!props.exists()) {
            try {
                props.create();
            } catch (IOException e) {
                IxnozoSDKLogger.error(this.getClass().getName(), "initialization error!. ", e);
            }
        }
    }

}
