/*
 * Copies bundled Android assets onto the file system, checks which names sit at the asset root,
 * and deletes copied trees. The copy walks an asset path recursively. A path that lists no
 * children is treated as a file and streamed to the destination; otherwise a matching directory is
 * created and each child is copied in turn. The public operations report success or the
 * IOException through an AssetsCallback instead of throwing.
 */
package com.ge.dig.sws.grid.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.PMAssetsManager;
import com.ge.dig.sws.grid.util.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PMAssetsManagerImpl implements PMAssetsManager {

    private final Context context;

    @Inject
    public PMAssetsManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Checks only names at the top level of the assets root; a name inside a subfolder, or any
     * listing error, yields false.
     */
    @Override
    public boolean isFilePresent(String assetName) {

        boolean found = false;
        try {
            List<String> items = Arrays.asList(context.getResources().getAssets().list(""));
            found = items.contains(assetName);
            IxnozoSDKLogger.debug(this, assetName + ": present: " + found);

        } catch (IOException e) {
            IxnozoSDKLogger.error(this, assetName + ": Error while finding file!", e);
        }
        return found;
    }

    /**
     * The destination gets a trailing separator so that relative asset paths can be appended
     * directly; the callback receives true with null, or false with the IOException that stopped
     * the copy.
     */
    @Override
    public void copyAssets(String from, String destPath, AssetsCallback assetsCallback) {

        String to = URLUtil.addSeperatorAtTheEnd(destPath);

        boolean onComplete = true;
        IOException exception = null;
        try {
            copyAssets(from, to);
        } catch (IOException e) {
            onComplete = false;
            exception = e;
            IxnozoSDKLogger.error(this, "Error while copying the assets!", e);
        }
        assetsCallback.onComplete(onComplete, exception);
    }


    /**
     * Example: copying "web" to "/data/x/" when it lists a.html and css creates /data/x/web,
     * copies web/a.html to /data/x/web/a.html, then recurses into web/css. Each asset path is
     * appended to the destination, so the source layout is recreated under it.
     */
    private void copyAssets(String from, String to) throws IOException {
        String assets[] = context.getResources().getAssets().list(from);

        if (assets.length == 0) {
            copyFile(from, to);
        } else {

            File dir = new File(to + from);


            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    IOException e = new IOException("Unable to create dir: " + from);
                    IxnozoSDKLogger.error(this, "Error while creating directory.", e);
                    throw e;
                }
            }

            for (int i = 0; i < assets.length; ++i) {
                // An empty from means the asset root, so its children get no leading slash.
                String prefix = "";
                if (!from.equals(""))
                    prefix = from + "/";
                String path = prefix + assets[i];
                copyAssets(path, to);
            }
        }
    }


    /**
     * Streams in 8192-byte chunks to the same relative path under to; the parent directory must
     * already exist, and the recursive walk creates it before copying a folder's children.
     */
    private void copyFile(String filename, String to) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            IxnozoSDKLogger.trace(this, "copying file: " + filename);
            in = assetManager.open(filename);
            String newFileName = to + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Exception in while copying a file! ", e);
            throw e;
        } finally {
            // Each stream is closed on its own, so a failure closing the input still lets the
            // output close; close errors are logged, not thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    IxnozoSDKLogger.error(this, "Error in closing input stream.", e);
                }
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    IxnozoSDKLogger.error(this, "Error in closing output stream.", e);
                }
            }
        }
    }

    /**
     * Empties the directory and then deletes the directory itself; because of the &&
     * short-circuit, the directory's own delete is attempted only when every child was removed.
     */
    @Override
    public void removeAssets(String fromPath, AssetsCallback assetsCallback) {
        String path = URLUtil.addSeperatorAtTheEnd(fromPath);
        File file = new File(path);
        if (!file.exists()) {
            IOException e = new IOException("Asset not found!");
            IxnozoSDKLogger.debug(this, "Asset not found on given path.", e);
            assetsCallback.onComplete(false, e);
            return;
        }
        if (deleteAssets(file) && file.delete()) {
            IxnozoSDKLogger.debug(this, "Removed asset successfully.");
            assetsCallback.onComplete(true, null);
        } else {
            IOException e = new IOException("Unable to delete assets!");
            IxnozoSDKLogger.error(this, "Unable to delete assets.", e);
            assetsCallback.onComplete(false, e);
        }
    }


    /**
     * Depth-first: a subdirectory is emptied before its own delete is attempted, and failures are
     * recorded without stopping the loop. listFiles returns null for a plain file, so a file
     * argument counts as successfully emptied.
     */
    private boolean deleteAssets(File file) {
        boolean success = true;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    success &= deleteAssets(f);
                if (!f.delete()) {
                    success = false;
                    IxnozoSDKLogger.error(this, "Unable to delete " + f);
                }
            }
        }
        return success;
    }

}
