/*
 * Groups the program's string and numeric constants into nested static classes, one per service
 * area. These cover HTTP schemes and a status code, authentication storage keys, map
 * synchronization file names, notification names and query keys, an error enum with format
 * templates, logging keys, default data versions, REST queue retry and priority limits, and device
 * info endpoints. Some values are defined twice, such as TILE_INFORMATION_DOCUMENT_NAME,
 * SUBAREA_MANIFEST_FILE_NAME and BACKUP_SUFFIX. Each copy is a separate constant, so changing one
 * leaves the other as it was.
 */
package rentavia.common;

public class Constants {

    public static class Http {
        public static final int TIMEOUT_STATUS_CODE = 408; // HTTP "request timeout" status code.
        /**
         * An authority name with no scheme; it is paired with either INSECURE_SCHEME or
         * SECURE_SCHEME below.
         */
        public static final String PMAPI_AUTHORITY = "pmapi";
        public static final String INSECURE_SCHEME = "http";
        public static final String SECURE_SCHEME = "https";
    }

    public static class RentaviaAuthenticationService {
        public static final String ACCESS_TOKEN_EXPIRY_KEY = "access_token_expiry";
        /**
         * Begins with a slash, unlike the DeviceInfo endpoints further down.
         */
        public static final String SECURE_STORAGE_ENDPOINT = "/secstorage";

        public static final String EXPIRY_COOKIE = "oauth-expiry";
        public static final String SESSION_TIME_KEY = "session.expiration.time";
    }

    public static class SubareaManager {
        public static final String SUBAREA_DELETION_COMPLETE_NOTIFICATION = "subareaDeletionComplete";
    }

    public static class MapSynchronizationService {
        /**
         * Holds the same value as TileMetadataService.SUBAREA_MANIFEST_FILE_NAME, but the two are
         * kept as separate constants.
         */
        public static final String SUBAREA_MANIFEST_FILE_NAME = "subarea_manifest.json";
        public static final String TILE_INFORMATION_DOCUMENT_NAME = "tile_information";
        public static final String SYNC_JOB_FILE_NAME = "sync_job.json";
        public static final String ONLINE_CONNECTIVITY = "Online";
        public static final String TILE_SYNCHRONIZATION_COMPLETE_NOTIFICATION = "mapSynchronizationComplete";
        public static final String TILE_SYNCHRONIZATION_FAILURE_NOTIFICATION = "mapSynchronizationFailure";
        public static final String TILE_SYNCHRONIZATION_IMPOSSIBLE_NOTIFICATION = "mapSynchronizationImpossible";
        public static final String TILE_SYNCHRONIZATION_SUBAREAS_NOTIFICATION_KEY = "subarea_sync_results";
        public static final String INSUFFICIENT_SIZE_NOTIFICATION = "insufficientSizeNotification";
        public static final String FAILED_FILES_NOTIFICATION_KEY = "failedFiles";
        public static final String NUMBER_OF_FAILED_FILES_NOTIFICATION_KEY = "numberOfFailedFiles";
        public static final String DELTA_STATUS = "delta";
        public static final String FULL_STATUS = "full";
        /**
         * Each query key already ends in '=', so a value is appended directly; for example,
         * ID_QUERY_KEY + "42" gives "ids=42".
         */
        public static final String ID_QUERY_KEY = "ids=";
        public static final String SEQUENCE_QUERY_KEY = "seqs=";
        public static final String FILENAMES_QUERY_KEY = "filenames=";
        public static final String ONLINE_CONNECTIVITY_ENDPOINT = "/connectivity";
        public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
        public static final String SEARCH_PREFIX = "search_";
        public static final String SEARCH_SUFFIX_SQL = ".sql";
        public static final String SEARCH_SUFFIX_DB = ".db";
        public static final String TILE_FILE_PREFIX = "tile_";
        /**
         * This prefix starts with SEARCH_PREFIX, so any name carrying it, such as
         * "search_AssetInfo_x.db", also matches the shorter prefix.
         */
        public static final String ASSET_INFO_PREFIX = "search_AssetInfo_";
        /**
         * Equal to FileUtil.BACKUP_SUFFIX but defined separately.
         */
        public static final String BACKUP_SUFFIX = ".backup";
        public static final String ERROR_SUFFIX = ".error";
        public static final String ZIP_SUFFIX = ".zip";
        public static final long COMPONENT_DATA_VERSION = 1;

        /**
         * Each constant pairs a code with a String.format template. In Java a "%1s" placeholder is
         * a string with a minimum width of 1 and not a positional index, so arguments fill the
         * placeholders in the order given.
         */
        public enum Error {
            TILESYNC_0001("TILESYNC_0001", "The checksum for file: %1s did not match, expected: %2s calculated: %3s"),
            TILESYNC_0002("TILESYNC_0002", "%1s was returned from the server with %2s suffix"),
            TILESYNC_0003("TILESYNC_0003", "Received parent zip file with unexpected prefix: %1s"),
            TILESYNC_0004("TILESYNC_0004", "Could not retrieve the tile database for subarea: %1s and tileName: %2s"),
            TILESYNC_0006("TILESYNC_0006", "Entry: %1s did not have an associated subarea and/or a proper type and x position"),
            TILESYNC_0008("TILESYNC_0008", "Unable to create directory: %1s"),
            TILESYNC_0009("TILESYNC_0009", "Unable to delete file: %1s"),
            TILESYNC_0010("TILESYNC_0010", "Unable to create file: %1s"),
            TILESYNC_0011("TILESYNC_0011", "Unsupported on search database"),
            TILESYNC_0012("TILESYNC_0012", "Received a %1s status code from the server for %2s"),
            TILESYNC_0013("TILESYNC_0013", "Attempting to append to the following zip file while not in delta mode: %1s"),
            /**
             * This template has no placeholders, so String.format ignores any arguments passed
             * with it.
             */
            TILESYNC_0014("TILESYNC_0014", "File not found in synchronization files list");

