/*
 * Holds the string and int constants that the SDK shares, grouped into nested static classes by
 * area. The areas are memory and version-info map keys, database document and replication fields,
 * web app naming, HTTP status codes and verbs, user messages, service routes and command keys, and
 * view query options. Every field is static final, so nothing here changes after class
 * initialisation. The only code that runs is string building: the DB routes in Services are
 * concatenated from DATABASE_TOKEN when the class loads, and Services.baseURL() joins API_SCHEME
 * with the configured host on each call.
 */
package com.ge.dig.sws.grid.platform;

import com.ge.dig.sws.grid.core.IxnozoMobileConfiguration;

import java.util.Arrays;
import java.util.List;

/**
 * Ixnozo Constant values for use with the SDK.
 */
@SuppressWarnings({"checkstyle:abbreviationaswordinname", "checkstyle:visibilitymodifier", "checkstyle:membername", "checkstyle:linelength"})
public class IxnozoConstants {

    // Memory keys
    public static final class Memory {
        /**
         * Map keys for RAM and internal disk figures, each given as an available/total pair.
         */
        public static final String RAM_AVAILABLE = "ramAvailable";
        public static final String RAM_TOTAL = "ramTotal";
        public static final String DISK_INTERNAL_AVAILABLE = "diskInternalAvailable";
        public static final String DISK_INTERNAL_TOTAL = "diskInternalTotal";
    }

    // Database Keywords
    public static final class DATABASE {
        /**
         * Keys, fixed values and view paths for documents held in the database.
         */
        public static final String ATTACHMENTS_PATH_KEY = "attachments_path";
        public static final String ATTACHMENTS_DOCUMENT_KEY = "document";
        public static final String REVISION_ID_KEY = "_rev";
        /**
         * ID_KEY and COMMAND_ID_KEY hold the same string "_id", and DOCUMENT_DELETED_FIELDNAME and
         * COMMAND_DELETE_FIELDNAME both hold "_deleted". They are separate constants, so editing
         * one leaves its twin unchanged.
         */
        public static final String ID_KEY = "_id";
        public static final String DOCUMENT_COMMAND_TYPE = "command";
        public static final String DOCUMENT_COMMAND_VERSION = "1.0";
        public static final String DOCUMENT_DELETED_FIELDNAME = "_deleted";
        public static final String COMMAND_DELETE_FIELDNAME = "_deleted";
        public static final String DOCUMENT_COMMAND_VIEWNAME = "views/relatedCommandDocuments";
        public static final String DOCUMENT_TYPE_FIELDNAME = "type";
        public static final String DOCUMENT_TYPE_VERSION = "1.0";
        public static final String COMMAND_ID_KEY = "_id";
        public static final String COMMAND_TARGET_DOCUMENTS = "targetDocuments";
        public static final String DOCUMENT_TYPE_VIEWNAME = "views/type";
        public static final String WEB_APP_PATH = "WebApps";
        public static final String WEB_APP_DOCUMENT_NAME_KEY = "name";
        /**
         * The prefix ends in a slash so a document id can be appended directly: with id abc it
         * becomes DocumentChangedNotification/abc. Without the slash it equals
         * Services.NOTIFICATION_DOCUMENT_CHANGE_KEY.
         */
        public static final String DOC_CHANGED_NOTIFICATION_PREFIX = "DocumentChangedNotification/";
        public static final String DOC_CHANGED_NOTIFICATION_DOC_ID_KEY = "documentID";
        public static final String DOC_CHANGED_NOTIFICATION_REVISION_ID_KEY = "revisionID";
        public static final String DOC_CHANGED_NOTIFICATION_FROM_REP_KEY = "fromReplication";
        public static final String DOC_CHANGED_NOTIFICATION_IS_CURRENT_REV_KEY = "isCurrentRevision";
        public static final String DOC_CHANGED_NOTIFICATION_IN_CONFLICT_KEY = "inConflict";

        // Replication
        public static final String REPL_PULL_CHANNELS_KEY = "channels";
        /**
         * Replication direction values; only pull and the combined push/pull have constants, and
         * there is none for push alone.
         */
        public static final String REPL_TYPE_PULL = "pull";
        public static final String REPL_TYPE_BOTH = "push/pull";
        public static final String REPL_PUSH_FILTER_KEY = "filter";
        public static final String REPL_PUSH_FILTER_PARAM_KEY = "parameters";

        // Replication status
        public static final String REPL_STATUS_KEY = "status";
        /**
         * The status map keeps its total under changesCount, while the notification map uses
         * totalChangesCount for the total. Only completedChangesCount is shared by both maps, so
         * the key for the total cannot be reused between them.
         */
        public static final String REPL_STATUS_CHANGES_COUNT_KEY = "changesCount";
        public static final String REPL_STATUS_COMPLETED_CHANGES_COUNT_KEY = "completedChangesCount";
        public static final String REPL_LAST_ERROR_CODE_KEY = "lastErrorCode";
        public static final String REPL_LAST_ERROR_DESC_KEY = "lastErrorDescription";

