package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * This class is the action fired if there is a change in the server endpoint. This will cause the given
 * directory to be deleted. The class implements the MobileManager.OnValueChangeAction interface
 */

public class ServerEndpointChangedAction implements MobileManager.OnValueChangeAction{

    /**
     * The whole directory is removed when the server endpoint changes. Null means there is nothing
     * to delete.
     */
    private File directory;

    public ServerEndpointChangedAction(File directory) {
        this.directory=directory;
    }

    @Override
    public void action() {

        try {
            if (directory != null) {
                // Deletes recursively, including the directory itself.
                FileUtils.deleteDirectory(directory);
            }
        } catch(IOException ex) {
            IxnozoSDKLogger.error(this, "Error deleting directory: " + directory.toString(), ex);
        }
    }

}
