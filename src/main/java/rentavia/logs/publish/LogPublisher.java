/*
 * Runs one background thread that uploads archived log files. start creates the queue channel and
 * the thread, then pushes a first trigger. Each loop iteration sleeps, blocks on triggerQueue,
 * then compresses, Base64-encodes and sends each ".log" file as a PUT to
 * "/service/logs/v1/<userId>/<deviceId>". On failure the trigger is re-queued so the next
 * iteration retries. The warning for a failure is logged only until the next pushPublishEvent call
 * resets failLogged.
 */
package rentavia.logs.publish;

import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ge.dig.sws.grid.core.IxnozoMobileConfiguration;
import com.ge.dig.sws.grid.enums.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import rentavia.common.DeviceInfo;
import rentavia.common.SecureStorage;
import rentavia.common.UserInfo;
import rentavia.logs.LogConfig;
import rentavia.restqueue.RestQueueChannel;
import rentavia.restqueue.RestQueueService;
import rentavia.restqueue.model.RestQueueRequest;
import rentavia.restqueue.model.RestQueueServiceException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes logs to a backend server using {@link RestQueueService}.
 * <p/>
 * The publish is activated by calling {@link #pushPublishEvent(long)}, publishTimestamp.
 * <p/>
 * When a publish request is taken from the queue, every log file in the archive directory is compressed and
 * published using {@link RestQueueService}, oldest first, and then deleted.
 */
public class LogPublisher {

    /**
     * Eager singleton; the private constructor leaves all setup to start.
     */
    private final static LogPublisher instance = new LogPublisher();
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger log = LoggerFactory.getLogger(LogPublisher.class);
    /**
     * The queued timestamps are only logged. Their presence is what releases the publish thread's
     * take.
     */
    private final BlockingQueue<Long> triggerQueue = new LinkedBlockingQueue<>();
    /**
     * Replaceable through setSecureStorage. It must be replaced before start, which registers the
     * publish thread with it.
     */
    private SecureStorage secureStorage = SecureStorage.create();

    private String logArchiveDirPath;
    /**
     * Volatile because start and stop write it on caller threads while the publish loop and
     * pushPublishEvent read it.
     */
    private volatile boolean started;
    private RestQueueChannel channel;
    private Thread publishThread;
    /**
     * Limits failure warnings to one per push, so repeated retries do not flood the log.
     */
    private boolean failLogged;

    private LogPublisher() {

    }

    public static LogPublisher getInstance() {
        return instance;
    }

    /**
     * Synchronized and guarded, so repeated calls while running are ignored. If createChannel
     * throws, started stays false and a later start can try again.
     */
    public synchronized void start(String logArchiveDirPath) {
        if (started)
            return;

        // The thread is created first because disableGetErrorsFor needs the Thread object.
        initPublishThread();

        this.logArchiveDirPath = logArchiveDirPath;
        createChannel();

        secureStorage.disableGetErrorsFor(publishThread);

        // Must be set before the thread's loop tests it, and before pushPublishEvent, which
        // returns early while not started.
        this.started = true;
        publishThread.start();

        // The initial trigger makes files left in the archive from earlier runs upload after the
        // first sleep interval.
        pushPublishEvent(System.currentTimeMillis());
        log.trace("LogPublisher initialized");
    }

    public void pushPublishEvent(long publishTimestamp) {
        // don't publish if not started
        if (!started)
            return;

        try {
            failLogged = false;

            // A trigger is added only when none is waiting, so bursts of pushes collapse into one
            // publish pass.
            if (triggerQueue.isEmpty())
                triggerQueue.put(publishTimestamp);
        } catch (InterruptedException e) {
            log.warn("Error to push publish event", e);
        }
    }

    /**
     * Creates the directory if it is missing. It returns null when that fails, for example when
     * the path is an existing regular file.
     */
    private File getLogArchiveDir() {
        File dir = new File(logArchiveDirPath);

        if (!(dir.exists() && dir.isDirectory())) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs) {
                log.warn("Could not start log publisher - log archive directory creation failed! Check permissions.");
                dir = null;
            }
        }

        return dir;
    }

    private void createChannel() {
        try {
            // The channel logs no failures itself and does not notify the client. Failure
            // reporting is left to the failLogged warning here.
            channel = RestQueueService.getInstance().addChannel("me_logs", LogConfig.LOG_REST_QUEUE_PRIORITY, true);
            channel.setLogFailures(false);
            channel.setNotifyClient(false);
        } catch (RestQueueServiceException e) {
            log.error("Could not create channel. Perhaps start() called prematurely", e);
            throw new RuntimeException(e);
        }
    }

    private void zipAndPublishExistingFiles() {
        try {
            // Blocks until a trigger arrives. An interrupt from stop lands in the catch below.
            long message = triggerQueue.take();
            // The identity checks run before any file is touched. A missing id throws
            // NullPointerException, which is handled by the retry path below.
            Objects.requireNonNull(UserInfo.getUserId(), "User id could not be extracted");
            Objects.requireNonNull(DeviceInfo.getOrCreateDeviceId(), "Device id could not be extracted");

            List<File> zipsForPublish = getFilesWithExtension("log");
            zipsForPublish.sort(Comparator.comparingLong(File::lastModified));

            for (File zipForPublish : zipsForPublish) {
                // Each file is deleted only after its request has been queued. If publishing
                // throws, that file and all later ones stay for the retry.
                publish(zipCompress(zipForPublish));
                FileUtils.forceDelete(zipForPublish);
            }
            log.debug("Publish is requested. Timestamp: {}", message);
        } catch (IOException | RestQueueServiceException | NullPointerException | InterruptedException e) {
            if (!failLogged) {
                log.warn("Client log publishing failed.", e);
                failLogged = true;
            }
            try {
                // Re-queues a trigger right away. The loop still sleeps the retry interval before
                // the next pass, which spaces out the retries.
                triggerQueue.put(System.currentTimeMillis());
            } catch (InterruptedException ie) {
                log.warn("Error to push the retry of publish event" + e);
            }
        }
    }

    /**
     * Returns only regular files whose extension matches without regard to case, so "a.LOG"
     * counts. It returns an empty list when the directory can't be created or listed.
     */
    private List<File> getFilesWithExtension(String ext) {
        List<File> fileList = new ArrayList<>();

        File logArchiveDir = getLogArchiveDir();
        if (logArchiveDir == null) {
            log.error("Error get a log folder. See logs above for details");
            return new ArrayList<>();
        }
        File[] files = logArchiveDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && FilenameUtils.getExtension(file.getName()).equalsIgnoreCase(ext)) {
                    fileList.add(file);
                }
            }
            return fileList;
        } else {
            log.error("Error read log files");
            return new ArrayList<>();
        }
    }

    /**
     * Compresses the whole file in memory with default Deflater settings, draining output 1024
     * bytes at a time until finished. end() in the finally block releases the Deflater's native
     * memory even on failure.
     */
    private static byte[] zipCompress(File logFileForCompress) throws IOException {
        byte[] uncompressedData = FileUtils.readFileToByteArray(logFileForCompress);
        Deflater compresser = new Deflater();
        compresser.setInput(uncompressedData);
        compresser.finish();
        byte[] buf = new byte[1024];
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(uncompressedData.length)) {
            while (!compresser.finished()) {
                int count = compresser.deflate(buf);
                bos.write(buf, 0, count);
            }
            return bos.toByteArray();
        } finally {
            compresser.end();
        }
    }

    private void publish(byte[] zipData) throws RestQueueServiceException {
        // Flag 2 is Base64.NO_WRAP, so the JSON string contains no line breaks.
        String data = Base64.encodeToString(zipData, 2);
        //logData data in base64Format
        ObjectNode body = objectMapper.createObjectNode();
        body.put("logData", data);
        body.put("compressionAlgorithm", "zip");
        RestQueueRequest request = new RestQueueRequest();
        request.setBlocking(false);
        request.setData(body);
        request.setHost(IxnozoMobileConfiguration.getServerEndpoint());
        request.setService("/service/logs/v1/");
        request.setPath(Objects.requireNonNull(UserInfo.getUserId(), "User id could not be extracted") + "/"
                + Objects.requireNonNull(DeviceInfo.getOrCreateDeviceId(), "Device id could not be extracted"));
        request.setVerb(RequestMethod.PUT);

        // The request is handed to the REST queue on the "me_logs" channel; this method does not
        // wait for the upload.
        RestQueueService.getInstance().addRequest(channel, request);
    }

    void setSecureStorage(SecureStorage secureStorage) {
        this.secureStorage = secureStorage;
    }


    /**
     * Each loop sleeps for the retry interval, then runs one pass that blocks until a trigger
     * arrives. An interrupted sleep is logged and ends the loop.
     */
    private void initPublishThread() {
        // If stop interrupts during take, zipAndPublishExistingFiles handles it. The loop then
        // ends because started is already false.
        publishThread = new Thread(() -> {
            while (started) {
                try {
                    TimeUnit.MILLISECONDS.sleep(LogConfig.LOG_PUBLISH_RETRY_INTERVAL_MS.intValue());
                } catch (InterruptedException e) {
                    log.warn(e.getMessage(), e);
                    break;
                }
                zipAndPublishExistingFiles();
            }
        });
    }

    /**
     * started is cleared before the interrupt, so a thread woken by the interrupt exits its loop
     * and pushPublishEvent ignores new triggers. Pending triggers are dropped, and a later start
     * builds a new thread.
     */
    public void stop() {
        started = false;
        logArchiveDirPath = null;
        channel = null;
        if (publishThread != null && !publishThread.isInterrupted())
            publishThread.interrupt();
        triggerQueue.clear();
    }
}