            /**
             * Joins the code and the message. For example, TILESYNC_0009.toString("a.db") gives
             * "TILESYNC_0009# Unable to delete file: a.db", while the no-argument toString keeps
             * the raw template.
             */
            public static final String SPLITTER = "# ";
            private final String code;
            private final String message;

            Error(String code, String message) {
                this.code = code;
                this.message = message;
            }

            public String getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            /**
             * Passing fewer arguments than the template has placeholders throws
             * MissingFormatArgumentException.
             */
            public String getFormattedMessage(Object... args) {
                return String.format(this.message, args);
            }

            @Override
            public String toString() {
                return code + SPLITTER + message;
            }

            /**
             * A call with no arguments resolves to the no-argument toString override, so the raw
             * template is returned rather than a formatted one.
             */
            public String toString(Object... args) {
                return code + SPLITTER + getFormattedMessage(args);
            }
        }
    }

    public static class IxnozoUserSettingService {
        public static final String USER_SETTINGS_RESOURCE = "/usersettings";
    }

    public static class RentaviaProperties {
        /**
         * Package-private, unlike the other constants here, so it is visible only within
         * rentavia.common.
         */
        static final String PROPERTIES_FILE_NAME = "preference_defaults.properties";
    }

    public static class MELogging {
        public static final String REST_LOG_DATA_KEY = "logData";
        public static final String REST_COMPRESSION_ALGORITHM_KEY = "compressionAlgorithm";
        public static final String LOG_SEND_SIZE_IN_KB_KEY = "logSendSizeInKb";
        public static final String LOG_LEVEL_KEY = "logLevel";
        public static final String DEVICE_ID_KEY = "deviceId";

        public static final String MICROAPP_LAYER_KEY = "microaapp";
        public static final String NATIVE_LAYER_KEY = "native";

        /**
         * Has slashes at both ends, so a resource name can be appended directly.
         */
        public static final String REST_SERVICE_BACKEND_PATH = "/service/logs/v1/";
        /**
         * Equal to RestQueueConstants.LOWEST_PRIORITY, the bottom of the 1 to 99 range.
         */
        public static final int REST_REQUEST_PRIORITY = 1;
    }

    public static class FileUtil {
        public static final String BACKUP_SUFFIX = ".backup";
    }

    public static class DefaultVersions {
        /**
         * All five defaults are 1.
         */
        public static final long MAP_DATA_VERSION = 1;
        public static final long TILE_DATA_VERSION = 1;
        public static final long ASSET_INFO_DATA_VERSION = 1;
        public static final long CONNECTIVITY_DATA_VERSION = 1;
        public static final long SEARCH_DATA_VERSION = 1;
    }

    public static class SupportedTilesVersions {
        /**
         * Set to 2, one above every value in DefaultVersions.
         */
        public static final long MDV = 2;
    }

    public static class TileMetadataService {
        public static final String TILE_INFORMATION_DOCUMENT_NAME = "tile_information";
        public static final String SUBAREA_MANIFEST_FILE_NAME = "subarea_manifest.json";

        public static class TileInformationJson {
            public static final String GIS_LIST = "gisList";
            public static final String GIS_NAME = "gisName";
            public static final String TILE_INFO = "tileInfo";
        }
    }

    public static class RestQueueService {

        /**
         * Units are not stated here. By arithmetic, starting at MIN_DELAY_ON_RETRIES of 1 and
         * multiplying by 2 gives 1, 2, 4 and 8 over four retries; a value of 64 would be the first
         * to pass the 60 cap.
         */
        public static final double DELAY_MULTIPLIER = 2;
        public static final long MAX_DELAY_ON_RETRIES = 60;
        public static final int MAX_REQUEST_RETRIES = 4;
        public static final int MIN_DELAY_ON_RETRIES = 1;

        public static final String ENDPOINT = "restqueue";
        public static final String PENDING_REQUESTS = "pendingRequests";
        public static final String ON_FAIL_STRATEGY_PARAM = "onFail";
        public static final String PROCESS_RESOURCE = "process";
    }

    public static class RestQueueConstants {
        // highest value for using in queue priority
        public static final int HIGHEST_PRIORITY = 99;
        // lowest value for using in queue priority
        public static final int LOWEST_PRIORITY = 1;
    }

    public static class DeviceInfo {

        /**
         * These endpoint names have no leading slash, unlike the path constants elsewhere in this
         * class.
         */
        public static final String ENDPOINT = "deviceinfo";
        public static final String DEVICE_ID_ENDPOINT = "deviceid";
        public static final String PACKAGE_TITLE = "androidIntentPackage";
        public static final String FILTER_PRESENT_APPS_ENDPOINT = "filterpresentapps";
    }
}
