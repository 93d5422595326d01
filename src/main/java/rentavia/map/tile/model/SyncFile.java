/*
 * Tracks one ZIP file of a subarea through synchronization: its name, size and checksum, a
 * downloaded flag with the temporary path, an extracted flag, and any extraction failure message.
 * With no constructor, a new instance starts not downloaded and not extracted, with size 0 and
 * null strings.
 */
package rentavia.map.tile.model;

import rentavia.util.StringUtil;

/**
 * Contains information on file being synchronized.
 */
public class SyncFile {
    private String filename;
    /**
     * File download size in bytes
     */
    private long downloadSize;
    private String checksum;
    /**
     * Subarea ID to which this file belongs
     */
    private String associatedSubareaId;
    /**
     * Whether file has been downloaded
     */
    private boolean downloaded;
    /**
     * Temporary path at which file was downloaded
     */
    private String downloadedFilePath;
    /**
     * Whether file has been extracted
     */
    private boolean extracted;

    /**
     * Any non-blank message here makes isSuitableForExtraction return false, even while downloaded
     * stays true.
     */
    private String extractionFailureMessage;

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(final long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    public String getAssociatedSubareaId() {
        return associatedSubareaId;
    }

    public void setAssociatedSubareaId(final String associatedSubareaId) {
        this.associatedSubareaId = associatedSubareaId;
    }

    /**
     * Stays true after a failed extraction; isSuitableForExtraction tells the two cases apart.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * True only when the file is downloaded and the failure message is blank according to
     * StringUtil.isBlank. Setting a failure message therefore removes a downloaded file from the
     * extraction candidates until the message is cleared.
     */
    public boolean isSuitableForExtraction() {
        return downloaded && StringUtil.isBlank(extractionFailureMessage);
    }

    public void setDownloaded(final boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getDownloadedFilePath() {
        return downloadedFilePath;
    }

    public void setDownloadedFilePath(final String downloadedFilePath) {
        this.downloadedFilePath = downloadedFilePath;
    }

    public boolean isExtracted() {
        return extracted;
    }

    public void setExtracted(final boolean extracted) {
        this.extracted = extracted;
    }

    public String getExtractionFailureMessage() {
        return extractionFailureMessage;
    }

    public void setExtractionFailureMessage(String extractionFailureMessage) {
        this.extractionFailureMessage = extractionFailureMessage;
    }
}
