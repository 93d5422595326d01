/*
 * Supplies secure storage with a device ID and a properties file location. The ID is built at most
 * once per instance and cached in mac: a random UUID is saved under key "sid" in a properties file
 * inside filesDir and read back on later calls, then prefixed with the configured server endpoint
 * and turned into bytes. The storage file falls back to a configured path when null was passed to
 * the constructor.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.SecureStorageRequirements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

class DefaultSecureStorageRequirements implements SecureStorageRequirements {

    /**
     * Cached result of getDeviceID; stays null if an IOException interrupts the first attempt, so
     * the next call tries again.
     */
    private byte[] mac = null;
    private File secStorageFile;
    private File filesDir;

    DefaultSecureStorageRequirements(File secStorageFile,
                                     File filesDir) {
        this.secStorageFile = secStorageFile;
        this.filesDir = filesDir;
    }

    @Override
    public byte[] getDeviceID() {

        if (mac == null) {

            FileInputStream fileInputStream = null;
            FileWriter fw = null;

            try {
                File thingsDir = filesDir;
                File uuidFile = new File(thingsDir, "pmss.pm");
                Properties p = new Properties();
                // A fresh UUID is made on every uncached call but only kept when the file is new;
                // when the file exists, load overwrites "sid" with the stored value.
                UUID id = UUID.randomUUID();
                p.put("sid", id.toString());

                if (!uuidFile.exists()) {
                    // Make sure the dir exists ...
                    if (thingsDir.mkdirs() || thingsDir.exists()) {
                        if (uuidFile.createNewFile()) {
                            fw = new FileWriter(uuidFile);
                            p.store(fw, "");
                        } else {
                            IxnozoSDKLogger.error(this, "Unable to create UUID file!");
                        }
                    } else {
                        IxnozoSDKLogger.error(this, "Unable to create UUID dir!");
                    }
                } else {
                    fileInputStream = new FileInputStream(uuidFile);
                    p.load(fileInputStream);
                }

                mac = (IxnozoMobileConfiguration.getServerEndpoint() + p.getProperty("sid")).getBytes();

            } catch (IOException e) {
                IxnozoSDKLogger.error(this, e.getLocalizedMessage(), e);
            } finally {
                // At most one of the two streams is opened per call; each is closed on its own so
                // a close failure is only logged.
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        IxnozoSDKLogger.error(this, e.getMessage(), e);
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        IxnozoSDKLogger.error(this, e.getMessage(), e);
                    }
                }
            }
        }

        return mac;
    }

    @Override
    public File getStoragePropertiesFile() {
        // Resolved lazily and then kept for later calls.
        if (secStorageFile == null) {
            secStorageFile = new File(IxnozoMobileConfiguration.secureStoragePropertiesFilename);
        }
        return secStorageFile;
    }
}
