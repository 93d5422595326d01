/*
 * Collects failed downloads and failed extracts, each recorded as a string map. Both sets start
 * empty, and the getters return the live sets so callers can add entries directly.
 */
package rentavia.map.tile.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadAndExtractResult {
    private Set<Map<String, String>> badDownloads = new HashSet<>();
    private Set<Map<String, String>> badExtracts = new HashSet<>();

    public Set<Map<String, String>> getBadDownloads() {
        return badDownloads;
    }

    public void setBadDownloads(Set<Map<String, String>> badDownloads) {
        this.badDownloads = badDownloads;
    }

    public Set<Map<String, String>> getBadExtracts() {
        return badExtracts;
    }

    public void setBadExtracts(Set<Map<String, String>> badExtracts) {
        this.badExtracts = badExtracts;
    }
}
