package rentavia.map.tile.model;

import java.io.File;
import java.util.Map;

/**
 * Outcome of downloading one chunk of sync files as a single archive. file stays null when the
 * download failed; statusCode stays 0 when no response was received.
 */
public class DownloadResult {
    private File file;
    private Map<String, SyncFile> syncFileChunk;
    private String url;
    private int statusCode;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Map<String, SyncFile> getSyncFileChunk() {
        return syncFileChunk;
    }

    public void setSyncFileChunk(Map<String, SyncFile> syncFileChunk) {
        this.syncFileChunk = syncFileChunk;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
