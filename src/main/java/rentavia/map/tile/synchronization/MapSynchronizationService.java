package rentavia.map.tile.synchronization;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rentavia.common.Constants;
import rentavia.common.DeviceInfo;
import rentavia.common.RentaviaProperties;
import rentavia.map.tile.database.TileDatabase;
import rentavia.map.tile.meta.TileMetadataService;
import rentavia.map.tile.model.DownloadResult;
import rentavia.map.tile.model.ExtendedSubareaWithFilesMap;
import rentavia.map.tile.model.ExtractResult;
import rentavia.map.tile.model.FileType;
import rentavia.map.tile.model.InvalidVersionRangeException;
import rentavia.map.tile.model.Subarea;
import rentavia.map.tile.model.SyncFile;
import rentavia.map.tile.model.SyncFileChunks;
import rentavia.map.tile.model.SyncJob;
import rentavia.map.tile.model.SyncRequestVersion;
import rentavia.map.tile.model.SynchronizationStatus;
import rentavia.map.tile.model.TileInformation;
import rentavia.map.tile.utility.Checksum;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.PathUtil;
import rentavia.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per process. Executors and the update flags live in fields, so runs share them.
 */
public class MapSynchronizationService {
    // region Private Attributes

    private static final Logger log = LoggerFactory.getLogger(MapSynchronizationService.class);
    /**
     * Static, so the lock is shared across the process. Compare-and-set makes acquisition
     * non-blocking and non-reentrant: a second tryAcquireTilesLock by the holder returns false.
     */
    private static final AtomicBoolean tilesChangeInProgress = new AtomicBoolean(false);

    private static MapSynchronizationService instance = new MapSynchronizationService();

    static MapTileUtility mapTileUtility = MapTileUtility.getInstance();
    private TileSynchronizationRestClient restClient = new TileSynchronizationRestClient();
    private SearchFileManager searchFileManager = new SearchFileManager();
    private Notifier notifier = Notifier.getInstance();
    private SyncJobManager syncJobManager = SyncJobManager.getInstance();

    private ExecutorService downloadExecutor = null;
    CompletionService<DownloadResult> downloadCompletionService = null;
    private ExecutorService extractExecutor = null;
    CompletionService<ExtractResult> extractCompletionService = null;

    boolean syncFilesHaveBeenUpdated = false;
    private boolean subareaInfoRequestedSuccessful = true;

    private TileMetadataService tileMetadataService = TileMetadataService.getInstance();

    // endregion

    // region Public Methods

    public static MapSynchronizationService getInstance() { return instance; }

    /**
     * Finalizes the synchronization and sends the resulting notifications.
     *
     * @param gisName The gis name that should be finalized.
     */
    public void finalizeSynchronization(String gisName) {
        // The status is set before orphan cleanup and notifications so both see the final state.
        // The update flag is reset last so the next run starts from false.
        syncJobManager.setSynchronizationStatusUponFinishing();
        syncJobManager.getSyncJobList().forEach(this::cleanOrphanedZipFiles);
        notifier.sendNotifications(gisName, syncJobManager.getSyncJobList(), subareaInfoRequestedSuccessful, syncFilesHaveBeenUpdated);
        resetSyncFilesHaveBeenUpdated();
    }

    public boolean tryAcquireTilesLock() {
        return tilesChangeInProgress.compareAndSet(false, true);
    }

    /**
     * Release lock held by currently running sync job. Requires that lock was acquire by {@link #tryAcquireTilesLock()}
     *
     * @throws IllegalStateException when lock wasn't previously acquired
     */
    public void releaseTilesLock() {
        // Fails if the lock is not currently held, which also catches a double release.
        if (!tilesChangeInProgress.compareAndSet(true, false)) {
            throw new IllegalStateException("Trying to release not acquired lock");
        }
    }

    /**
     * Flushes the tile cache of the given gis and recreates its sync job.
     *
     * @param gisName The gis name
     */
    private void resetAllData(String gisName){
        try {
            //Clean the directories of all subareas of the sync job
            cleanDirectoriesOnFullUpdate(true, gisName);
            //Cleaning orphaned zip files
            cleanOrphanedZipFiles(syncJobManager.getSyncJob(gisName));
            //Remove sync job and recreate it
            syncJobManager.recreateSyncJob(gisName);
            log.info("Tiles cache has been flushed.");
        } catch (IOException e) {
            log.error("Error reset data", e);
            throw new IllegalStateException("Old data wasn't reset");
        }
    }
    // endregion

    // region Package Specific Methods