        // Replication Status Notified Changes
        public static final String REPL_NOTIFICATION_TYPE_KEY = "type";
        /**
         * In notifications the status sits under currentStatus, not under status as in
         * REPL_STATUS_KEY.
         */
        public static final String REPL_NOTIFICATION_STATUS_KEY = "currentStatus";
        public static final String REPL_NOTIFICATION_CHANGES_COUNT_KEY = "totalChangesCount";
        public static final String REPL_NOTIFICATION_COMPLETED_CHANGES_COUNT_KEY = "completedChangesCount";
    }

    // The field names are mixed case, but the string values are snake_case. The exceptions are
    // device_OS and device_OS_version, which keep capital letters, and map lookups are
    // case-sensitive.
    public static final class VersionInfoKeys {
        public static final String ApplicationVersion = "application_version";
        public static final String ApplicationBuildVersion = "application_build_version";
        public static final String ApplicationBundleId = "application_bundle_id";
        public static final String DatabaseVersion = "database_version";
        public static final String SDKVersion = "ixnozo_mobile_sdk_version";
        public static final String SDKBuildVersion = "ixnozo_mobile_sdk_build_version";
        public static final String AndroidSDKVersion = "ixnozo_mobile_android_sdk_version";
        public static final String AndroidSDKBuildVersion = "ixnozo_mobile_android_sdk_build_version";
        public static final String ServerHostname = "server_hostname";
        public static final String Locale = "locale";
        public static final String DeviceModel = "device_model";
        public static final String DeviceOS = "device_OS";
        public static final String DeviceOSVersion = "device_OS_version";
        public static final String JavaJVMVersion = "java_version";
        public static final String CONTAINER_VERSION_CODE = "container_version_code";
        public static final String CONTAINER_VERSION_NAME = "container_version_name";
    }

    // Keys for app offline, setup, update, dependency and starter entries, plus the pieces used to
    // form app and web app names.
    public static final class PMAPP {
        public static final String APP_OFFLINE_UPDATE_KEY = "update";
        public static final String APP_OFFLINE_KEY = "offline";
        public static final String APP_OFFLINE_SETUP_KEY = "setup";
        public static final String APP_DEPENDENCIES_KEY = "dependencies";
        public static final String APP_STARTER_KEY = "starter";
        public static final String APP_STARTER_MAIN_KEY = "main";
        public static final String SEPARATOR = "-";
        public static final String APP_PREFIX = "app";
        public static final String WEBAPP_PREFIX = "webapp";
        /**
         * This is a regex character class that matches any single one of . @ # /, and inside the
         * brackets the dot is literal. With String.replaceAll and INVALID_CHAR_REPLACEMENT,
         * "my.app@x/y" becomes "my_app_x_y".
         */
        public static final String INVALID_CHAR_REGEX = "[.@#/]";
        public static final String INVALID_CHAR_REPLACEMENT = "_";
    }

    // Plain int constants rather than an enum, so a numeric response code can be compared with
    // them directly using ==. They are not listed in numeric order.
    public static final class HTTP {
        public static final int CONTINUE = 100;
        public static final int OK = 200;
        public static final int CREATED = 201;
        public static final int REDIRECT = 304;
        public static final int FOUND = 302;
        public static final int TEMPORARY_REDIRECT = 307;
        public static final int BAD_REQUEST = 400;
        public static final int UNAUTHORIZED = 401;
        public static final int FORBIDDEN = 403;
        public static final int NOT_FOUND = 404;
        public static final int METHOD_NOT_ALLOWED = 405;
        public static final int CONFLICT = 409;
        public static final int SERVER_ERROR = 500;
        public static final int NOT_IMPLEMENTED = 501;
        public static final int NOT_SUPPORTED = 505;
        public static final int GATEWAY_TIMEOUT = 504;
    }

    // Verb names in upper case; String.equals is case-sensitive, so a lower-case "get" would not
    // match GET.
    public static final class HTTP_METHOD {
        public static final String PUT = "PUT";
        public static final String POST = "POST";
        public static final String GET = "GET";
        public static final String DELETE = "DELETE";
        public static final String HEAD = "HEAD";
        public static final String OPTIONS = "OPTIONS";
    }

    // Fixed message texts for connectivity, database, boot and launch failures.
    public static final class Messages {
        public static final String CONNECTIVITY_FORBIDDEN = "There is no connection to backend! Check your internet connection.";
        public static final String DB_ERROR = "Database error";
        public static final String SERVER_NOT_REACHABLE = "Server cannot be reached.";
        public static final String BOOT_ERROR = "boot service got error.";
        public static final String LAUNCH_ERROR = "Unable to launch webapp";
    }

