/*
 * Declares what secure storage needs: a device ID as bytes and the storage properties file.
 */
package com.ge.dig.sws.grid.util;

import java.io.File;

public interface SecureStorageRequirements {
	public byte[] getDeviceID();
	public File getStoragePropertiesFile();
}