    /**
     * Processes a sync request.
     *
     * @param subareaIds The subareaIds to synchronize
     * @param tdv        The tdv to use
     * @param codv       The codv to use
     * @param sdv        the sdv to use
     * @param mdv        The mdv to use
     * @param aidv       The aidv to use
     * @throws InvalidVersionRangeException If the version check fails
     */
    public void processSyncRequest(String subareaIds, String tdv, String codv, String sdv, String mdv, String aidv)
            throws InvalidVersionRangeException {
        try {
            subareaInfoRequestedSuccessful = true;

            //Check all the versions are equal, otherwise impossible to sync
            Map<String, TileInformation> tiMap = tileMetadataService.getTileInformationMap();
            // The non-short-circuit & evaluates all five checks. Each version field must have
            // exactly one distinct value across all entries. An empty map gives counts of 0 and so
            // also fails.
            boolean pass = tiMap.values().stream().map(TileInformation::getTdv).distinct().count() == 1
                    & tiMap.values().stream().map(TileInformation::getCodv).distinct().count() == 1
                    & tiMap.values().stream().map(TileInformation::getSdv).distinct().count() == 1
                    & tiMap.values().stream().map(TileInformation::getAidv).distinct().count() == 1
                    & tiMap.values().stream().map(TileInformation::getMdv).distinct().count() == 1;

            if (!pass) {
                notifier.sendSyncImpossibleNotification(new ArrayList<>());
                return;
            }

            //Creating/checking the manifest
            tileMetadataService.initializeSubareaManifest();

            //For all the GIS to be handled
            for (String gisName : tileMetadataService.getGisNames()) {
                // resetAllData is passed as a callback. Its IllegalStateException is not caught
                // here and ends the whole request.
                List<SyncRequestVersion> incompatibilities = tileMetadataService.checkVersions(tdv, codv, sdv, mdv, aidv, gisName, this::resetAllData);
                if (!incompatibilities.isEmpty()) {
                    //Send error message
                    notifier.sendSyncImpossibleNotification(incompatibilities);
                    // An incompatible gis is skipped, and the remaining gis names are still
                    // processed.
                    continue;
                }

                //Add subareas if necessary
                if (StringUtil.isNotBlank(subareaIds)) {
                    // The ids are split on commas without trimming.
                    tileMetadataService.addNewSubareasToManifest(gisName, subareaIds.split(","));
                }

                //Sync data
                initializeThreadGroupsAndStartSync(gisName);
            }

        } catch (IOException e) {
            log.error("An io exception occurred while initializing the subareas manifest and/or sync job", e);
        }
    }

    private void initializeThreadGroupsAndStartSync(String gisName) {
        try {
            // These fields are overwritten for each gis, so only one gis can use them at a time.
            this.downloadExecutor = Executors.newFixedThreadPool(RentaviaProperties.instance().getNumberOfThreadsForFileDownload());
            this.downloadCompletionService = new ExecutorCompletionService<>(this.downloadExecutor);
            this.extractExecutor = Executors.newFixedThreadPool(RentaviaProperties.instance().getNumberOfThreadsForFileExtraction());
            this.extractCompletionService = new ExecutorCompletionService<>(this.extractExecutor);
            startSync(gisName);
        } finally {
            // Executors are created anew for every gis and shut down even when startSync throws.
            // shutdown() lets queued tasks finish but does not wait for them.
            Stream.of(downloadExecutor, extractExecutor).filter(Objects::nonNull).forEach(ExecutorService::shutdown);
        }
    }

    /**
     * This method deletes zip files that are present on the file system but are not associated to a current sync file
     *
     * @param syncJob The sync job that describes what zip files are current
     */
    void cleanOrphanedZipFiles(SyncJob syncJob) {
        Set<String> activeZipFiles = syncJob.getNotExtractedZipFiles();
        // listFiles returns null when the directory is missing, in which case nothing is deleted.
        // Only top-level .zip files are considered.
        Optional.ofNullable(new File(mapTileUtility.getParentDirectoryPath(syncJob.getGis())).listFiles())
                .map(Stream::of).ifPresent(stream -> stream
                .filter(File::exists)
                .filter(f -> !activeZipFiles.contains(f.getAbsolutePath()))
                .filter(file -> file.getName().endsWith(".zip"))
                .forEach(this::deleteFile));
    }

    // endregion

    // region Private Methods

