package com.ge.dig.sws.grid.platform;

import java.io.File;

/**
 * Represent the platform specific details, which can be used to access certain data present in platform
 * based on the requirement.
 *
 */
public interface PlatformContext {

    /**
     * return the File data type
     * @return {@link File}
     */
    File getFilesDir();
}
