/*
 * Lazily created singleton that holds the settings read from the preference_defaults.properties
 * asset and exposes them through typed getters. Each getter looks up and parses its string on
 * every call, except the native code version and max_retries_to_save_mei_user, which are cached
 * after their first successful read. getServerAuthority lets a value saved in the default
 * SharedPreferences override the asset value. The log path getters join the MEDataDirectory path
 * with configured names. Loading reads assets through MainActivity.instance, so that has to be set
 * before the first instance() call; otherwise the failure is logged and every lookup finds
 * nothing.
 */
package rentavia.common;

import android.preference.PreferenceManager;

import com.ge.dig.sws.grid.core.IxnozoMobileConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import rentavia.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

public class RentaviaProperties {
    private static final Logger log = LoggerFactory.getLogger(RentaviaProperties.class);
    /**
     * volatile, so the double-checked lock in instance() never hands another thread a partly built
     * object.
     */
    private static volatile RentaviaProperties instance;
    private Properties preferenceDefaults;
    private Version nativeCodeVersion;
    /**
     * Null until getMaxRetriesToSaveMeiUser first parses it successfully.
     */
    private Integer maxRetriesToSaveMeiUser;

    /**
     * Throws if an instance already exists. instance() calls it only while the field is null and
     * always passes null, so the properties are always loaded from the asset.
     */
    private RentaviaProperties(Properties props) {
        if (instance != null) {
            throw new RuntimeException("Use instance() method to get the single instance of this class");
        }

        preferenceDefaults = props;

        if (props == null) {
            loadPropertiesFromFile();
        }
    }

    /**
     * The unlocked check lets later calls skip the lock, and the second check inside it ensures
     * that only one thread constructs the instance.
     */
    public static RentaviaProperties instance() {
        if (instance == null) {
            synchronized (RentaviaProperties.class) {
                if (instance == null) {
                    instance = new RentaviaProperties(null);
                }
            }
        }

        return instance;
    }

    /**
     * Returns a property that has been loaded from the properties file.
     *
     * @param name of the property.
     * @return property with the corresponding name.
     */
    public String getProperty(String name) {
        // Returns null for a key the asset does not define.
        return preferenceDefaults.getProperty(name);
    }

    private void loadPropertiesFromFile() {

        // The Properties object is created before the try, so a failed load leaves it empty rather
        // than null.
        preferenceDefaults = new Properties();

        try (InputStream inputStream = MainActivity.instance.getAssets().open("preference_defaults.properties")) {
            preferenceDefaults.load(inputStream);
        } catch (IOException e) {
            log.error("An IO exception occurred while getting the 'preference_defaults.properties' file", e);
        } catch (Exception e) {
            log.error("An unexpected exception occurred while getting the 'preference_defaults.properties' file", e);
        }

    }

    /**
     * A missing key passes null to the parser, so the int, long and float getters throw.
     * getPropertyAsBoolean returns false instead, and only "true" in any letter case gives true.
     */
    public int getPropertyAsInt(String name) {
        return Integer.parseInt(getProperty(name));
    }

    public float getPropertyAsFloat(String name) {
        return Float.parseFloat(getProperty(name));
    }

    public long getPropertyAsLong(String name) {
        return Long.parseLong(getProperty(name));
    }

    public boolean getPropertyAsBoolean(String name) {
        return Boolean.parseBoolean(getProperty(name));
    }