    /**
     * Executes a sync job.
     */
    private void startSync(String gisName) {
        try {
            checkForNewSyncJob(gisName);
            SyncJob syncJob = syncJobManager.getSyncJob(gisName);
            // Synchronization runs only when the job has at least one subarea. "full" subareas are
            // cleared before any download.
            if (syncJob != null && syncJob.getSubareas() != null && syncJob.getSubareas().size() > 0) {
                cleanDirectoriesOnFullUpdate(false, gisName);
                performSync(gisName);
            }
        } catch (ExecutionException e) {
            log.error("A thread responsible for download and/or extract experienced an exception during execution", e);
        } catch (InterruptedException e) {
            log.error("A thread responsible for download and/or extract was interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    void deleteFile(File file) {
        try {
            Files.delete(file.toPath());
        } catch (IOException e) {
            log.error("Error to delete file {}", file.getAbsolutePath());
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The chunk map is shared with the extract job, which mutates its sync files.
     */
    void submitJobToExtractCompletionService(File file, Map<String, SyncFile> metafieldsByFile, String gisName) {
        // Runs on an extract thread. The zip is deleted only when no file in it failed; otherwise
        // it stays on disk, and cleanOrphanedZipFiles keeps it only while the sync job still lists
        // it as not extracted.
        extractCompletionService.submit(() ->  {
            ExtractResult result = processZipFile(file, metafieldsByFile, gisName);
            updateProgress(result.getSuccessfulExtracts(), gisName);
            if (result.getBadExtracts().isEmpty()) {
                deleteFile(file);
            }
            return result;
        });
    }

    void processDownloadResults(int numberOfFilesToDownload, String gisName) throws ExecutionException, InterruptedException {
        while (numberOfFilesToDownload > 0) {
            // Blocks until the next download finishes. A download job that throws propagates as
            // ExecutionException and ends the loop, leaving later results unread.
            DownloadResult downloadResult = this.downloadCompletionService.take().get();
            File file = downloadResult.getFile();

            if (file != null) {
                submitJobToExtractCompletionService(file, downloadResult.getSyncFileChunk(), gisName);

            } else {
                String syncFileStatus = getSyncFileStatusBasedOnServerResponseStatusCode(downloadResult.getStatusCode());
                Map<String, String> badDownloadMap = new HashMap<>();
                badDownloadMap.put("url", downloadResult.getUrl());
                badDownloadMap.put("statusCode", Integer.toString(downloadResult.getStatusCode()));
                badDownloadMap.put("fileStatus", syncFileStatus);
                SyncJob currentSyncJob = syncJobManager.getSyncJob(gisName);

                // Every file of the failed chunk gets the status text as its failure message.
                downloadResult.getSyncFileChunk().values().forEach(m -> {
                    m.setExtractionFailureMessage(syncFileStatus);
                });
                currentSyncJob.getSummary().getBadDownloads().add(badDownloadMap);
                syncJobManager.saveSyncJob(currentSyncJob);
            }
            numberOfFilesToDownload--;
        }
    }

    Set<ExtractResult> processExtractResults(int numberOfFilesToExtract, String gisName) throws ExecutionException, InterruptedException {
        Set<ExtractResult> extractResults = new HashSet<>(numberOfFilesToExtract);
        while (numberOfFilesToExtract > 0) {
            ExtractResult extractResult = this.extractCompletionService.take().get();
            if(extractResult.getSuccessfulExtracts().size() > 0) {
                // Read and reset by finalizeSynchronization to report whether any files changed.
                this.syncFilesHaveBeenUpdated = true;
            }
            SyncJob currentSyncJob = syncJobManager.getSyncJob(gisName);
            currentSyncJob.getSummary().getBadExtracts().addAll(extractResult.getBadExtracts());
            syncJobManager.saveSyncJob(currentSyncJob);
            extractResults.add(extractResult);
            numberOfFilesToExtract--;
        }
        return Collections.unmodifiableSet(extractResults);
    }

    private int processPreviouslyDownloadedFiles(Map<String, Map<String, SyncFile>> previouslyDownloaded, String gisName) {
        for (Map.Entry<String, Map<String, SyncFile>> metafieldsByFile : previouslyDownloaded.entrySet()) {
            submitJobToExtractCompletionService(new File(metafieldsByFile.getKey()), metafieldsByFile.getValue(), gisName);
        }
        // Exactly one extract job is submitted per entry, so the returned size is the number of
        // results to await.
        return previouslyDownloaded.size();
    }

    /**
     * Creates a job that downloads a file from the synchronization server.
     * @param gisName the gis name
     * @param syncFileChunk Chunk containing files to download.
     * @return the job producing the result of the download.
     */
    private Callable<DownloadResult> createDownloadJob(Map<String, SyncFile> syncFileChunk, String gisName) {
        return () -> restClient.downloadZipFile(gisName, syncFileChunk, this::saveSyncJob);
    }

    private void saveSyncJob(String gisName) {
        syncJobManager.saveSyncJob(syncJobManager.getSyncJob(gisName));
    }

    void downloadAndExtractFiles(SyncFileChunks syncFileChunks, String gisName) throws ExecutionException, InterruptedException {
        // Downloads are submitted first so they run while previously downloaded zips are queued
        // for extraction.
        syncFileChunks.getNonDownloaded().stream().map(m -> createDownloadJob(m, gisName)).forEach(this.downloadCompletionService::submit);

        int previouslyDownloadedCount = processPreviouslyDownloadedFiles(syncFileChunks.getDownloaded(), gisName);

        int totalDownloadFiles = syncFileChunks.getNonDownloaded().size();

        // This must finish before the extract count is computed, because it is what adds this
        // attempt's failed downloads to the summary.
        processDownloadResults(totalDownloadFiles, gisName);
        // The count must equal the number of extract jobs actually submitted, or take() blocks
        // forever waiting for a result that never comes. Each successful download submits one job
        // and each failed one adds one bad download, so with 5 downloads, 1 failure and 2
        // previously downloaded zips this waits for 5 - 1 + 2 = 6 results.
        Set<ExtractResult> extractedFiles = processExtractResults(totalDownloadFiles - this.syncJobManager.getSyncJob(gisName).getSummary().getBadDownloads().size() + previouslyDownloadedCount, gisName);
        waitForDBUpdates(searchFileManager.updateDb(extractedFiles));
    }

    /**
     * Blocks and waits for completion of all Futures passed in.
     *
     * @param extractedFiles Set of futures to wait for.
     * @throws ExecutionException   Thrown when the execution of a future throws an exception.
     * @throws InterruptedException Thrown when a future is interrupted.
     */
    void waitForDBUpdates(Set<Future<?>> extractedFiles) throws ExecutionException, InterruptedException {
        // Waits in iteration order. The first failing future throws, and the rest are not awaited.
        for (Future<?> f : extractedFiles) {
            f.get();
        }
    }

    /**
     * Process zip file. The file type is inferred from the file name.
     *
     * @param file          File being processed
     * @param syncFileChunk The sync files associated with the file
     * @param gisName       The gis name
     */
    ExtractResult processZipFile(File file, Map<String, SyncFile> syncFileChunk, String gisName) {
        ExtractResult extractResult = new ExtractResult();
        extractResult.setSyncFileChunk(syncFileChunk);
        String fileName = file.getName();

        try {
            // SEARCH, ZIP and OTHER top-level files are all opened as zip archives. A top-level
            // TILE file is rejected and recorded as an extraction failure.
            switch (FileType.fromFileName(fileName)) {
                case SEARCH:
                case ZIP:
                case OTHER:
                    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file), RentaviaProperties.instance().getByteBufferSizeInBytes())) {
                        Collection<File> searchFiles = extractZip(inputStream, fileName, syncFileChunk, gisName);
                        extractResult.setSearchFiles(searchFiles);
                        log.debug("Successfully extracted file: {}", file.getAbsolutePath());
                    }
                    break;
                case TILE:
                    throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0003.toString("tile_"));
                default:
                    throw new IllegalArgumentException("Unknown tile file type " + FileType.fromFileName(fileName));
            }

        } catch (IOException e) {
            log.error("An io exception occurred while extracting file: {}", file.getAbsolutePath());
            // The failure is recorded only when the outer file name itself is a key of the chunk.
            SyncFile syncFile = syncFileChunk.get(fileName);
            if (syncFile != null) {
                syncFile.setExtractionFailureMessage(e.getMessage());
            }
        }

        // This runs on success and on failure alike, so every file in the chunk ends up either in
        // the successful extracts or in the bad extracts.
        setExtractionProgress(extractResult, syncFileChunk, gisName);

        return extractResult;
    }

