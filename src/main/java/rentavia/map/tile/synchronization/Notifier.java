/*
 * Builds and posts mobile notifications about map synchronization and subarea deletion through one
 * NotificationSender. Each send method creates an anonymous NotificationBase whose getName
 * supplies the notification name, attaches a map payload and posts it. sendNotifications handles
 * sync results. It collects failed files from every job and may post a failure notification. It
 * then always posts a completion notification with a lowercased status for each requested subarea.
 */
package rentavia.map.tile.synchronization;

import com.ge.dig.sws.grid.core.MobileManager;
import com.ge.dig.sws.grid.platform.NotificationBase;
import com.ge.dig.sws.grid.platform.NotificationSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rentavia.map.tile.model.ExtendedSubareaWithFilesMap;
import rentavia.map.tile.model.SubareaDeletionSummary;
import rentavia.map.tile.model.SyncFile;
import rentavia.map.tile.model.SyncJob;
import rentavia.map.tile.model.SyncRequestVersion;

public class Notifier {
    /**
     * Created eagerly when the class loads, so the sender lookup in the constructor runs then and
     * is shared by every caller of getInstance.
     */
    private static Notifier instance = new Notifier();

    private NotificationSender notificationSender;

    Notifier() {
        notificationSender = MobileManager.instance().getNotificationSender();
    }

    public static Notifier getInstance() {
        return instance;
    }

    void sendInsufficientSizeNotification() {
        // This notification carries no payload, only its name.
        NotificationBase notification = new NotificationBase() {
            @Override
            public String getName() {
                return "insufficientSizeNotification";
            }
        };
        notificationSender.postNotification(notification);
    }

    private void sendSyncFailureNotification(List<Map> failedFiles) {
        NotificationBase<Map<String, Object>> notification = new NotificationBase<Map<String, Object>>() {
            @Override
            public String getName() {
                return "mapSynchronizationFailure";
            }
        };

        Map<String, Object> payload = new HashMap<>();
        // The count is sent alongside the list; it is zero when the notice is sent only because
        // status tracking is off.
        payload.put("numberOfFailedFiles", failedFiles.size());
        payload.put("failedFiles", failedFiles);
        notification.setPayload(payload);

        notificationSender.postNotification(notification);

    }


    private void sendSyncCompleteNotification(String subareaIdsString, Collection<SyncJob> syncJobs, boolean haveSyncRequestsFailed) {
        NotificationBase<Map<String, Map<String, String>>> notification = new NotificationBase<Map<String, Map<String, String>>>() {
            @Override
            public String getName() {
                return "mapSynchronizationComplete";
            }
        };

        Map<String, Map<String, String>> payload = new HashMap<>();
        Map<String, String> subareaList = new HashMap<>();
        // Only subareas named in the request string are reported, each mapped to changed,
        // no_change or sync_failed.
        for (String subarea : parseAndFilterSubareas(subareaIdsString)) {
            // Locale.ROOT keeps the lowercase status names identical under any default locale,
            // including ones with special casing rules for i.
            subareaList.put(subarea, getSubareaStatus(subarea, syncJobs, haveSyncRequestsFailed).toString().toLowerCase(Locale.ROOT));
        }
        payload.put("subarea_sync_results", subareaList);
        notification.setPayload(payload);

        notificationSender.postNotification(notification);

    }

    private HashSet<String> parseAndFilterSubareas(String subareas) {
        // Only the whole string is trimmed, not each entry, so "a, b" yields "a" and " b". A blank
        // string gives an empty set rather than the single empty entry split would produce.
        // Repeats such as "a,a" collapse to one.
        subareas = subareas.trim();
        HashSet<String> subareasParsed = new HashSet<String>();
        if (!subareas.isEmpty()) {
            subareasParsed.addAll(Arrays.asList((subareas).split(",")));
        }
        return subareasParsed;
    }

    private SubareaSynchronizationStatus getSubareaStatus(String subarea, Collection<SyncJob> syncJobs, boolean haveSyncRequestsFailed) {
        // When the caller reports no failed sync requests, every subarea is reported as no_change
        // without inspecting the jobs.
        if (!haveSyncRequestsFailed) {
            return SubareaSynchronizationStatus.NO_CHANGE;
        }

        // A subarea that appears in no job's subarea map is also no_change.
        if (syncJobs.stream()
                .map(SyncJob::getSubareas)
                .flatMap(Stream::of)
                .noneMatch(
                        element -> element.keySet()
                                .contains(subarea))) {
            return SubareaSynchronizationStatus.NO_CHANGE;
        }

        for (SyncJob syncJob : syncJobs) {
            ExtendedSubareaWithFilesMap extendedSubarea = syncJob.getSubareas().get(subarea);
            if (extendedSubarea == null) {
                continue; // this subarea is not in this gis's job
            }
            for (SyncFile syncFile : extendedSubarea.getFiles().values()) {
                // A single file in the subarea, in any job, that is not both downloaded and
                // extracted makes the whole subarea sync_failed; otherwise it is changed.
                if (!syncFile.isDownloaded() || !syncFile.isExtracted()) {
                    return SubareaSynchronizationStatus.SYNC_FAILED;
                }
            }
        }

        return SubareaSynchronizationStatus.CHANGED;
    }