    public String getServerAuthority() {
        // The asset value only serves as the default; a value saved under the same key in the
        // default SharedPreferences wins.
        String retVal = getProperty(IxnozoMobileConfiguration.serverEndpointConfigKey);
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.instance.getApplicationContext()).getString(IxnozoMobileConfiguration.serverEndpointConfigKey, retVal);
    }

    /**
     * Indicates if Couchbase Sync Gateway & Couchbase Server are secured.
     *
     * @return true if secured.
     */
    public boolean isCouchbaseSecure() {
        return getPropertyAsBoolean("is_couchbase_secure");
    }

    /**
     * Returns the timeout for HTTP connections in Couchbase Lite.
     *
     * @return timeout for Couchbase Lite HTTP connections in seconds.
     */
    public long getCouchbaseUrlTimeoutSecs() {
        return getPropertyAsLong("couchbase_url_timeout_secs");
    }

    /**
     * Returns the timeout for HTTP connections to ME web services.
     *
     * @return timeout for ME web services HTTP connections in seconds.
     */
    public int getRestUrlTimeoutSecs() {
        // In seconds; HttpClient.refreshToken multiplies it by 1000 for its connection timeout.
        return getPropertyAsInt("rest_url_timeout_secs");
    }

    public String getSyncFilesDirectory() {
        return getProperty("sync_files_directory");
    }

    public String getRetrieveSyncFilesServiceEndpoint() {
        return getProperty("retrieve_sync_files_service_endpoint");
    }

    public String getSubareasWithSyncFilesServiceEndpoint() {
        return getProperty("subareas_with_sync_files_service_endpoint");
    }

    public int getNumberOfThreadsForFileDownload() {
        return getPropertyAsInt("num_of_threads_for_file_download");
    }

    public int getNumberOfThreadsForFileExtraction() {
        return getPropertyAsInt("num_of_threads_for_file_extraction");
    }

    public int getUrlTimeoutInMilliseconds() {
        // Converted from seconds to milliseconds in int arithmetic, so 30 gives 30000, and values
        // above 2147483 seconds overflow.
        return getPropertyAsInt("url_timeout_in_seconds_for_sync_file_services") * 1000;
    }

    public int getMaxQueryParamLength() {
        return getPropertyAsInt("max_query_param_length");
    }

    public long getChunkSizeInBytes() {
        // 1024 bytes is used to convert to 1 kilobyte;
        // 1 kilobyte is then converted to 1 megabyte(1024 kilobytes)
        return getPropertyAsLong("chunk_size_in_megabytes_for_sync_file_retrieval") * 1024 * 1024;
    }

    public String getAuthenticationEndpoint() {
        return getProperty("authentication_endpoint");
    }

    public String getConfigurationEndpoint() {
        return getProperty("configuration_endpoint");
    }

    public String getIsTokenPresentEndpoint() {
        return getProperty("is_token_present_endpoint");
    }

    public String getTokenRefreshEndpoint() {
        return getProperty("token_refresh_endpoint");
    }

    public String getCharacterEncodingType() {
        return getProperty("character_encoding_type");
    }

    public double getByteAvailabilityMultiplier() {
        // The float is widened to double, so the result carries only float precision.
        return getPropertyAsFloat("byte_availability_multiplier");
    }

    public int getNumberOfSynchronizationRetries() {
        return getPropertyAsInt("number_of_synchronization_retries");
    }

    public boolean isVerifyChecksum() {
        return getPropertyAsBoolean("verify_checksum");
    }

    public int getByteBufferSizeInBytes() {
        // 1024 bytes is used to convert to 1 kilobyte;
        return getPropertyAsInt("buffer_size_in_kilobytes_for_writing_to_filesystem") * 1024;
    }

    public String getTileDatabaseType() {
        return getProperty("tile_database_type");
    }

    public String getMeiSchemeName() {
        return getProperty("mei_scheme_name");
    }

    public int getMaxRetriesToSaveMeiUser() {
        // A parse failure throws before the field is set, so the next call reads the property
        // again.
        if (maxRetriesToSaveMeiUser == null) {
            maxRetriesToSaveMeiUser = getPropertyAsInt("max_retries_to_save_mei_user");
        }
        return maxRetriesToSaveMeiUser;
    }

    public String getLogServiceEndpoint() {
        return getProperty("log_service_endpoint");
    }

    public String getLogFileName() {
        return getProperty("logging_filename");
    }

    public String getLogDirectory() {
        return getProperty("logging_directory");
    }

    public String getLogPatternConsole() {
        return getProperty("logging_pattern_console");
    }

    public String getLogPatternFile() {
        return getProperty("logging_pattern_file");
    }

    public String getLogArchiveDirectory() {
        return getProperty("logging_archive_directory");
    }

    public String getLogLevel() {
        return getProperty("logging_level");
    }

    public String getLogMaxFileSize() {
        return getProperty("logging_max_file_size");
    }

    public Integer getLogRolloverAfterErrorSeconds() {
        // The parsed int is boxed, so these Integer getters never return null; they throw when the
        // key is missing.
        return getPropertyAsInt("logging_rollover_after_error_seconds");
    }

    public Integer getLogRolloverPeriodMinutes() {
        return getPropertyAsInt("logging_rollover_period_minutes");
    }

    public String getLogFileDirPath() {
        // Calls getDataDir, which may create the data directory as a side effect.
        return MEDataDirectory.INSTANCE.getDataDir().getAbsolutePath()
                + File.separator
                + RentaviaProperties.instance().getLogDirectory();
    }

    public Integer getLogRestQueuePriority() {
        return getPropertyAsInt("logging_rest_queue_priority");
    }

    public String getLogFilePath() {
        return getLogFileDirPath() + File.separator + RentaviaProperties.instance().getLogFileName();
    }

    public String getLogArchiveFilePath() {
        return getLogFileDirPath()
                + File.separator
                + RentaviaProperties.instance().getLogArchiveDirectory()
                + File.separator
                + "me-%d{yyyy-MM-dd_HHmmss}.%i.log";
    }

    public Integer getLogPublishRetryIntervalMs() {
        return getPropertyAsInt("logging_publish_retry_interval_ms");
    }

    public Integer getMeiMinVersion() {
        return getPropertyAsInt("mei_min_version");
    }

    public Integer getMeiMaxVersion() {
        return getPropertyAsInt("mei_max_version");
    }

    public Integer getMeiCurrentVersion() {
        return getPropertyAsInt("mei_current_version");
    }

    private Integer getNativeCodeMajorVersion() {
        return getPropertyAsInt("native_code_version_major");
    }

    private Integer getNativeCodeMinorVersion() {
        return getPropertyAsInt("native_code_version_minor");
    }

    private Integer getNativeCodeRevisionVersion() {
        return getPropertyAsInt("native_code_version_revision");
    }

    private String getNativeCodePatchVersion() {
        return getProperty("native_code_version_patch");
    }

    public Version getNativeCodeVersion() {
        // Built once from four settings. A missing major, minor or revision throws and leaves the
        // cache empty, while a missing patch is stored as null.
        if (nativeCodeVersion == null) {
            nativeCodeVersion = new Version(getNativeCodeMajorVersion(),
                                            getNativeCodeMinorVersion(),
                                            getNativeCodeRevisionVersion(),
                                            getNativeCodePatchVersion());
        }
        return nativeCodeVersion;
    }

    /**
     * Plain holder of version parts, any of which may be null when constructed directly.
     */
    public static class Version {
        private Integer major;
        private Integer minor;
        private Integer revision;
        private String patch;

        public Version(Integer major, Integer minor, Integer revision, String patch) {
            this.major = major;
            this.minor = minor;
            this.revision = revision;
            this.patch = patch;
        }

        public Integer getMajor() {
            return major;
        }

        public Integer getMinor() {
            return minor;
        }

        public Integer getRevision() {
            return revision;
        }

        public String getPatch() {
            return patch;
        }

        @Override
        public String toString() {
            return JsonUtil.toJson(this);
        }
    }
}