    /**
     * Sets each tile within a file that experienced errors during the extraction process to be retried during the next
     * sync attempt.
     */
    private void setExtractionProgress(ExtractResult extractResult, Map<String, SyncFile> fileMetafieldsByFile, String gisName) {
        for (SyncFile syncFile : fileMetafieldsByFile.values()) {
            if (syncFile.isExtracted()) {
                extractResult.getSuccessfulExtracts().put(syncFile.getFilename(), syncFile);
            } else {
                // Clearing the download state makes the file eligible for download again on the
                // next attempt.
                syncFile.setDownloaded(false);
                syncFile.setDownloadedFilePath("");

                Map<String, String> badExtract = new HashMap<>();
                badExtract.put("file", syncFile.getFilename());
                badExtract.put("reason", syncFile.getExtractionFailureMessage());
                extractResult.getBadExtracts().add(badExtract);
            }
        }
        // The sync job is saved once per zip, after all its files were classified.
        syncJobManager.saveSyncJob(syncJobManager.getSyncJob(gisName));
    }

    /**
     * Saves a stream to a file in order to run a verification on it.
     *
     * @param file        The file to save to.
     * @param inputStream The stream to save to the file.
     * @throws IOException Thrown when an io exception occurs.
     */
    private void saveIntermediaryFile(File file, InputStream inputStream) throws IOException {
        mapTileUtility.createDirsAndFile(file.getParent(), file.getName());
        try (OutputStream outputStream = new FileOutputStream(file)) {
            IOUtils.copy(inputStream, outputStream, RentaviaProperties.instance().getByteBufferSizeInBytes());
        }
    }

