/*
 * Keeps one SyncJob per gis in memory and in a sync_job.json file under that gis's parent
 * directory, and decides how its sync files are grouped for download. getSyncJob fills the cache
 * lazily from the file or its backup, and creates a fresh job and directory when none can be read.
 * Every method that changes a job ends in saveSyncJob, which writes the JSON and only then updates
 * the cache. buildAndSaveSyncJob merges a server subarea response into the job, chunkSyncFiles
 * splits pending files into groups, and setSynchronizationStatusUponFinishing marks each cached
 * subarea COMPLETE or ERROR.
 */
package rentavia.map.tile.synchronization;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import rentavia.common.RentaviaProperties;
import rentavia.map.tile.model.DownloadAndExtractResult;
import rentavia.map.tile.model.ExtendedSubareaWithFilesMap;
import rentavia.map.tile.model.ExtendedSubareaWithFilesSet;
import rentavia.map.tile.model.SubareasResponse;
import rentavia.map.tile.model.SyncFile;
import rentavia.map.tile.model.SyncFileChunks;
import rentavia.map.tile.model.SyncJob;
import rentavia.map.tile.model.SynchronizationStatus;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.FileUtil;
import rentavia.util.JsonUtil;
import rentavia.util.PathUtil;
import rentavia.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncJobManager {
    private static final Logger log = LoggerFactory.getLogger(SyncJobManager.class);

    /**
     * Created eagerly and shared through getInstance, so the cache below is process-wide and the
     * synchronized methods all lock this one object.
     */
    private static SyncJobManager instance = new SyncJobManager();

    private MapTileUtility mapTileUtility = MapTileUtility.getInstance();
    /**
     * Maps a gis to its loaded SyncJob. It is filled by getSyncJob and saveSyncJob and is the only
     * source for getSyncJobList and setSynchronizationStatusUponFinishing, so jobs never requested
     * are not seen there.
     */
    private Map<String, SyncJob> syncJobCache = new HashMap<>();
    private RentaviaProperties rentaviaProperties = RentaviaProperties.instance();

    public static SyncJobManager getInstance() {
        return instance;
    }

    public synchronized void removeSubareas(String gis, List<String> subareaIdList) {
        SyncJob syncJob = getSyncJob(gis);
        syncJob.removeSubareas(subareaIdList);
        saveSyncJob(syncJob);
    }

    /**
     * Returns the requested ids that are not keys of the job's subareas. A blank gis compares
     * against all cached jobs combined; otherwise getSyncJob may first read or create the job
     * file. Duplicate ids in the input collapse, and the order follows the HashSet rather than the
     * input: ["a","b","a"] against synced {"b"} gives ["a"].
     */
    public synchronized List<String> getNotSynchronizedSubareasFromList(String gis, List<String> subareaIds) {
        Set<String> synchronizedSubareaIds;
        if (StringUtil.isBlank(gis)) {
            synchronizedSubareaIds = getSyncJobList().stream()
                    .flatMap(syncJob -> syncJob.getSubareas().keySet().stream())
                    .collect(Collectors.toSet());
        } else {
            synchronizedSubareaIds = getSyncJob(gis).getSubareas().keySet();
        }
        Set<String> requestedIds = new HashSet<>(subareaIds);
        requestedIds.removeAll(synchronizedSubareaIds);
        return new ArrayList<>(requestedIds);
    }

    private void putSyncJob(String json, String path) throws IOException {
        FileUtil.putJsonFileWithBackup(json, path);
    }

    /**
     * Writes first and caches only after the write succeeds. An IOException is logged rather than
     * thrown, so callers cannot tell whether the file was written.
     */
    synchronized void saveSyncJob(SyncJob syncJob) {
        try {
            String json = JsonUtil.toJsonWithoutEscapes(syncJob);
            String jobPath = getPathToFile(syncJob.getGis());
            putSyncJob(json, jobPath);
            syncJobCache.put(syncJob.getGis(), syncJob);
        } catch (IOException e) {
            log.error("An io exception occurred while putting back file: sync_job.json", e);
        }
    }

    /**
     * Looks in the cache first, then falls back to the file and then to a newly created job; see
     * initializeSyncJob.
     */
    public synchronized SyncJob getSyncJob(String gis) {
        SyncJob syncJob = syncJobCache.get(gis);
        if (syncJob == null) {
            syncJob = initializeSyncJob(gis);
        }
        return syncJob;
    }

    /**
     * A read failure is logged at debug level and, like a null result, becomes empty, which makes
     * initializeSyncJob recreate the job.
     */
    private Optional<SyncJob> readSyncJobFromFS(String gis) {
        try {
            return Optional.ofNullable(FileUtil.readFromJsonFileOrBackup(new File(PathUtil.joinPath(mapTileUtility.getParentDirectoryPath(gis), "sync_job.json")),
                    SyncJob.class));
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Creates the gis directory and an empty sync_job.json, then overwrites it with a new SyncJob
     * for the gis and caches it through saveSyncJob.
     */
    SyncJob recreateSyncJob(String gis) throws IOException {
        File file = new File(mapTileUtility.getParentDirectoryPath(gis));
        mapTileUtility.buildDirectory(file);
        mapTileUtility.createDirsAndFile(file.getAbsolutePath(), "sync_job.json");

        SyncJob syncJob = new SyncJob(gis);
        saveSyncJob(syncJob);
        return syncJob;
    }

    void resetSummaryForAttempt(SyncJob syncJob) {
        syncJob.setSummary(new DownloadAndExtractResult());
        saveSyncJob(syncJob);
    }

    /**
     * numAttempts is replaced by the given value while the total grows by exactly one per call, so
     * the total counts calls rather than summing the values passed.
     */
    void setSyncJobAttempts(int numAttempts, SyncJob syncJob) {
        syncJob.setNumAttempts(numAttempts);
        syncJob.setNumAttemptsTotal(syncJob.getNumAttemptsTotal() + 1);
        saveSyncJob(syncJob);
    }

    private String getPathToFile(String gis) {
        return PathUtil.joinPath(mapTileUtility.getParentDirectoryPath(gis), "sync_job.json");
    }

    void buildAndSaveSyncJob(SubareasResponse retrieveSyncFilesResponse, long seqMax, String gis) {
        SyncJob syncJob = getSyncJob(gis);
        // Starts from a copy of the existing subareas, so ids missing from the response are kept.
        // A returned id replaces its old entry wholesale, including its file map.
        Map<String, ExtendedSubareaWithFilesMap> subareaIdToSubareaMap = new HashMap<>(syncJob.getSubareas());

        for (ExtendedSubareaWithFilesSet subarea : retrieveSyncFilesResponse.getSubareas()) {
            Map<String, SyncFile> sfNameToSyncFileMap = new HashMap<>();
            Set<SyncFile> files = subarea.getFiles();
            // A subarea with null files is still stored, with an empty file map.
            if(files != null){
                for (SyncFile syncFile : files) {
                    syncFile.setAssociatedSubareaId(subarea.getSubareaId());
                    // Keyed by filename, so if a name repeats within one subarea, the last file
                    // seen wins.
                    sfNameToSyncFileMap.put(syncFile.getFilename(), syncFile);
                }
            }
            subareaIdToSubareaMap.put(subarea.getSubareaId(), new ExtendedSubareaWithFilesMap(subarea.getSubareaId(),
                    subarea.getStatusCode(), subarea.getStatusMessage(), subarea.getSeq(), subarea.getExtractedSize(),
                    sfNameToSyncFileMap, SynchronizationStatus.UNINITIALIZED, subarea.getTimeStamp()));
        }

        // Saves a new SyncJob built from the merged map and seqMax, which also replaces the cached
        // object for this gis.
        saveSyncJob(new SyncJob(subareaIdToSubareaMap, seqMax, gis));
    }

    /**
     * Unextracted files that are suitable for extraction are grouped by their downloaded file
     * path. Unextracted files that are not suitable are packed into download chunks. Files already
     * extracted go into neither group.
     */
    SyncFileChunks chunkSyncFiles(Collection<ExtendedSubareaWithFilesMap> subareas) {
        SyncFileChunks syncFileChunks = new SyncFileChunks();

        processDownloaded(subareas, syncFileChunks);
        processNotDownloaded(subareas, syncFileChunks);

        return syncFileChunks;
    }

    private void processNotDownloaded(Collection<ExtendedSubareaWithFilesMap> subareas, SyncFileChunks syncFileChunks) {
        Map<String, SyncFile> interimChunk = new HashMap<>();

        int chunkSizeInBytes = 0;
        int queryParamLength = 0;
        for (ExtendedSubareaWithFilesMap subarea : subareas) {
            for (SyncFile syncFile : subarea.getFiles().values()) {
                // Greedy packing. A chunk is closed before a file that would take it over either
                // limit, and that file starts the next chunk.
                if (!syncFile.isExtracted() && !syncFile.isSuitableForExtraction()) {
                    // we need to count one comma per name already in the chunk and the num characters
                    // in the actual names of files to ensure the current chunk adheres to the maximum query parameter length
                    int numberOfFileNames = interimChunk.size();
                    boolean requestWithinChunkSize = chunkSizeInBytes + syncFile.getDownloadSize() <= rentaviaProperties.getChunkSizeInBytes();
                    // One comma is counted per name after the first. With a limit of 11, two
                    // 5-character names give 1 + 10 = 11 and fit; a third gives 2 + 15 = 17 and
                    // starts a new chunk.
                    boolean requestWithinQueryLength = numberOfFileNames + queryParamLength + syncFile.getFilename().length() <= rentaviaProperties.getMaxQueryParamLength();
                    // Because of the isEmpty check, a file that alone exceeds either limit still
                    // gets a chunk of its own. With a 100-byte limit, sizes 60, 50 and 200 give
                    // the chunks [60], [50] and [200].
                    if ((!requestWithinChunkSize || !requestWithinQueryLength) && !interimChunk.isEmpty()) {
                        syncFileChunks.getNonDownloaded().add(interimChunk);
                        interimChunk = new HashMap<>();
                        chunkSizeInBytes = 0;
                        queryParamLength = 0;
                    }
                    interimChunk.put(syncFile.getFilename(), syncFile);
                    chunkSizeInBytes += syncFile.getDownloadSize();
                    queryParamLength += syncFile.getFilename().length();
                }
            }
        }
        // Adds the last, partly filled chunk.
        if (interimChunk.size() > 0) {
            syncFileChunks.getNonDownloaded().add(interimChunk);
        }
    }

    private void processDownloaded(Collection<ExtendedSubareaWithFilesMap> subareas, SyncFileChunks syncFileChunks) {
        for (ExtendedSubareaWithFilesMap subarea : subareas) {
            for (SyncFile syncFile : subarea.getFiles().values()) {
                if (!syncFile.isExtracted() && syncFile.isSuitableForExtraction()) {
                    // computeIfAbsent creates the group for a path on first use, so files that
                    // share one downloaded archive end up in the same map.
                    syncFileChunks.getDownloaded()
                            .computeIfAbsent(syncFile.getDownloadedFilePath(), k -> new HashMap<>())
                            .put(syncFile.getFilename(), syncFile);
                }
            }
        }
    }

    /**
     * Runs only over cached jobs. A subarea is COMPLETE only if every file is both downloaded and
     * extracted, so a subarea with no files also counts as COMPLETE.
     */
    void setSynchronizationStatusUponFinishing() {
        for (SyncJob syncJob : getSyncJobList()) {
            for (ExtendedSubareaWithFilesMap subarea : syncJob.getSubareas().values()) {
                boolean allFilesComplete = true;
                for (SyncFile syncFile : subarea.getFiles().values()) {
                    if (!syncFile.isDownloaded() || !syncFile.isExtracted()) {
                        allFilesComplete = false;
                        break;
                    }
                }
                if (allFilesComplete) {
                    subarea.setSynchronizationStatus(SynchronizationStatus.COMPLETE);
                } else {
                    subarea.setSynchronizationStatus(SynchronizationStatus.ERROR);
                }
            }
            saveSyncJob(syncJob);
        }
    }

    private SyncJob initializeSyncJob(String gis)
    {
        // An IOException from recreating the job is rethrown as an IllegalArgumentException, so
        // getSyncJob can fail with an unchecked exception.
        SyncJob syncJob = readSyncJobFromFS(gis).orElseGet(() -> {
            try {
                return recreateSyncJob(gis);
            } catch (IOException e) {
                throw new IllegalArgumentException(String.format("Error to initialize SyncJob for gis %s", gis));
            }
        });
        // Makes sure the job is cached even when the saveSyncJob call inside recreateSyncJob
        // failed to write.
        syncJobCache.put(gis, syncJob);
        return syncJob;
    }

    public synchronized List<SyncJob> getSyncJobList() {
        // Returns a copy of the values, so callers can iterate without holding the lock; the
        // SyncJob objects themselves are still shared with the cache.
        return new ArrayList<>(syncJobCache.values());
    }
}
