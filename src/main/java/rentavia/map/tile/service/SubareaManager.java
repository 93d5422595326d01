/*
 * Singleton that lists subareas per GIS and deletes them. Listing takes ids from the
 * circuit_bounds document and asks the remote service about them for each GIS. It falls back to
 * locally synchronized subareas, then merges the per-GIS DTOs by id. Deletion checks the ids
 * against sync jobs and the user assignments document and takes the tiles lock. It then removes
 * manifest and sync-job entries on a background thread, deletes folders in a pool, and reports
 * per-subarea results through the notifier before releasing the lock. currentlyDeletingSubareas is
 * shared by both paths and passed to every DTO factory.
 */
package rentavia.map.tile.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import rentavia.common.CbDocumentManager;
import rentavia.common.DeviceInfo;
import rentavia.common.RentaviaProperties;
import rentavia.common.UserInfo;
import rentavia.errors.APIError;
import rentavia.errors.NoSubareaProvidedException;
import rentavia.errors.NoSuchSubareaException;
import rentavia.errors.NotRemovableSubareaException;
import rentavia.errors.TileModificationInProgressException;
import rentavia.errors.WellKnownErrorCode;
import rentavia.map.tile.meta.TileMetadataService;
import rentavia.map.tile.model.CheckedSupplier;
import rentavia.map.tile.model.CouchbaseDocumentResponse;
import rentavia.map.tile.model.ExtendedSubareaWithFilesMap;
import rentavia.map.tile.model.Subarea;
import rentavia.map.tile.model.SubareaDeletionSummary;
import rentavia.map.tile.model.SubareaDeletionSummary.Status;
import rentavia.map.tile.model.SubareaInfoDTO;
import rentavia.map.tile.model.SubareaSyncReportEntry;
import rentavia.map.tile.model.SubareasResponse;
import rentavia.map.tile.model.SynchronizationStatus;
import rentavia.map.tile.model.TileInformation;
import rentavia.map.tile.model.UserMaps;
import rentavia.map.tile.synchronization.MapSynchronizationService;
import rentavia.map.tile.synchronization.Notifier;
import rentavia.map.tile.synchronization.SyncJobManager;
import rentavia.map.tile.synchronization.TileSynchronizationRestClient;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubareaManager {

	private static final String CIRCUIT_BOUNDS_DOCUMENT_NAME = "circuit_bounds";
	private static final String USER_ASSIGNMENTS_DOCUMENT_NAME = "user_assignments_for_";
	private static final Logger log = LoggerFactory.getLogger(SubareaManager.class);
	private static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Built eagerly, and the fields below are taken from other singletons at construction.
	 */
	private static SubareaManager instance = new SubareaManager();

	TileSynchronizationRestClient remoteSubareaInformationService = TileSynchronizationRestClient.getInstance();
	TileMetadataService tileMetadataService = TileMetadataService.getInstance();
	CbDocumentManager cbDocumentManager = new CbDocumentManager(RentaviaProperties.instance().isCouchbaseSecure());
	SyncJobManager syncJobManager = SyncJobManager.getInstance();
	MapTileUtility mapTileUtility = MapTileUtility.getInstance();
	MapSynchronizationService mapSyncService = MapSynchronizationService.getInstance();

	private RentaviaProperties rentaviaProperties = RentaviaProperties.instance();
	/**
	 * A new pool is assigned on each deletion run, and the field is only used while that run is
	 * active.
	 */
	private ExecutorService subareaCleaner = null;
	/**
	 * Written by the caller of deleteSubareas and by the deletion thread, and read by listing
	 * calls, hence a concurrent list. It is cleared when a run ends.
	 */
	private List<String> currentlyDeletingSubareas = new CopyOnWriteArrayList<>();
	private Notifier notificationSender = Notifier.getInstance();
	/**
	 * Filled lazily by getUserAssignmentsDocumentName and reused afterwards.
	 */
	private String userId;

	public static SubareaManager getInstance() {
		return instance;
	}

	/**
	 * Builds a DTO map per GIS and folds each into one map. A subarea found in several GISes ends
	 * up as a single DTO through SubareaInfoDTO.merge, and the result is sorted by the DTO's
	 * natural order.
	 */
	public List<SubareaInfoDTO> getSubareaInformation() throws IOException {
		Map<String, SubareaInfoDTO> subareas = new HashMap<>();

		for (String gisName : tileMetadataService.getGisNames()) {
			mergeSubareaDTOs(getSubareaInfosForGIS(gisName), subareas);
		}

		return subareas.values().stream().sorted().collect(Collectors.toList());
	}

	public Set<SubareaSyncReportEntry> getSubareaSyncReport() {
		// A TreeSet both removes duplicate entries and orders them by their own comparison. The
		// tile information map is fetched once and shared by every GIS.
		Supplier<Set<SubareaSyncReportEntry>> supplier = () -> new TreeSet<>();
		Map<String, TileInformation> tileInfoMap = tileMetadataService.getTileInformationMap();
		return tileMetadataService.getGisNames().stream()
				.map(gisName -> getsubAreaSyncReportForGis(gisName, tileInfoMap)).flatMap(List::stream)
				.collect(Collectors.toCollection(supplier));
	}

	private List<SubareaSyncReportEntry> getsubAreaSyncReportForGis(String gisName,
			Map<String, TileInformation> tileInfoMap) {
		// Entries come from the GIS manifest and are kept only if eligible. Each carries that
		// GIS's seqMax, or 0 when the map has no TileInformation for it.
		Map<String, ExtendedSubareaWithFilesMap> syncedSubareas = syncJobManager.getSyncJob(gisName).getSubareas();
		return tileMetadataService.getSubareaManifestData(gisName).getSubareas().values().stream()
				.filter(subarea -> isSubAreaEligibleForSyncReport(syncedSubareas, subarea))
				.map(subarea -> SubareaSyncReportEntry.toSubareaSyncReportEntry(subarea, gisName,
						tileInfoMap.get(gisName) != null ? tileInfoMap.get(gisName).getSeqMax() : 0L))
				.collect(Collectors.toList());
	}

	private boolean isSubAreaEligibleForSyncReport(Map<String, ExtendedSubareaWithFilesMap> syncedSubareas,
			Subarea subarea) {
		// Eligible if the sync job marks the subarea COMPLETE, or if the manifest has a positive
		// completed timestamp and a non-negative seq. For example, timestamp 5 with seq 0 passes,
		// while timestamp 0 with no COMPLETE sync entry fails.
		return (syncedSubareas.get(subarea.getSubareaId()) != null
				&& syncedSubareas.get(subarea.getSubareaId()).getSynchronizationStatus() == SynchronizationStatus.COMPLETE)
				|| (subarea.getCompletedTimeStamp() != null && subarea.getCompletedTimeStamp() > 0L
						&& subarea.getSeq() != null && subarea.getSeq() >= 0L);
	}

	private void mergeSubareaDTOs(@Nonnull Map<String, SubareaInfoDTO> newSubareas,
			@Nonnull Map<String, SubareaInfoDTO> resultSubareas) {
		// Mutates resultSubareas: on a key collision the existing DTO is merged with the new one,
		// otherwise the new DTO is inserted.
		for (Map.Entry<String, SubareaInfoDTO> newSubarea : newSubareas.entrySet()) {
			SubareaInfoDTO existingSubareaInfo = resultSubareas.get(newSubarea.getKey());
			if (existingSubareaInfo != null) {
				resultSubareas.put(newSubarea.getKey(), existingSubareaInfo.merge(newSubarea.getValue()));
			} else {
				resultSubareas.put(newSubarea.getKey(), newSubarea.getValue());
			}
		}
	}

	/**
	 * Checks run in this order: no ids, ids not synchronized, unreadable user maps, ids assigned
	 * to the user, and lock not acquired. Each throws a different APIError. The lock is taken
	 * last, so no earlier failure leaves it held. The method returns before any data is deleted.
	 */
	public void deleteSubareas(List<String> subareaIds) throws APIError {
		if (subareaIds == null || subareaIds.isEmpty()) {
			throw new NoSubareaProvidedException();
		}

		List<String> notSynchronizedSubareas = syncJobManager.getNotSynchronizedSubareasFromList(null, subareaIds);

		if (!notSynchronizedSubareas.isEmpty()) {
			throw new NoSuchSubareaException(notSynchronizedSubareas);
		}

		// Uses loadUserMaps rather than getUserMaps so that an unreadable document refuses the
		// whole request instead of counting as "no assignments".
		UserMaps userMaps = loadUserMaps();
		if (userMaps == null) {
			throw new NotRemovableSubareaException(subareaIds);
		}

		List<String> alreadyDefinedSubareas = userMaps.getAlreadyDefinedSubareas(subareaIds);

		if (!alreadyDefinedSubareas.isEmpty()) {
			throw new NotRemovableSubareaException(alreadyDefinedSubareas);
		}

		if (!mapSyncService.tryAcquireTilesLock()) {
			throw new TileModificationInProgressException();
		}

		deleteSubareasForAllGISes(subareaIds);
	}

	private void deleteSubareasForAllGISes(List<String> subareaIds) {
		// Ids are recorded before the thread starts so listings see them at once.
		currentlyDeletingSubareas.addAll(subareaIds);

		new Thread(() -> {
			try {
				subareaCleaner = Executors.newFixedThreadPool(rentaviaProperties.getNumberOfThreadsForFileExtraction());

				// Collecting runs deleteSubareasForGIS for each GIS on this thread, which updates
				// manifests and sync jobs and submits one folder task per GIS and id. For example,
				// 2 GISes and 3 ids give 6 futures.
				List<CompletableFuture<SubareaDeletionSummary>> futures = tileMetadataService.getGisNames().stream()
						.map(gisName -> deleteSubareasForGIS(gisName, subareaIds)).flatMap(sds -> sds)
						.collect(Collectors.toList());
				// allOf waits for every task, then join collects the summaries in list order.
				CompletableFuture<List<SubareaDeletionSummary>> sequencedFuture = CompletableFuture
						.allOf(futures.toArray(new CompletableFuture[0]))
						.thenApply(v -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()));

				// Shutdown blocks new tasks but lets queued ones finish, and get() below waits for
				// them.
				subareaCleaner.shutdown();
				// Summaries for the same subarea from different GISes are combined with
				// SubareaDeletionSummary.merge, so one id yields one result.
				Map<String, SubareaDeletionSummary> deletionResults = new HashMap<>();
				for (SubareaDeletionSummary summary : sequencedFuture.get()) {
					if (deletionResults.containsKey(summary.getSubareaId())) {
						deletionResults.put(summary.getSubareaId(),
								deletionResults.get(summary.getSubareaId()).merge(summary));
					} else {
						deletionResults.put(summary.getSubareaId(), summary);
					}
				}
				notificationSender.sendDeletionCompleteNotification(deletionResults);

			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// On any failure, every id of this run is reported as ERROR. The list still holds
				// them because clearing happens only in finally.
				notificationSender.sendDeletionCompleteNotification(currentlyDeletingSubareas.stream().collect(
						Collectors.toMap(sa -> sa,
								sa -> new SubareaDeletionSummary(sa, Status.ERROR,
										WellKnownErrorCode.UNEXPECTED_SERVER_ERROR,
										"Unexpected server error has happened"))));
			} finally {
				// Runs on success and on error, so the tiles lock taken in deleteSubareas is
				// always released and the in-progress list emptied.
				if (subareaCleaner != null) {
					subareaCleaner.shutdown();
				}
				mapSyncService.releaseTilesLock();
				currentlyDeletingSubareas.clear();
			}
		}).start();
	}

	private Stream<CompletableFuture<SubareaDeletionSummary>> deleteSubareasForGIS(String gisName,
			List<String> subareaIds) {
		// Manifest and sync-job entries go first and synchronously. Only the folder removal runs
		// on subareaCleaner, which must already exist.
		tileMetadataService.removeSubareasFromManifest(gisName, subareaIds.toArray(new String[0]));

		syncJobManager.removeSubareas(gisName, subareaIds);

		return subareaIds.stream().map(
				subareaId -> CompletableFuture.supplyAsync(() -> deleteSubareaFolderForGIS(gisName, subareaId), subareaCleaner));
	}

	private SubareaDeletionSummary deleteSubareaFolderForGIS(String gisName, String subareaId) {
		String pathToSubarea = mapTileUtility.getPathToSubarea(gisName, subareaId);
		// The folder is first moved to a timestamped name and then removed, so once the move
		// succeeds the original path is gone even if the recursive delete later fails.
		String pathToSubareaToBeDeleted = pathToSubarea + "_to_be_del_" + System.currentTimeMillis();
		try {
			// Each step gets up to 4 tries through tryIOOperationWithBackoff.
			tryIOOperationWithBackoff(() -> {
				FileUtil.moveTo(pathToSubarea, pathToSubareaToBeDeleted);
				return null;
			}, 3);

			tryIOOperationWithBackoff(() -> {
				FileUtil.deleteRecursively(pathToSubareaToBeDeleted);
				return null;
			}, 3);
		} catch (IOException e) {
			log.warn(String.format("Failed to delete data for gis: %s, subarea: '%s'", gisName, subareaId), e);
			return new SubareaDeletionSummary(subareaId, Status.ERROR, WellKnownErrorCode.SUBAREA_DELETION_FAILED,
					"Failed to delete data for '" + subareaId
							+ "'. Possibly it's used by another process. You can try again later",
					Collections.singletonList(subareaId));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new SubareaDeletionSummary(subareaId, Status.ERROR, WellKnownErrorCode.PROCESS_INTERRUPTED,
					"deletion process has been interrupted or cancelled");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new SubareaDeletionSummary(subareaId, Status.ERROR, WellKnownErrorCode.UNEXPECTED_SERVER_ERROR,
					e.getMessage());
		}
		return new SubareaDeletionSummary(subareaId);
	}

	private void tryIOOperationWithBackoff(CheckedSupplier<Void, IOException> supplier, int attemptNumber)
			throws IOException, InterruptedException {
		// attemptNumber counts retries, so the loop makes attemptNumber + 1 tries. With 3 it waits
		// 1000, 2000 and 3000 ms between the four tries and rethrows the last IOException. An
		// InterruptedException from sleep propagates.
		for (int i = 0; i <= attemptNumber; i++) {
			try {
				supplier.get();
				return;
			} catch (IOException e) {
				if (i != attemptNumber) {
					System.gc();
					long millis = ((i + 1) * 1000L);
					log.warn("failed to do file due to I/O exception: {}, will retry in: {} ms", e, millis);
					Thread.sleep(millis);
				} else {
					throw e;
				}
			}
		}
	}

	private Map<String, SubareaInfoDTO> getSubareaInfosForGIS(String gisName) throws IOException {
		List<String> fullSubareaList = getFullSubareasList();
		// The query seq is seqMax minus 1, clamped at 0. For example, seqMax 10 gives 9, while 0
		// gives -1 and then 0.
		long md_seq = tileMetadataService.getSeqMaxFromTileInformationDocument(gisName) - 1;
		md_seq = md_seq < 0 ? 0 : md_seq;
		Set<Subarea> subareas = new HashSet<>();
		for (String subareaName : fullSubareaList) {
			subareas.add(new Subarea(subareaName, md_seq, 0L));
		}

		// Uses the empty-default variant, so a missing assignments document does not stop the
		// listing.
		UserMaps userMaps = getUserMaps();
		Map<String, ExtendedSubareaWithFilesMap> syncedSubareas = syncJobManager.getSyncJob(gisName).getSubareas();
		// When the device is not authenticated, only sync-job subareas are returned and the remote
		// service is never called.
		if (!DeviceInfo.isAuthenticated()) {
			log.warn("device is offline, only synced subarea data will be returned");
			return syncedSubareasToSubareaInfoDTOs(gisName, syncedSubareas, userMaps);
		}

		Optional<SubareasResponse> response = Optional.empty();
		// Any exception leaves the Optional empty, which below falls back to synced subareas.
		try {
			response = remoteSubareaInformationService
					.retrieveSubareaInfoFromServer(gisName, new ArrayList<>(subareas));
		} catch (Exception e) {
			log.warn("retrieving subarea information from server failed with unexpected error. Defaulting to empty subareas list", e);
		}

		// Only subareas in the server response appear. Each one becomes a synchronized DTO if the
		// sync job knows its id, else a not-synchronized one, so a locally synced subarea missing
		// from the response is left out.
		return response.map(r -> {
			return r.getSubareas().stream().map(subarea -> {
				ExtendedSubareaWithFilesMap syncedSubarea = syncedSubareas.get(subarea.getSubareaId());
				return syncedSubarea == null
						? SubareaInfoDTO.fromNotSynchronizedSubarea(gisName, subarea, currentlyDeletingSubareas)
						: SubareaInfoDTO.fromSynchronizedSubarea(gisName, userMaps, syncedSubarea,
								currentlyDeletingSubareas);
			}).collect(Collectors.toMap(Subarea::getSubareaId, subarea -> subarea));
		}).orElseGet(() -> syncedSubareasToSubareaInfoDTOs(gisName, syncedSubareas, userMaps));
	}

	@Nonnull
	private Map<String, SubareaInfoDTO> syncedSubareasToSubareaInfoDTOs(String gisName, @Nonnull Map<String, ExtendedSubareaWithFilesMap> syncedSubareas, @Nonnull UserMaps userMaps) {
		// Same DTO construction as the online path, but driven solely by the sync job's subareas.
		return syncedSubareas.values().stream()
				.map(syncedSubarea -> SubareaInfoDTO.fromSynchronizedSubarea(gisName, userMaps, syncedSubarea, currentlyDeletingSubareas))
				.collect(Collectors.toMap(Subarea::getSubareaId, subarea -> subarea));
	}

	@Nonnull
	private UserMaps getUserMaps() {
		UserMaps userMaps = loadUserMaps();
		return userMaps != null ? userMaps : new UserMaps();
	}

	/**
	 * Returns null when the user assignments document cannot be requested or parsed.
	 */
	private UserMaps loadUserMaps() {
		CouchbaseDocumentResponse couchbaseDocumentResponse = cbDocumentManager
				.getDocument(getUserAssignmentsDocumentName());
		if (couchbaseDocumentResponse == null) {
			log.error("There was an error while requesting document: {}", getUserAssignmentsDocumentName());
			return null;
		}
		// A response without a body yields an empty UserMaps rather than null. A body without a
		// readable "userMaps" object falls into the catch and yields null.
		JSONObject response = couchbaseDocumentResponse.getBody();
		if (response == null) {
			return new UserMaps();
		}
		try {
			JSONObject userMaps = response.getJSONObject("userMaps");
			// The JSON object is turned back into text because Jackson parses it from a string
			// here.
			return objectMapper.readValue(userMaps.toString(), UserMaps.class);
		} catch (Exception e) {
			log.error("There was an error while parsing userMaps: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Subarea ids are the keys of the "areas" object in the circuit_bounds document.
	 */
	@Nonnull
	private List<String> getFullSubareasList() {
		CouchbaseDocumentResponse response = cbDocumentManager.getDocument(CIRCUIT_BOUNDS_DOCUMENT_NAME);
		if (response == null) {
			log.error("There was an error while requesting document: {}", CIRCUIT_BOUNDS_DOCUMENT_NAME);
			return new ArrayList<>();
		}
		// A missing body, or a missing or malformed "areas" object, gives an empty list, so the
		// remote query is then sent with no subareas.
		JSONObject body = response.getBody();
		if (body == null) {
			return new ArrayList<>();
		}
		try {
			JSONObject areas = body.getJSONObject("areas");
			List<String> subareaIds = new ArrayList<>();
			areas.keys().forEachRemaining(subareaIds::add);
			return subareaIds;
		} catch (JSONException e) {
			log.warn(String.format("parsing of '%s' document failed. Reason: %s", CIRCUIT_BOUNDS_DOCUMENT_NAME,
					e.getMessage()));
			return new ArrayList<>();
		}
	}

	@Nonnull
	private String getUserAssignmentsDocumentName() {
		// Resolved once and cached, so later calls keep the first user id.
		if (userId == null) {
			userId = UserInfo.getCouchbaseCompatibleUserId();
		}
		return String.format("%s%s", USER_ASSIGNMENTS_DOCUMENT_NAME, userId);
	}
}