    void sendNotifications(String subareaIdsString, Collection<SyncJob> syncJobs, boolean trackSyncStatus, boolean haveSyncRequestsFailed) {
        List<Map> failedFiles = new ArrayList<>();
        for (SyncJob syncJob : syncJobs) {
            failedFiles.addAll(getFailedFiles(syncJob));
        }
        // A failure notice goes out when any file failed. It is also always sent when status
        // tracking is off, even with an empty list. The completion notice follows in both cases.
        if (!failedFiles.isEmpty() || !trackSyncStatus) {
            sendSyncFailureNotification(failedFiles);
        }
        sendSyncCompleteNotification(subareaIdsString, syncJobs, haveSyncRequestsFailed);
    }

    private ArrayList<Map> getFailedFiles(SyncJob syncJob) {
        ArrayList<Map> failedFiles = new ArrayList<>();

        Map<String, ExtendedSubareaWithFilesMap> subareas = syncJob.getSubareas();
        for (ExtendedSubareaWithFilesMap extendedSubarea : subareas.values()) {
            for (SyncFile syncFile : extendedSubarea.getFiles().values()) {
                // Fully processed files are skipped, and a failed file without an extraction
                // failure message is also left out of the list.
                if (syncFile.isDownloaded() && syncFile.isExtracted()) {
                    continue;
                }
                String message = syncFile.getExtractionFailureMessage();
                if (message != null) {
                    failedFiles.add(createFailedFile(message, syncFile.getFilename()));
                }
            }
        }

        return failedFiles;
    }

    private Map<String, String> createFailedFile(String message, String fileName) {
        String code;
        // Messages shaped "code# text" are split at the first "# ": "E42# disk full" gives code
        // E42 and message "disk full". The index must exceed 1, so "X# msg" keeps its full text
        // with an empty code.
        int delimiterIndex = message.indexOf("# ");
        if (delimiterIndex > 1) {
            code = message.substring(0, delimiterIndex);
            message = message.substring(delimiterIndex + 2);
        } else {
            code = "";
        }

        Map<String, String> failedFile = new HashMap<>();
        failedFile.put("file", fileName);
        failedFile.put("errorCode", code);
        failedFile.put("errorMessage", message);

        return failedFile;
    }

    /**
     * These names appear lowercased in the completion payload: changed, no_change, sync_failed.
     */
    enum SubareaSynchronizationStatus {
        CHANGED,
        NO_CHANGE,
        SYNC_FAILED
    }

    void sendSyncImpossibleNotification(List<SyncRequestVersion> supportedVersions) {
        NotificationBase<Map<String, Object>> notification = new NotificationBase<Map<String, Object>>() {
            @Override
            public String getName() {
                return "mapSynchronizationImpossible";
            }
        };

        // Each supported version is turned into a map by its toMap and sent as a list.
        List supportedVersionsList = supportedVersions.stream().map(SyncRequestVersion::toMap).collect(Collectors.toList());
        Map<String, Object> payload = new HashMap<>();
        payload.put("supportedVersions", supportedVersionsList);
        notification.setPayload(payload);

        notificationSender.postNotification(notification);
    }

    public void sendDeletionCompleteNotification(Map<String, SubareaDeletionSummary> deletionSummaryMap) {
        NotificationBase<Map<String, Map<String, Object>>> notification;
        notification = new NotificationBase<Map<String, Map<String, Object>>>() {
            @Override
            public String getName() {
                return "subareaDeletionComplete";
            }
        };

        // The payload is keyed by the id inside each summary, not by the input map's keys.
        // Collectors.toMap throws IllegalStateException if two summaries share an id.
        Map<String, Map<String, Object>> payload = deletionSummaryMap.values().stream()
                .collect(Collectors.toMap(SubareaDeletionSummary::getSubareaId, deletionSummary -> {
                    // An anonymous HashMap subclass is filled in its initializer; a null code
                    // stays null, while status is always converted with toString.
                    return new HashMap<String, Object>() {{
                        put("subareaId", deletionSummary.getSubareaId());
                        put("status", deletionSummary.getStatus().toString());
                        put("code", deletionSummary.getCode() != null ? deletionSummary.getCode().toString() : null);
                        put("message", deletionSummary.getMessage());
                        put("arguments", deletionSummary.getArguments());
                    }};
                }));

        notification.setPayload(payload);
        notificationSender.postNotification(notification);

    }
}