    private void verifyCheckSum(File file, Map<String, SyncFile> syncFileChunk) throws IOException {
        SyncFile currentMetafields = syncFileChunk.get(file.getName());
        // A file with no metadata in the chunk cannot be verified and is treated as a failure.
        if (currentMetafields == null) {
            throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0014.toString());
        }
        String serverCheckSum = currentMetafields.getChecksum();
        String clientCheckSum = Checksum.calculateMD5CheckSum(file);
        // The comparison ignores case, so hex digests in upper or lower case match.
        if (!serverCheckSum.equalsIgnoreCase(clientCheckSum)) {
            throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0001.toString(file.getName(), serverCheckSum, clientCheckSum));
        }
    }

    /**
     * Marks the sync file named by an entry with the error suffix as failed.
     */
    private void handleSyncFileWithErrorSuffix(String fileName, Map<String, SyncFile> syncFileChunk) {
        // Strips the last extension, so "a.zip.error" maps to the key "a.zip". The
        // endsWith(".error") check in the caller guarantees a '.' exists.
        String syncFileNameKey = fileName.substring(0, fileName.lastIndexOf('.'));
        SyncFile currentMetafield = syncFileChunk.get(syncFileNameKey);
        if (currentMetafield != null) {
            String msg = Constants.MapSynchronizationService.Error.TILESYNC_0002.toString(syncFileNameKey, ".error");
            currentMetafield.setExtractionFailureMessage(msg);
            log.error(msg);
        }
    }

    /**
     * This method goes through each entry within the requested sync file zip.
     *
     * @param inputStream The stream that the entries should be iterated from.
     * @return The entries that were in the requested zip file and is corresponding files.
     */
    Collection<File> iterateThroughZipEntries(InputStream inputStream, Map<String, SyncFile> syncFileChunk, String associatedSubareaId, String gisName) throws IOException {
        Set<File> extractFiles = new HashSet<>();

        // Not closed here, as it may wrap the stream of an enclosing zip entry
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String fileName = zipEntry.getName();

            if (fileName.endsWith(".error")) {
                handleSyncFileWithErrorSuffix(fileName, syncFileChunk);
            } else {
                // Nested ZIP entries are read through this same stream, so a nested archive
                // consumes exactly the current entry's data.
                switch (FileType.fromFileName(fileName)) {
                    case SEARCH:
                        File extractFile = extractDatabaseEntryFromZipInputStream(associatedSubareaId, fileName, zipInputStream, gisName);
                        extractFiles.add(extractFile);
                        break;
                    case ZIP:
                        Collection<File> files = extractZip(zipInputStream, fileName, syncFileChunk, gisName);
                        extractFiles.addAll(files);
                        break;
                    case TILE:
                        extractDatabaseFromAllZipInputStream(associatedSubareaId, fileName, zipInputStream, gisName);
                        break;
                    // Handles miscellaneous files
                    default:
                        // Miscellaneous files are written to a database but are not returned among
                        // the search files.
                        extractDatabaseEntryFromZipInputStream(associatedSubareaId, fileName, zipInputStream, gisName);
                        break;
                }
            }
            // closeEntry skips any unread bytes of the entry, so the next getNextEntry starts at
            // the right place even when a handler read nothing.
            zipInputStream.closeEntry();
        }

        return Collections.unmodifiableSet(extractFiles);
    }

    private boolean fileIsASyncFile(String fileName, Map<String, SyncFile> fileMetaFields) {
        return fileMetaFields.containsKey(fileName);
    }

    /**
     * The trailing separator keeps a sibling with a shared prefix from matching. For example,
     * /data/tiles2/x is not inside /data/tiles, because "/data/tiles/" is not a prefix of it.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String basePath = directory.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    Collection<File> extractZip(InputStream inputStream, String fileName, Map<String, SyncFile> syncFileChunk, String gisName) {
        Set<File> files = new HashSet<>();
        Collection<File> innerFiles;
        boolean correctChecksum;
        if (fileIsASyncFile(fileName, syncFileChunk)) {
            String associatedSubareaId = getSubareaIdAssociatedWithSyncFile(fileName, syncFileChunk);
            if (RentaviaProperties.instance().isVerifyChecksum()) {
                String parentDirectoryPath = mapTileUtility.getParentDirectoryPath(gisName);
                File newFile = new File(PathUtil.joinPath(parentDirectoryPath, fileName));
                // This flag is set only after the containment check passes, so a path resolving
                // outside the parent directory is never deleted below.
                boolean insideParentDirectory = false;
                try {
                    if (!isInsideDirectory(newFile, new File(parentDirectoryPath))) {
                        throw new IOException("Zip entry is outside of the target directory: " + fileName);
                    }
                    insideParentDirectory = true;
                    // An intermediary file left from an earlier run is reused as is, and the input
                    // stream is then not read. The checksum check below still guards its content.
                    if(!newFile.exists()){
                        saveIntermediaryFile(newFile, inputStream);
                    }
                    verifyCheckSum(newFile, syncFileChunk);
                    correctChecksum = true;
                    try (InputStream currentInputStream = new FileInputStream(newFile)) {
                        innerFiles = iterateThroughZipEntries(currentInputStream, syncFileChunk, associatedSubareaId,gisName);
                        files.addAll(innerFiles);
                        // Extraction counts as successful only when the checksum matched and every
                        // entry was iterated without an IOException.
                        syncFileChunk.get(fileName).setExtracted(correctChecksum);
                    }
                } catch (IOException ex) {
                    syncFileChunk.get(fileName).setExtractionFailureMessage(ex.getMessage());
                    log.error("An io exception occurred while extracting file: " + fileName + ", a requested file", ex);
                }
                if (insideParentDirectory) {
                    deleteFile(newFile);
                }
            } else {
                try {
                    correctChecksum = true;
                    innerFiles = iterateThroughZipEntries(inputStream, syncFileChunk, associatedSubareaId, gisName);
                    files.addAll(innerFiles);
                    syncFileChunk.get(fileName).setExtracted(correctChecksum);
                } catch (IOException ex) {
                    syncFileChunk.get(fileName).setExtractionFailureMessage(ex.getMessage());
                    log.error("An io exception occurred while extracting file: " + fileName + ", a requested file", ex);
                }
            }
        } else if (!syncJobManager.getSyncJob(gisName).fileIsAPreviouslyExtractedSyncFile(fileName)) {
            try {
                innerFiles = iterateThroughZipEntries(inputStream, syncFileChunk, null, gisName);
                files.addAll(innerFiles);
            } catch (IOException ex) {
                log.error("An io exception occurred while extracting file: " + fileName + ", a wrapper file", ex);
            }
        }
        return Collections.unmodifiableSet(files);
    }

    /**
     * Takes a zip input stream and extracts the inner database file from it.
     *
     * @param associatedSubareaId The subarea that is targeted for synchronization, the cache of this subarea will be updated.
     * @param fileName            Name of the file being extracted.
     * @param inputStream         The stream that originates from the zip file being opened in Map Tile Synchronization.
     * @param gisName             The gis name
     * @return File object representing the tile database.
     * @throws IOException Thrown when an io exception occures.
     */
    private File extractDatabaseEntryFromZipInputStream(String associatedSubareaId, String fileName, ZipInputStream inputStream, String gisName) throws IOException {
        // Search and miscellaneous entries need the subarea of an enclosing sync file to find
        // their database.
        if (associatedSubareaId == null) {
            throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0006.toString(fileName));
        } else {
            TileDatabase targetDatabase = mapTileUtility.getTileDatabaseManager().get(gisName, associatedSubareaId, fileName);
            if (targetDatabase == null) {
                throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0004.toString(associatedSubareaId, fileName));
            } else {
                try {
                    return targetDatabase.write(fileName, inputStream);
                } finally {
                    // The database is released in finally so every successful get is balanced even
                    // when the write throws.
                    mapTileUtility.getTileDatabaseManager().release(targetDatabase);
                }
            }
        }
    }

    private void extractDatabaseFromAllZipInputStream(String associatedSubareaId, String fileName, ZipInputStream inputStream, String gisName) throws IOException {
        if (associatedSubareaId == null) {
            throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0006.toString(fileName));
        } else {
            TileDatabase targetDatabase = mapTileUtility.getTileDatabaseManager().get(gisName, associatedSubareaId, fileName);
            if (targetDatabase == null) {
                throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0004.toString(associatedSubareaId, fileName));
            } else {
                try {
                    ExtendedSubareaWithFilesMap subarea = syncJobManager.getSyncJob(gisName).getSubareas().get(associatedSubareaId);
                    // The comparison is case-sensitive and exact, unlike the "full" check in
                    // cleanDirectoriesOnFullUpdate.
                    boolean delete = subarea.getStatusCode().equals("delta");
                    targetDatabase.write(delete, inputStream);
                } finally {
                    mapTileUtility.getTileDatabaseManager().release(targetDatabase);
                }
            }
        }
    }

    /**
     * This method gets the subarea id associated with a requested file.
     *
     * @param fileName A filename that is associated to a sync file.
     * @return The subarea id associated with the sync file if found and null if not found.
     */
    private static String getSubareaIdAssociatedWithSyncFile(String fileName, Map<String, SyncFile> fileMetaFields) {
        SyncFile syncFile = fileMetaFields.get(fileName);
        if (syncFile != null) {
            return syncFile.getAssociatedSubareaId();
        }
        return null;
    }

    private void setSynchronizationStatusUponBeginning(SyncJob syncJob) {
        for (ExtendedSubareaWithFilesMap subarea : syncJob.getSubareas().values()) {
            subarea.setSynchronizationStatus(SynchronizationStatus.RUNNING);
        }
        syncJobManager.saveSyncJob(syncJob);
    }

    /**
     * Performs all the steps to synchronize files and directories. Can retry synchronization attempts if attempts
     * made do not complete the sync job. Each attempt will consider only those subareas that have not already been completed.
     *
     * @throws ExecutionException   Thrown when one of the downloadCompletionService or extractCompletionService tasks throws an exception
     * @throws InterruptedException Thrown when one of the downloadCompletionService or extractCompletionService is interrupted
     */
    private void performSync(String gisName) throws ExecutionException, InterruptedException {
        SyncJob syncJob = syncJobManager.getSyncJob(gisName);
        setSynchronizationStatusUponBeginning(syncJob);
        int attempt = 0;
        boolean synchronizationSuccessful = false;
        // Each attempt retries only what the sync job still lacks. If the retry count is 0 or
        // less, no attempt is made. Going offline or lacking disk space stops the loop without
        // further attempts.
        while (attempt < RentaviaProperties.instance().getNumberOfSynchronizationRetries() && !synchronizationSuccessful) {
            attempt++;
            syncJobManager.setSyncJobAttempts(attempt, syncJob);
            if (DeviceInfo.isAuthenticated()) {
                SyncFileChunks syncFileChunks = syncJobManager.chunkSyncFiles(syncJob.getSubareas().values());

                if(isAvailableDiskSpaceSufficient(syncFileChunks, syncJob)) {
                    syncJobManager.resetSummaryForAttempt(syncJob);
                    downloadAndExtractFiles(syncFileChunks, gisName);
                    synchronizationSuccessful = syncJob.wasSynchronizationSuccessful();
                }
                else {
                    break;
                }
            }
            else {
                log.warn("Map synchronization was stopped because the device went offline");
                break;
            }
        }
    }

    private void resetSyncFilesHaveBeenUpdated() {
        this.syncFilesHaveBeenUpdated = false;
    }

    private void updateSubareaWithinJob(SyncFile currentMetafields, String gisName, SyncJob syncJob) {
        String associatedSubareaId = currentMetafields.getAssociatedSubareaId();
        ExtendedSubareaWithFilesMap currentSubarea = syncJob.getSubareas().get(associatedSubareaId);
        // Marking the subarea "delta" after a file extracts keeps
        // cleanDirectoriesOnFullUpdate(false), which only clears "full" subareas, from wiping it
        // on a later run. It also makes tile entries of this subarea pass delete=true to the
        // database write.
        currentSubarea.setStatusCode("delta");
        if (syncJob.subareaIsCompletelyDownloadedAndExtracted(associatedSubareaId)) {
            currentSubarea.setCompletedTimeStamp(System.currentTimeMillis());
            tileMetadataService.updateSubareaInManifest(currentSubarea, gisName);
        }
        syncJobManager.saveSyncJob(syncJob);
    }

    /**
     * Iterates through files and sets their status to downloaded and extracted in the sync job.
     *
     * @param extractedFileMetaFieldMap Map of files to handle.
     */
    void updateProgress(Map<String, SyncFile> extractedFileMetaFieldMap, String gisName) {
        for (SyncFile syncFile : extractedFileMetaFieldMap.values()) {
            updateSubareaWithinJob(syncFile, gisName, syncJobManager.getSyncJob(gisName));
        }
    }

    private boolean isAvailableDiskSpaceSufficient(SyncFileChunks syncFileChunks, SyncJob syncJob) {
        long bytesNeededForMapSynchronization = getNeededBytes(syncFileChunks, syncJob.getSubareas(), tileMetadataService.getSubareas(syncJob.getGis()));
        long bytesInExternalStorage = DeviceInfo.getAvailableBytesOnExternalStorage();

        log.info("Bytes needed for map synchronization: {}", bytesNeededForMapSynchronization);
        log.info("Available bytes in external storage: {}", bytesInExternalStorage);

        // Uses >=, so needing exactly the available bytes also counts as insufficient.
        if (bytesNeededForMapSynchronization >= bytesInExternalStorage) {
            notifier.sendInsufficientSizeNotification();
            return false;
        }
        return true;
    }

    long getNeededBytes(SyncFileChunks syncFileChunks, Map<String, ExtendedSubareaWithFilesMap> subareas, Collection<Subarea> cachedSubareas) {
        long requiredSpaceInTileFolder = getRequiredSpace(subareas, cachedSubareas);
        long sumZipFileBytes = syncFileChunks.calculateSumOfZipFileSizes();
        // For example, 800 bytes of new extracted data plus 200 bytes of zips gives 1000, and with
        // a multiplier of 1.5 the result is 1500.
        return (long) Math.ceil((requiredSpaceInTileFolder + sumZipFileBytes) * RentaviaProperties.instance().getByteAvailabilityMultiplier());
    }

    /**
     * Cleans the directories from the tile cache that are going to be updated in this synchronization.
     * It does not delete the whole data set, only those subareas that are going to be updated in this synchronization.
     *
     * @param isFullSync indicates whether the clear is because of a full sync.
     * @param gisName The gis name
     */
    private void cleanDirectoriesOnFullUpdate(boolean isFullSync, String gisName) {
        for (ExtendedSubareaWithFilesMap subareaEntry : syncJobManager.getSyncJob(gisName).getSubareas().values()) {
            String statusCode = subareaEntry.getStatusCode();
            // With isFullSync every subarea is cleared; otherwise only those whose status code is
            // "full", ignoring case. Nothing is cleared, including the manifest entry, when the
            // directory does not exist.
            if (isFullSync || statusCode.equalsIgnoreCase("full") ) {
                log.debug("Full mode syncing, cleaning current sync files");
                File filePathOnExternalDevice = new File(PathUtil.joinPath(mapTileUtility.getParentDirectoryPath(gisName), subareaEntry.getSubareaId()));
                if (filePathOnExternalDevice.exists() && filePathOnExternalDevice.isDirectory()) {
                    tileMetadataService.clearManifestSubarea(gisName, subareaEntry.getSubareaId());
                    log.debug("Deleting directory {}", filePathOnExternalDevice.getAbsolutePath());
                    try {
                        FileUtils.deleteDirectory(filePathOnExternalDevice);
                    } catch (IOException ex) {
                        log.error("Error delete directory {}", filePathOnExternalDevice.getAbsolutePath());
                        log.debug(ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    /**
     * Retrieves subareas from server and attempts to build and save a new sync job.
     *
     * @param seqMaxFromTileInformation the seq max read from the tile_information document
     * @param gisName The gis name
     * @throws IOException Thrown when an io exception occurs
     */
    private void buildSyncJobFromServer(long seqMaxFromTileInformation, String gisName) throws IOException {
        // Only manifest subareas whose seq is below the new seq max are sent. An empty response
        // leaves the existing sync job in place.
        restClient.retrieveSubareaInfoFromServer(gisName, tileMetadataService.getSubareaManifestData(gisName).getSubareas().values()
                        .stream().filter(subarea -> subarea.getSeq() < seqMaxFromTileInformation).collect(Collectors.toList()))
                .ifPresent(subareasResponse -> syncJobManager.buildAndSaveSyncJob(subareasResponse, seqMaxFromTileInformation, gisName));
    }

    /**
     * Before each Map Synchronization occurs a check is performed to determine if a new sync job should be created.
     * A new sync job should be created when there is not one currently in progress or if one is in progress and the
     * most recent seq max from the latest version of the tile_information is greater than the stored one.
     */
    void checkForNewSyncJob(String gisName) {
        int syncJobAttempt = 0;
        boolean subareasRequestedSuccessfully = false;
        while (syncJobAttempt < RentaviaProperties.instance().getNumberOfSynchronizationRetries() && !subareasRequestedSuccessfully) {
            syncJobAttempt++;
            SyncJob currentSyncJob = syncJobManager.getSyncJob(gisName);
            syncJobManager.setSyncJobAttempts(syncJobAttempt, currentSyncJob);
            try {
                long seqMaxFromTileInformation = tileMetadataService.getSeqMaxFromTileInformationDocument(gisName);
                // -1 means the seq max could not be read. The attempt then counts as failed and is
                // retried.
                if (seqMaxFromTileInformation != -1L) {
                    // A new job is built when none is pending, or when the server's seq max has
                    // moved past the one stored in the pending job.
                    if(!currentSyncJob.isSyncPending() || currentSyncJob.getSeqMax() < seqMaxFromTileInformation){
                        buildSyncJobFromServer(seqMaxFromTileInformation, gisName);
                    }

                    // This counts as success even when no new job had to be built.
                    subareasRequestedSuccessfully = true;
                } else {
                    log.error("Unable to read seqMax from document: tile_information");
                }
            } catch (IOException ex) {
                log.error("An exception occurred while requesting document: tile_information, unable to build new sync job", ex);
            }
        }
        // Accumulates across gis names, so one failed gis turns the flag false for the
        // notification.
        subareaInfoRequestedSuccessful &= subareasRequestedSuccessfully;
    }

    /**
     * This method goes through each subarea of the sync job that is not yet cached and acquires the space that it will
     * require after unzipping is complete.
     *
     * @return The bytes required amount of space for new subareas.
     */
    private long getRequiredSpace(Map<String, ExtendedSubareaWithFilesMap> subareas, Collection<Subarea> cachedSubareas){
        long bytesNeeded = 0;
        Set<Map.Entry<String, ExtendedSubareaWithFilesMap>> subareaEntries = subareas.entrySet();
        for (Map.Entry<String, ExtendedSubareaWithFilesMap> subareaEntry : subareaEntries) {
            //Check if the subarea is already in the cache
            boolean notFound = cachedSubareas.stream()
                    .noneMatch(subareaInCache -> subareaInCache.getSubareaId().equals(subareaEntry.getKey()));

            if (notFound) {
                bytesNeeded += subareaEntry.getValue().getExtractedSize();
            }
        }

        return bytesNeeded;
    }

    /**
     * Maps a HTTP status code to a describe status message.
     *
     * @param statusCode Status code link server response.
     * @return a string describing the server response.
     * */
    private String getSyncFileStatusBasedOnServerResponseStatusCode(int statusCode){
        String status;
        // 404, 503 and 400 get specific messages; any other code, including success codes, gets
        // the generic message.
        switch (statusCode) {
            case 404:
                status = "File was not downloaded because it was not found on the server";
                break;

            case 503:
                status = "File was not downloaded because service is unavailable";
                break;

            case 400:
                status = "File was not downloaded because of invalid request";
                break;

            default:
                status = "File was not downloaded because of unexpected server error";
        }
        return status;
    }
    // endregion
}
