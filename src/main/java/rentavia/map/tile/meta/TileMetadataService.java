/*
 * Keeps an in-memory map from GIS name to subarea manifest. The map is filled lazily from per-GIS
 * subarea_manifest.json files, and from the versions in the Couchbase document tile_information
 * when a file yields nothing. Most methods that read or change the map are synchronized on the one
 * shared instance, so a reload and an edit can't interleave. checkVersions compares the document's
 * versions for a GIS with its manifest; on any difference it copies them over and notifies a
 * callback, then reports which client-sent versions fall outside the supported range. The four
 * subarea-editing methods change the manifest in memory and then write it straight back to its
 * JSON file.
 */
package rentavia.map.tile.meta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import rentavia.common.CbDocumentManager;
import rentavia.common.RentaviaProperties;
import rentavia.map.tile.model.CouchbaseDocumentResponse;
import rentavia.map.tile.model.ExtendedSubareaWithFilesMap;
import rentavia.map.tile.model.InvalidVersionRangeException;
import rentavia.map.tile.model.Subarea;
import rentavia.map.tile.model.SubareaManifest;
import rentavia.map.tile.model.SyncRequestVersion;
import rentavia.map.tile.model.TileInformation;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.FileUtil;
import rentavia.util.JsonUtil;
import rentavia.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileMetadataService {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object rather than a partly initialised one.
     */
    private static volatile TileMetadataService instance;
    /**
     * Keyed by GIS name, including a null key when tile_information has no gisList; it is reached
     * under this instance's lock through the synchronized methods.
     */
    final Map<String, SubareaManifest> manifestMap = new HashMap<>();
    CbDocumentManager cbDocumentManager = new CbDocumentManager(RentaviaProperties.instance().isCouchbaseSecure());
    MapTileUtility mapTileUtility = MapTileUtility.getInstance();

    private final Logger log = LoggerFactory.getLogger(getClass());

    private TileMetadataService() {

    }

    public static TileMetadataService getInstance() {
        if (instance != null) {
            return instance;
        } else {
            // Checked again under the class lock because two threads can both pass the unlocked
            // check; only the first one creates the instance.
            synchronized (TileMetadataService.class) {
                if (instance == null) {
                    instance = new TileMetadataService();
                }
                return instance;
            }
        }
    }

    /**
     * When gisName has no manifest yet, the whole map is reloaded. The result can still be null if
     * the GIS is absent from tile_information or the reload failed, since that failure is only
     * logged.
     */
    public synchronized SubareaManifest getSubareaManifestData(String gisName) {
        initSubareaManifestMapIfNecessary(map -> map.get(gisName) == null);
        return manifestMap.get(gisName);
    }

    /**
     * Read-only view over the manifest's subarea map, so later additions or removals show through
     * to the caller.
     */
    public Collection<Subarea> getSubareas(String gisName) {
        return Collections.unmodifiableCollection(getSubareaManifestData(gisName).getSubareas().values());
    }

    /**
     * Fetches tile_information and, for every GIS listed, replaces whatever manifest is in memory
     * with the one read from disk. An unreadable document ends the load with an IOException before
     * the map is touched.
     */
    public synchronized void initializeSubareaManifest() throws IOException {
        Map<String, TileInformation> tileInformationMap = getTileInformationMap();
        if (tileInformationMap == null) {
            throw new IOException("Unable to read document: tile_information");
        }
        for (Map.Entry<String, TileInformation> entry : tileInformationMap.entrySet()) {
            manifestMap.put(entry.getKey(), readSubareaManifestFromFile(entry.getKey()));
            // A null read means no usable file, so a fresh manifest is built from the document's
            // versions and saved, letting the next load find a file.
            if (manifestMap.get(entry.getKey()) == null) {
                createSubareaManifest(entry.getKey(), entry.getValue());
            }
        }
    }

    private SubareaManifest readSubareaManifestFromFile(String gisName) throws IOException {
        return FileUtil.readFromJsonFileOrBackup(new File(PathUtil.joinPath(mapTileUtility.getParentDirectoryPath(), gisName, "subarea_manifest.json")), SubareaManifest.class);
    }

    private void createSubareaManifest(String gisName, TileInformation tileInformation) {
        SubareaManifest manifest = new SubareaManifest();
        // Only the version numbers come from the document. The manifest is put into the map before
        // saving because the save reads it from there.
        manifest.setVersions(tileInformation);
        manifestMap.put(gisName, manifest);
        saveSubareaManifestToFile(gisName);
    }

    /**
     * Serialises the in-memory manifest for gisName. An IOException is logged and swallowed, so
     * callers carry on as if the write succeeded. This method is not synchronized itself, but
     * every caller in this class holds the lock.
     */
    public void saveSubareaManifestToFile(String gisName) {
        try {
            FileUtil.putJsonFileWithBackup(JsonUtil.toJsonWithoutEscapes(manifestMap.get(gisName)), PathUtil.joinPath(mapTileUtility.getParentDirectoryPath(gisName), "subarea_manifest.json"));
        } catch (IOException e) {
            log.error("An io exception occurred while putting back file: subarea_manifest.json", e);
        }
    }

    /**
     * Reads the document afresh on every call and returns null when the response or its body is
     * missing.
     */
    public synchronized Map<String, TileInformation> getTileInformationMap() {
        CouchbaseDocumentResponse couchbaseDocumentResponse = cbDocumentManager.getDocument("tile_information");
        try {
            if (couchbaseDocumentResponse != null) {
                JSONObject body = couchbaseDocumentResponse.getBody();
                if (body != null) {
                    Map<String, TileInformation> tileInformationMap = new HashMap<>();
                    // isNull is true both when gisList is absent and when it is JSON null; the
                    // whole body then becomes one TileInformation under a null key. Example: a
                    // body with tdv 3 and no gisList gives a single entry under null, while a
                    // gisList holding gisName "a" with tileInfo tdv 3 gives an entry under "a".
                    if (body.isNull("gisList")) {
                        tileInformationMap.put(null, JsonUtil.fromJsonWithoutEscapes(body.toString(), TileInformation.class));
                    } else {
                        JSONArray gisList = body.getJSONArray("gisList");
                        for (int i = 0; i < gisList.length(); i++) {
                            JSONObject currentGis = gisList.getJSONObject(i);
                            // A repeated gisName overwrites the earlier entry; a missing gisName
                            // or tileInfo throws JSONException.
                            tileInformationMap.put(
                                    currentGis.getString("gisName"),
                                    JsonUtil.fromJsonWithoutEscapes(
                                            currentGis.getJSONObject("tileInfo").toString(),
                                            TileInformation.class));
                        }
                    }
                    return tileInformationMap;
                }
            } else {
                log.error("There was an error while requesting document: tile_information");
            }
        } catch (JSONException e) {
            // Malformed JSON surfaces as an unchecked exception rather than as a null result.
            throw new RuntimeException("JSON parsing error", e);
        }
        return null;
    }

    public Set<String> getGisNames() {
        return getTileInformationMap().keySet();
    }

    public synchronized long getTdv() {
        initSubareaManifestMapIfNecessary(Map::isEmpty);
        // With several GISs, this takes the value from whichever manifest the HashMap iterates
        // first. 1 is the fallback when the map is still empty after the reload attempt; the four
        // getters below follow the same pattern.
        return manifestMap.values().stream().findFirst().map(SubareaManifest::getTdv).orElseGet(() -> {
            log.error("Unable to retrieve tiles cache TILE_DATA_VERSION, the subarea manifest was null");
            return 1L;
        });
    }

    public synchronized long getCodv() {
        initSubareaManifestMapIfNecessary(Map::isEmpty);
        return manifestMap.values().stream().findFirst().map(SubareaManifest::getCodv).orElseGet(() -> {
            log.error("Unable to retrieve tiles cache CONNECTIVITY_DATA_VERSION, the subarea manifest was null");
            return 1L;
        });
    }

    public synchronized long getSdv() {
        initSubareaManifestMapIfNecessary(Map::isEmpty);
        return manifestMap.values().stream().findFirst().map(SubareaManifest::getSdv).orElseGet(() -> {
            log.error("Unable to retrieve tiles cache SEARCH_DATA_VERSION, the subarea manifest was null");
            return 1L;
        });
    }

    public synchronized long getAidv() {
        initSubareaManifestMapIfNecessary(Map::isEmpty);
        return manifestMap.values().stream().findFirst().map(SubareaManifest::getAidv).orElseGet(() -> {
            log.error("Unable to retrieve tiles cache ASSET_INFO_DATA_VERSION, the subarea manifest was null");
            return 1L;
        });
    }

    public synchronized long getMdv() {
        initSubareaManifestMapIfNecessary(Map::isEmpty);
        return manifestMap.values().stream().findFirst().map(SubareaManifest::getMdv).orElseGet(() -> {
            log.error("Unable to retrieve tiles cache MAP_DATA_VERSION, the subarea manifest was null");
            return 1L;
        });
    }

    /**
     * The predicate decides whether to reload. A failed reload logs only the message, and any
     * manifests put before the failure stay in the map.
     */
    private synchronized void initSubareaManifestMapIfNecessary(Predicate<Map<String, SubareaManifest>> predicate) {
        if (predicate.test(manifestMap)) {
            try {
                initializeSubareaManifest();
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Throws when tile_information or its entry for gisName is missing. Each
     * getSubareaManifestData call below may itself trigger a reload.
     */
    public List<SyncRequestVersion> checkVersions(String sTdv, String sCodv, String sSdv, String sMdv, String sAidv, String gisName, Consumer<String> updateSyncTileCache) throws InvalidVersionRangeException {
        Map<String, TileInformation> tileInformationMap = getTileInformationMap();
        TileInformation tileInformation = tileInformationMap == null ? null : tileInformationMap.get(gisName);
        if (tileInformation == null) {
            throw new InvalidVersionRangeException("No tile information available for GIS: " + gisName);
        }
        boolean versionDiff = false;

        // Every version is compared (no short-circuit) so that each difference gets logged
        versionDiff |= versionsDifferent(tileInformation.getMdv(), getSubareaManifestData(gisName).getMdv(), "MAP_DATA_VERSION");
        // The component data version is checked against the fixed value 1, matching the reset to 1
        // below.
        versionDiff |= versionsDifferent(1, getSubareaManifestData(gisName).getCdv(), "COMPONENT_DATA_VERSION");
        versionDiff |= versionsDifferent(tileInformation.getTdv(), getSubareaManifestData(gisName).getTdv(), "TILE_DATA_VERSION");
        versionDiff |= versionsDifferent(tileInformation.getCodv(), getSubareaManifestData(gisName).getCodv(), "CONNECTIVITY_DATA_VERSION");
        versionDiff |= versionsDifferent(tileInformation.getSdv(), getSubareaManifestData(gisName).getSdv(), "SEARCH_DATA_VERSION");
        versionDiff |= versionsDifferent(tileInformation.getAidv(), getSubareaManifestData(gisName).getAidv(), "ASSET_INFO_DATA_VERSION");

        // On any difference, all versions are copied from the document into the in-memory manifest
        // and CDV is reset to 1 before the callback receives gisName.
        if (versionDiff) {
            getSubareaManifestData(gisName).setVersions(tileInformation);
            getSubareaManifestData(gisName).setCdv(1L);
            updateSyncTileCache.accept(gisName);
        }

        // Collects each client version that falls outside the range supported by the document's
        // version; an empty list means every requested version is supported.
        List<SyncRequestVersion> unsupportedList = new ArrayList<SyncRequestVersion>();

        verifyVersionRange(new SyncRequestVersion("tdv", "Tile Data Version (TDV)", sTdv), tileInformation.getTdv(), unsupportedList);
        verifyVersionRange(new SyncRequestVersion("codv", "Connectivity Data Version (CODV)", sCodv), tileInformation.getCodv(), unsupportedList);
        verifyVersionRange(new SyncRequestVersion("sdv", "Search Data Version (SDV)", sSdv), tileInformation.getSdv(), unsupportedList);
        verifyVersionRange(new SyncRequestVersion("mdv", "Map Data Version (MDV)", sMdv), tileInformation.getMdv(), unsupportedList);
        verifyVersionRange(new SyncRequestVersion("aidv", "Asset Info Data Version (AIDV)", sAidv), tileInformation.getAidv(), unsupportedList);

        return unsupportedList;
    }

    private boolean versionsDifferent(long responseVersion, long metaVersion, String versionType) {
        if (responseVersion != metaVersion) {
            log.info("Updated tiles cache version on the server {} :{} != metadata:{}",
                    versionType,
                    responseVersion,
                    metaVersion);
            return true;
        }
        return false;
    }

    private void verifyVersionRange(SyncRequestVersion version, long tileCacheVersion, List<SyncRequestVersion> unsupportedList) {
        // Any result other than WITHIN_RANGE, whatever its kind, marks the version unsupported.
        if (version.checkConfiguredVersionInRange(tileCacheVersion) != SyncRequestVersion.CompareResult.WITHIN_RANGE) {
            unsupportedList.add(version);
        }
    }

    public synchronized void updateSubareaInManifest(ExtendedSubareaWithFilesMap subarea, String gisName) {
        // The subarea ID must already be in the manifest; a missing one yields null here and the
        // setters below throw.
        Subarea subareaToUpdate = getSubareaManifestData(gisName).getSubareas().get(subarea.getSubareaId());

        subareaToUpdate.setSeq(subarea.getSeq());
        subareaToUpdate.setExtractedSize(subarea.getExtractedSize());
        subareaToUpdate.setTimeStamp(subarea.getTimeStamp());
        subareaToUpdate.setCompletedTimeStamp(subarea.getCompletedTimeStamp());

        saveSubareaManifestToFile(gisName);
    }

    public synchronized void removeSubareasFromManifest(String gisName, String[] subareaIds) {
        Map<String, Subarea> currentSubareaList = getSubareaManifestData(gisName).getSubareas();

        for (String subareaIdToRemove : subareaIds) {
            // IDs not in the manifest are skipped silently by Map.remove.
            currentSubareaList.remove(subareaIdToRemove);
        }

        saveSubareaManifestToFile(gisName);
    }

    public synchronized void addNewSubareasToManifest(String gisName, String[] newSubareaIds) {
        Map<String, Subarea> currentSubareaList = getSubareaManifestData(gisName).getSubareas();

        for (String newSubareaId : newSubareaIds) {
            // IDs are trimmed and start at seq 0 with size 0. putIfAbsent leaves an existing entry
            // and its progress untouched; for example, " a1 " and "a1" together add a single entry
            // a1.
            Subarea newSubarea = new Subarea(newSubareaId.trim(), 0L, 0L);

            currentSubareaList.putIfAbsent(newSubarea.getSubareaId(), newSubarea);
        }

        saveSubareaManifestToFile(gisName);
    }

    public synchronized void clearManifestSubarea(String gisName, String subareaId) {
        // Resets seq and extracted size to 0 but keeps both timestamps; the subarea must already
        // exist or the setters throw.
        Subarea currentSubarea = getSubareaManifestData(gisName).getSubareas().get(subareaId);

        currentSubarea.setSeq(0L);
        currentSubarea.setExtractedSize(0L);

        saveSubareaManifestToFile(gisName);
    }

    /**
     * Returns -1 when the document, or its entry for this GIS name, is missing.
     */
    public long getSeqMaxFromTileInformationDocument(String gisName) {
        Map<String, TileInformation> tileInformationMap = getTileInformationMap();
        TileInformation tileInformation = tileInformationMap == null ? null : tileInformationMap.get(gisName);

        if (tileInformation != null) {
            return tileInformation.getSeqMax();
        } else {
            return -1;
        }
    }
}
