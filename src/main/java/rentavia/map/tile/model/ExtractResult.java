/*
 * Gathers the outcome of an extraction: the search files found, failed extracts as string maps,
 * and successful extracts plus a chunk of sync files, both keyed by string. The three collections
 * start empty and are returned live, while searchFiles stays null until set.
 */
package rentavia.map.tile.model;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExtractResult {
    /**
     * Null until setSearchFiles is called, unlike the other fields.
     */
    private Collection<File> searchFiles;
    private Set<Map<String, String>> badExtracts = new HashSet<>();
    private Map<String, SyncFile> successfulExtracts = new HashMap<>();
    private Map<String, SyncFile> syncFileChunk = new HashMap<>();

    public Set<Map<String, String>> getBadExtracts() {
        return badExtracts;
    }

    public void setBadExtracts(Set<Map<String, String>> badExtracts) {
        this.badExtracts = badExtracts;
    }

    public Map<String, SyncFile> getSuccessfulExtracts() {
        return successfulExtracts;
    }

    public void setSuccessfulExtracts(Map<String, SyncFile> successfulExtracts) {
        this.successfulExtracts = successfulExtracts;
    }

    public Map<String, SyncFile> getSyncFileChunk() {
        return syncFileChunk;
    }

    public void setSyncFileChunk(Map<String, SyncFile> syncFileChunk) {
        this.syncFileChunk = syncFileChunk;
    }

    public void setSearchFiles(Collection<File> searchFiles) {
        this.searchFiles = searchFiles;
    }

    public Collection<File> getSearchFiles() {
        return searchFiles;
    }
}
