/*
 * Configures logback's root logger at runtime from RentaviaProperties values. init removes the
 * existing appenders and attaches a console appender and a rolling file appender, both of which
 * encode through MEPatternLayoutEncoder. The file appender archives through an MERollingPolicy
 * that is linked to the LogPublisher singleton. The root logger and the rolling policy live in
 * static fields that the level and size setters and getters act on, so init must run before any of
 * those are called.
 */
package rentavia.logs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

import rentavia.common.RentaviaProperties;
import rentavia.logs.publish.LogPublisher;

import org.slf4j.LoggerFactory;

public class LogConfig {
    private static final String fs = System.getProperty("file.separator");

    public static final String ACTUAL_CLASS_NAME = "actualClassName";
    public static final String ACTUAL_METHOD_NAME = "actualMethodName";

    public static final String LOG_SEND_FILE_EXTENSION = "zip";

    /**
     * These constants are read once when the class loads, so later changes to the properties have
     * no effect on them; init() uses the level and size defaults.
     */
    public static final String DEFAULT_LOG_LEVEL = RentaviaProperties.instance().getLogLevel();
    public static final String DEFAULT_MAX_LOG_FILE_SIZE = RentaviaProperties.instance().getLogMaxFileSize();

    public static final String LOG_FILE_PATH = RentaviaProperties.instance().getLogFilePath();
    public static final String LOG_PATTERN_CONSOLE = RentaviaProperties.instance().getLogPatternConsole();
    public static final String LOG_PATTERN_FILE = RentaviaProperties.instance().getLogPatternFile();
    public static final String LOG_ARCHIVE_DIRECTORY = RentaviaProperties.instance().getLogFileDirPath() + File.separator + RentaviaProperties.instance().getLogArchiveDirectory();
    public static final String LOG_ARCHIVE_FILE = RentaviaProperties.instance().getLogArchiveFilePath();
    public static final Integer LOG_ROLLOVER_AFTER_ERROR_SECONDS = RentaviaProperties.instance().getLogRolloverAfterErrorSeconds();
    public static final Integer LOG_ROLLOVER_PERIOD_MINUTES = RentaviaProperties.instance().getLogRolloverPeriodMinutes();

    public static final Integer LOG_REST_QUEUE_PRIORITY = RentaviaProperties.instance().getLogRestQueuePriority();
    public static final Integer LOG_PUBLISH_RETRY_INTERVAL_MS = RentaviaProperties.instance().getLogPublishRetryIntervalMs();

    /**
     * Holds the last size that parsed successfully, which the getters divide into other units.
     */
    private static FileSize maxFileSize;
    private static ch.qos.logback.classic.Logger rootLogger;
    private static MERollingPolicy logFileRollingPolicy;

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(LogConfig.class);

    public static void init() {
        init(DEFAULT_LOG_LEVEL, DEFAULT_MAX_LOG_FILE_SIZE);
    }

    public static void init(String logLevel, String sizeText) {
        LoggerContext logContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        setLogLevel(logLevel);
        // Removing and stopping the earlier appenders lets init run again without duplicate
        // output, so after a second call each event is still written once to the console and once
        // to the file.
        rootLogger.detachAndStopAllAppenders();

        rootLogger.addAppender(getStartedConsoleAppender(logContext));
        rootLogger.addAppender(getStartedRollingFileAppender(logContext, sizeText));

        log.trace("LogConfig initialized");
    }

    private static ConsoleAppender getStartedConsoleAppender(LoggerContext logContext) {
        MEPatternLayoutEncoder layoutEncoder = new MEPatternLayoutEncoder();
        layoutEncoder.setContext(logContext);
        layoutEncoder.setPattern(LOG_PATTERN_CONSOLE);
        layoutEncoder.start();

        ConsoleAppender appender = new ConsoleAppender();
        appender.setContext(logContext);
        appender.setName("console");
        appender.setEncoder(layoutEncoder);
        appender.start();

        return appender;
    }

    /**
     * Every call creates a new MERollingPolicy and replaces the static policy that the size
     * setters and MELogsService act on.
     */
    private static RollingFileAppender getStartedRollingFileAppender(LoggerContext logContext, String sizeText) {
        MEPatternLayoutEncoder layoutEncoder = new MEPatternLayoutEncoder();
        layoutEncoder.setContext(logContext);
        layoutEncoder.setPattern(LOG_PATTERN_FILE);
        layoutEncoder.start();

        RollingFileAppender appender = new RollingFileAppender();
        appender.setContext(logContext);
        appender.setName("logFile");
        appender.setEncoder(layoutEncoder);
        appender.setAppend(true);
        appender.setFile(LOG_FILE_PATH);

        logFileRollingPolicy = new MERollingPolicy(LogPublisher.getInstance());
        logFileRollingPolicy.setContext(logContext);
        // The policy takes the active file it rolls from this parent appender.
        logFileRollingPolicy.setParent(appender);

        // This call must come after logFileRollingPolicy is assigned above, because setMaxFileSize
        // writes the parsed size into that policy.
        setMaxFileSize(sizeText);
        logFileRollingPolicy.setFileNamePattern(LOG_ARCHIVE_FILE);
        // The policy starts only once its size and archive pattern are set, and before the
        // appender starts.
        logFileRollingPolicy.start();

        appender.setRollingPolicy(logFileRollingPolicy);
        appender.start();

        return appender;
    }

    /**
     * Does nothing if init has not run; otherwise it removes and stops both appenders, and output
     * stays off until init runs again.
     */
    public static void stop() {
        if (rootLogger != null) {
            rootLogger.detachAndStopAllAppenders();
        }
    }

    /**
     * Needs rootLogger, which init sets; called earlier, this throws NullPointerException.
     */
    public static void setLogLevel(Level logLevel) {
        rootLogger.setLevel(logLevel);
        log.debug("Log level set to " + logLevel);
    }

    public static void setLogLevel(String logLevel) {
        try {
            // Unknown text falls back to the current level, so "verbose" leaves the level
            // unchanged while "warn" switches to WARN; failures are logged, not thrown.
            setLogLevel(Level.toLevel(logLevel, rootLogger.getLevel()));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    public static String getLogLevel() {
        return rootLogger.getLevel().toString();
    }

    public static void setMaxFileSize(String sizeText) {
        try {
            // Text such as "10MB" parses to 10485760 bytes; text that fails to parse is logged and
            // leaves both this field and the policy's size unchanged.
            maxFileSize = FileSize.valueOf(sizeText);
            logFileRollingPolicy.setMaxFileSize(maxFileSize);
            log.debug("Log file size changed to " + maxFileSize);
        } catch (Exception ex) {
            log.error("Failed to set max file size", ex);
        }
    }

    public static void setMaxFileSizeKb(long kbSize) {
        // For example, 512 becomes "512kb", which FileSize reads as 524288 bytes.
        setMaxFileSize(kbSize + "kb");
    }

    /**
     * Integer division truncates, so 1500 bytes with divisor 1024 gives 1.
     */
    public static long getMaxFileSize(long divisor) {
        return maxFileSize.getSize() / divisor;
    }

    public static FileSize getMaxFileSize() {
        return maxFileSize;
    }

    public static long getMaxFileSizeKb() {
        return getMaxFileSize(1024L);
    }

    public static long getMaxFileSizeBytes() {
        return getMaxFileSize(1L);
    }

    public static MERollingPolicy getLogFileRollingPolicy() {
        return logFileRollingPolicy;
    }
}