    // Two int timing values; the code states no unit for them.
    public static final class PM_BE {
        public static final int CONNECTION_TIMEOUT = 60000;
        public static final int CONNECTIVITY_CACHE = 1000;
    }

    // Service routes, command document keys, session and notification keys, plus baseURL(), the
    // one method in this file.
    public static final class Services {
        // service paths
        public static final String AUTH_START_PATH = "/auth";
        public static final String AUTH_OFFLINE_SETUP_PATH = "/auth/setup";
        public static final String BOOT_START_PATH = "/boot/start";
        public static final String BOOT_STOP_PATH = "/boot/stop";
        /**
         * Both initial-replication routes are DB_REPLICATION_STATUS_PATH plus a wait flag, false
         * or true. Their ~ is written literally, so changing DATABASE_TOKEN does not affect them,
         * unlike the routes built below.
         */
        public static final String DB_NO_WAIT_INITIAL_REPLICATION_PATH = "/db/~/replication?wait=false";
        public static final String DB_WAIT_INITIAL_REPLICATION_PATH = "/db/~/replication?wait=true";
        public static final String DB_REPLICATION_STATUS_PATH = "/db/~/replication";
        public static final String BOOT_RESTART_PATH = "/boot/restart";
        /**
         * Concatenated from compile-time constants, so with DATABASE_TOKEN "~" this is
         * "/db/~/attachments/". The trailing slash lets a name or id be appended directly, and the
         * same holds for the document and type routes.
         */
        public static final String DB_ADD_ATTACHMENT_PATH = "/db/" + IxnozoConstants.DATABASE_TOKEN + "/attachments/";
        public static final String DB_GET_DOC_PATH = "/db/" + IxnozoConstants.DATABASE_TOKEN + "/document/";
        public static final String DB_GET_DOC_BY_TYPE_PATH = "/db/" + IxnozoConstants.DATABASE_TOKEN + "/type/";
        public static final String DB_CLOSE_PATH = "/db/close";
        public static final String DB_REPLICATION_URL_KEY = "replicationURL";
        /**
         * Ends in webapp= so a web app name can be appended as the query value, e.g. x gives
         * /window/pane?webapp=x. Nothing here encodes that name.
         */
        public static final String WINDOW_SHOW_WEBAPP_PATH = "/window/pane?webapp=";

        // Cmd keys
        public static final String CMD_URI_KEY = "uri";
        public static final String CMD_METHOD_KEY = "method";
        public static final String CMD_BODY_KEY = "body";
        public static final String CMD_REQUEST_KEY = "request";
        public static final String CMD_HEADERS_KEY = "headers";
        /**
         * The user id and status keys start with ~, unlike the other command keys.
         */
        public static final String CMD_USERID_KEY = "~userid";
        public static final String CMD_STATUS_KEY = "~status";
        /**
         * Default value that goes with CMD_STATUS_KEY.
         */
        public static final String CMD_STATUS_DEFAULT_VALUE = "pending";
        public static final String CMD_CHANNELS_KEY = "channels";
        public static final String CMD_TYPE_KEY = "type";
        public static final String CMD_TYPE_VALUE = "command";
        /**
         * Id prefix for command documents: an id 7 would read cmd_7.
         */
        public static final String CMD_DOC_PREFIX = "cmd_";

        // cookies and session keys
        public static final String COOKIE_SYNC_GW_SESSION_KEY = "syncgatewaysession";
        /**
         * Channel-name prefix: an entity id 42 would give entity_42.
         */
        public static final String USER_CHANNEL_PREFIX = "entity_";

        // Notification keys
        public static final String ATTIME_NOTIFICATION_KEY = "attime";
        public static final String NOTIFICATION_DATE_KEY = "date";
        public static final String NOTIFICATION_ADDITIONAL_KEY = "additional";
        /**
         * Date-time pattern with a quoted literal T between date and time and ZZZZZ for the zone
         * offset. Pattern letters are case-sensitive: MM is month while mm is minutes, and HH is
         * 0-23 hours.
         */
        public static final String NOTIFICATION_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
        public static final String NOTIFICATION_ID_KEY = "notificationId";
        public static final String NOTIFICATION_PROMPT_KEY = "prompt";
        public static final String NOTIFICATION_JS_CB_FUNC_KEY = "script";
        /**
         * Same text as DATABASE.DOC_CHANGED_NOTIFICATION_PREFIX without its trailing slash.
         */
        public static final String NOTIFICATION_DOCUMENT_CHANGE_KEY = "DocumentChangedNotification";

        /**
         * Keys describing one attachment: its url, content type and name.
         */
        public static final String DB_ATTACHMENT_URL_KEY = "url";
        public static final String DB_ATTACHMENT_CONTENTTYPE_KEY = "contenttype";
        public static final String DB_ATTACHMENT_NAME_KEY = "name";

        public static String baseURL() {
            return String.format("%s://%s", API_SCHEME, IxnozoMobileConfiguration.API_HOST);
        }
    }

    // Route prefixes, each with a leading slash. DB, BOOT, AUTH and WINDOW are the first segments
    // of the matching Services routes; e.g. BOOT_START_PATH begins with BOOT.
    public static final class ServiceID {
        public static final String DB = "/db";
        public static final String BOOT = "/boot";
        public static final String WINDOW = "/window";
        public static final String AUTH = "/auth";
        public static final String USER = "/user";
        public static final String LOG = "/log";
        public static final String COMMAND = "/command";
        public static final String CONNECTIVITY = "/connectivity";
        public static final String OPENURL = "/openurl";
        public static final String MEMORY_USAGE = "/memory";
        public static final String TOUCH_ID = "/touchid";
        public static final String SECURE_STORAGE = "/secstorage";
        public static final String NOTIFY = "/notify";
        public static final String VERSION = "/version";
        public static final String USER_SETTINGS = "/usersettings";
        public static final String CDB = "/cdb";
    }

    public static final class StringEncoding {
        /**
         * Charset name usable with JDK calls such as String.getBytes(String); UTF-8 is a charset
         * every Java platform must support.
         */
        public static final String UTF8StringEncoding = "UTF-8";
    }

    // Option keys for view queries. START_KEY and END_KEY are all lower case (startkey, endkey)
    // while the rest are camelCase, so they must be matched exactly.
    public static final class ViewQuery {
        public static final String KEYS = "keys";
        public static final String SKIP_ROWS = "skipRows";
        public static final String LIMIT_ROWS = "limitRows";
        public static final String INCLUDE_DOCUMENTS = "includeDocuments";
        public static final String START_KEY = "startkey";
        public static final String END_KEY = "endkey";
        public static final String SORT_ORDER = "sortOrder";
        public static final String NOTIFICATION_NAME = "notificationName";
    }

    // Scheme placed before :// by Services.baseURL().
    public static final String API_SCHEME = "http";
    public static final String FILE_SCHEME = "file";
    // Placeholder database segment used in the DB routes built in Services.
    public static final String DATABASE_TOKEN = "~";
    public static final String AUTH_HANDLER_COOKIES_KEY = "cookies";
    public static final String AUTH_HANDLER_HEADERS_KEY = "headers";
    // Notification names for app lifecycle, database download, disk space, memory, reachability
    // and initial replication events.
    public static final String LIFE_CYCLE_NOTIFICATION_KEY = "AppLifeCycleNotification";
    public static final String DB_DOWNLOAD_NOTIFICATION_KEY = "DatabaseDownloadNotification";
    public static final String DISK_SPACE_NOTIFICATION_KEY = "DiskSpaceNotification";
    public static final String LOW_MEM_NOTIFICATION_KEY = "LowMemoryNotification";
    public static final String MEM_USAGE_NOTIFICATION_KEY = "MemoryUsageNotification";
    public static final String REACHABILITY_NOTIFICATION_KEY = "ReachabilityWatcherNotification";
    public static final String REPLICATION_COMPLETE_NOTIFICATION_KEY = "InitialReplicationCompleteNotification";

    // Keys of a serious-error map; the error text sits under the single letter e.
    public static final String SeriousErrorMessageKey = "e";
    public static final String SeriousErrorMethodKey = "method";
    public static final String SeriousErrorRouteKey = "route";

    // Authentication Constants
    public static final String authorizationCodeKey = "authorization_code";
    public static final String redirectUriKey = "redirect_uri";
    public static final String userTokenKey = "user_token";

    // OAuth response keys
    public static final String tokenKey = "access_token";
    public static final String tokenTypeKey = "token_type";
    public static final String refreshTokenKey = "refresh_token";
    // Differs only in letter case from Services.COOKIE_SYNC_GW_SESSION_KEY ("syncgatewaysession"),
    // and String.equals treats the two as different.
    public static final String SYNC_GATEWAY_COOKIE_KEY = "SyncGatewaySession";
    public static final String usernameKey = "user_name";
    public static final String codeKey = "code";
    // Holds exactly three keys (token, session cookie, user name) and leaves out refreshTokenKey
    // and tokenTypeKey. Arrays.asList gives a fixed-size list, so add or remove throws
    // UnsupportedOperationException, while set still replaces entries.
    public static final List<String> AUTH_KEYS = Arrays.asList(tokenKey, SYNC_GATEWAY_COOKIE_KEY, usernameKey);
}
