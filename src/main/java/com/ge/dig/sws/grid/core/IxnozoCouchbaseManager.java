/*
 * Implements the DBManager contract on Couchbase Lite. A lazily created singleton opens per-user
 * databases under the app files directory, runs document and attachment work on a small thread
 * pool, and reports each result through the caller's callback. Replication centres on one kept
 * replicator. Its initial pass ends, optionally after checking that the launch-list dependencies
 * arrived, by swapping in a full push/pull replicator, while one-shot pulls for the hybrid UI run
 * beside it. Listener classes turn replicator and database changes into platform notifications,
 * and reachability notifications pause or resume replication. setupManager, setSecureStorage and
 * setState must all be called before a database is opened, because opening needs the user folder,
 * the stored encryption key and the wanted data state.
 */
package com.ge.dig.sws.grid.core;

import com.couchbase.lite.AbstractReplicator;
import com.couchbase.lite.Blob;
import com.couchbase.lite.ConcurrencyControl;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseChange;
import com.couchbase.lite.DatabaseChangeListener;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChangeListener;
import com.couchbase.lite.EncryptionKey;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.LogLevel;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorActivityLevel;
import com.couchbase.lite.ReplicatorChange;
import com.couchbase.lite.ReplicatorChangeListener;
import com.couchbase.lite.ReplicatorConfiguration;
import com.couchbase.lite.ReplicatorType;
import com.couchbase.lite.SessionAuthenticator;
import com.couchbase.lite.URLEndpoint;
import com.couchbase.lite.internal.core.CBLVersion;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.core.notifications.DatabaseDownloadNotification;
import com.ge.dig.sws.grid.core.notifications.DocumentChangedNotification;
import com.ge.dig.sws.grid.core.notifications.InitialReplicationCompleteNotification;
import com.ge.dig.sws.grid.core.notifications.LowMemoryNotification;
import com.ge.dig.sws.grid.core.notifications.ReachabilityWatcherNotification;
import com.ge.dig.sws.grid.core.notifications.ReplicationCompleteNotification;
import com.ge.dig.sws.grid.core.notifications.ReplicationPauseNotification;
import com.ge.dig.sws.grid.core.notifications.ReplicationResumeNotification;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.exceptions.FeatureNotImplementedException;
import com.ge.dig.sws.grid.logging.LoggingLevel;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.URLRequest;
import com.ge.dig.sws.grid.network.URLResponse;
import com.ge.dig.sws.grid.network.URLResponseCallback;
import com.ge.dig.sws.grid.platform.NotificationBase;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.util.FileUtil;
import com.ge.dig.sws.grid.util.ImmutableMap;
import com.ge.dig.sws.grid.util.JSONUtil;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.KeyGenerator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * State here is touched from caller threads, the executor's worker threads, replicator listener
 * callbacks and a Timer thread, and most fields are plain instance fields with no lock around
 * them.
 */
class IxnozoCouchbaseManager implements DBManager {

    /**
     * Prefix for document ids that hold device-only cache data. REST paths of the form
     * db/_local/name map to it, migrated _local/ ids are rewritten to it, and the default push
     * filter keeps these documents off the server.
     */
    private static final String ME_CACHE_PREFIX = "local_cache_";
    /**
     * Subfolder under each user's folder that holds the databases, so every path built below has
     * the form filesDir/userName/v2.
     */
    private static final String CB_LITE_2_PATH_VERSION = "v2";


    /**
     * Property keys read by DBManagerReplicationChangeListener. They switch on, and limit the
     * attempts of, the check that the initial replication really delivered the launch-list
     * dependencies.
     */
    private static final String USE_ROBUST_INITIAL_REPLICATION_DETECTION_KEY = "useRobustInitialReplicationDetection";
    private static final String ROBUST_INITIAL_REPLICATION_DETECTION_ATTEMPTS_KEY = "robustInitialReplicationDetectionAttempts";

    /**
     * Prefix of the secure-storage entry for a database's Base64-encoded key. The database name is
     * appended, so each database keeps its own key.
     */
    final static String ENCRYPTION_KEY_NAME = "CouchbaseLiteEncryptionKey";

    /**
     * These three listeners are created on first use by the get...ChangeListener methods and then
     * shared by every replicator or database they are attached to.
     */
    private DBManagerDatabaseChangeListener databaseChangeListener;
    private DBManagerHybridUIChangeListener hybridUIReplicationChangeListener;
    private DBManagerReplicationChangeListener replicationChangeListener;

    /**
     * Used only by generateNameID, for data attachments that have no name.
     */
    private final Random random = new Random();
    /**
     * Captured once when the class loads and used by cleanup; the rest of the code calls
     * getPlatform() each time instead.
     */
    private static PlatformImpl platform = PlatformImpl.getInstance();
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * Runs every asynchronous task. The queue is unbounded, so the pool never grows past its two
     * core threads: at most two tasks run at once, and tasks submitted in order may finish out of
     * order.
     */
    private final ThreadPoolExecutor executorService = new ThreadPoolExecutor(2, 5, 1, TimeUnit.SECONDS, queue, new BasicThreadFactory.Builder().namingPattern("IxnozoCouchbaseManager-%s").build());
    /**
     * volatile so that the double-checked locking in defaultInstance publishes a fully built
     * object. cleanup sets it back to null so that a later call builds a new manager.
     */
    static volatile IxnozoCouchbaseManager instance;

    /**
     * The open default database, cached by getDatabase and cleared by close. Any other database is
     * opened from disk again on every access.
     */
    private Database database;
    private String userName;
    /**
     * Called each time a database is opened to learn whether its files should be encrypted, so
     * setState must run before createDatabase or getDatabase opens anything.
     */
    private Supplier<DataState> state;
    /**
     * Set by a valid setupManager; until then getDatabase refuses every request with an error
     * condition.
     */
    private boolean isSetup;
    private PlatformContext context;
    /**
     * False while the kept replicator is running its initial pass. The replication listener sets
     * it once that pass is accepted, and from then on each IDLE or STOPPED change posts a
     * ReplicationCompleteNotification.
     */
    private boolean hasReplicatedFirstTime;
    /**
     * True while a hybrid UI one-shot pull is pending. While it is set, the main listener leaves
     * InitialReplicationCompleteNotification to the hybrid listener.
     */
    private boolean isHybridUIChangeListenerArmed;
    private ListenerToken replicationChangeListenerToken;
    private ListenerToken hybridReplicationChangeListenerToken;
    /**
     * Document listener tokens keyed by the database name joined directly to the document id. A
     * second subscription for the same pair overwrites the stored token.
     */
    private final Map<String, ListenerToken> listenerMap;
    /**
     * The kept replicator. A configuration change is applied by building a new Replicator and
     * storing it here, never by editing the running one.
     */
    private AbstractReplicator replicator;
    private SecureStorage secureStorage;
    /**
     * Last activity level seen by the replication listener, kept so that the status map is traced
     * only when the level changes.
     */
    ReplicatorActivityLevel lastState;
    /**
     * Pending task that restarts replication after repeated errors; invalidateFailureTimer cancels
     * it when reachability changes or replication is resumed.
     */
    TimerTask replicationFailureResumeTimer;

    /**
     * Re-entry guard for createDatabase, cleared in that method's finally block.
     */
    private boolean isCreatingDB = false;

    IxnozoCouchbaseManager() {
        context = PlatformImpl.getInstance().context();
        hasReplicatedFirstTime = false;
        isHybridUIChangeListenerArmed = false;
        listenerMap = new HashMap<>();
        PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
    }

    @Override
    public void cleanup() {
        // The database is closed before the executor shuts down. After shutdown, tasks already
        // queued still run, but each new asynchronous call is rejected by the executor with
        // RejectedExecutionException.
        close(null);
        executorService.shutdown();
        databaseChangeListener = null;
        hybridUIReplicationChangeListener = null;
        replicator = null;
        database = null;
        platform.getNotificationRegistrar().unRegisterListener(this);
        // Clearing the singleton makes the next defaultInstance call build a fresh manager with a
        // new executor and a new listener registration.
        instance = null;
    }

    private PlatformImpl getPlatform() {
        return PlatformImpl.getInstance();
    }

    // Singleton
    public static DBManager defaultInstance() {
        // Double-checked locking: the unlocked test skips the class lock once an instance exists,
        // and the second test stops two threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (IxnozoCouchbaseManager.class) {
                if (instance == null) {
                    instance = new IxnozoCouchbaseManager();
                }
            }
        }
        return instance;
    }

    static String version() {
        return CBLVersion.getVersionInfo();
    }

    @Override
    public boolean isManagerSetup() {
        return isSetup;
    }

    @Override
    public void subscribeToChanges(String databaseName, String docid, DBManager.DBDocChangedMapCallback callback) {

        // Runs on the caller's thread, not the executor. If the database cannot be opened, the
        // failure is only logged and the callback is never called. Otherwise the callback fires on
        // every later change to docid.
        doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                DocumentChangeListener changeListener = linkNewChangeListener(callback);
                ListenerToken token = database.addDocumentChangeListener(docid, changeListener);
                synchronized (listenerMap) {
                    // The key is databaseName + docid, for example "pm" and "doc1" give "pmdoc1".
                    // unSubscribeToChanges builds the same key to find the token again.
                    listenerMap.put(databaseName + docid, token);
                }
                return null;
            }
        });
    }

    @Override
    public void unSubscribeToChanges(String databaseName, String docid, DBManager.DBDocChangedMapCallback callback) {
        // The callback is told success whether or not a token was stored for the pair. It is not
        // called at all when the database cannot be opened.
        doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                ListenerToken token;
                synchronized (listenerMap) {
                    token = listenerMap.remove(databaseName + docid);
                }
                if (token != null) {
                    // Removing the token detaches the listener that subscribeToChanges attached
                    // for this pair.
                    database.removeChangeListener(token);
                }
                if (callback != null) {
                    callback.onComplete(true, null);
                }
                return null;
            }
        });
    }

    @Override
    public void updatePullReplicationChannels(final ArrayList<String> addChannels, final ArrayList<String> removeChannels, final DBTaskCompleteCallback callback) {
        // A null callback is rejected at once, before the shared channel set is touched.
        if (callback == null) {
            throw new IllegalArgumentException(getClass().getName() + " called with null DBTaskCompleteCallback!");
        }

        // Snapshot of the channels before the edit, used below to tell whether the add and remove
        // left the set as it was.
        Set<String> currentChannels = new HashSet<>(IxnozoMobileConfiguration.defaultPullReplicationChannels);
        boolean didUpdate = false;

        if (addChannels != null && !addChannels.isEmpty()) {
            // The shared default channel set is edited in place. The edit therefore stays even if
            // the restart fails, and every later createReplicatorConfig picks it up.
            IxnozoMobileConfiguration.defaultPullReplicationChannels.addAll(addChannels);
            didUpdate = true;
        }

        if (removeChannels != null && !removeChannels.isEmpty()) {
            IxnozoMobileConfiguration.defaultPullReplicationChannels.removeAll(removeChannels);
            didUpdate = true;
        }

        // Reached only when both lists are null or empty.
        if (!didUpdate) {
            DBTaskFailure failure = DBTaskFailure.BadRequest().withErrorMessage("No changes in replication channels after applying add/delete channels.");
            callback.onComplete(false, failure);
            return;
        }

        // Example: channels {a}, add [a], remove [] leaves {a}, which equals the snapshot. No
        // restart happens and the caller gets an exception-type failure.
        if (IxnozoMobileConfiguration.defaultPullReplicationChannels.equals(currentChannels)) {
            IllegalArgumentException ex = new IllegalArgumentException("No changes in replication channels after applying add/delete channels.");
            DBTaskFailure failure = DBTaskFailure.ExceptionThrown(ex);
            callback.onComplete(false, failure);
            return;
        }
        // A restart is needed because channels are read only when a config is built.
        restartReplicator(callback);
    }

    // Restarts the replicator after the channels have changed
    private void restartReplicator(final DBTaskCompleteCallback completeCallback) {
        // On the executor, stops the kept replicator, builds a full push/pull config from its
        // endpoint, database and continuous flag, and starts the new replicator. Setting
        // hasReplicatedFirstTime keeps the listener from treating this start as an initial pass.
        // Any exception, including one from a null replicator, reaches the callback as a failure.
        doActionOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    replicator.stop();
                    IxnozoSDKLogger.debug(getClass().getName(), "stopped replicator for updating channels.");
                    ReplicatorConfiguration config = replicator.getConfig();
                    // The URL is read back from the old endpoint. It already holds "wss", so the
                    // https-to-wss replacement in createReplicatorConfig leaves it unchanged.
                    replicator = createReplicator(createReplicatorConfig(((URLEndpoint) config.getTarget()).getURL().toString(), config.getDatabase(), config.isContinuous(), false), false);
                    hasReplicatedFirstTime = true;
                    // start(true) resets the checkpoint, so the pull starts over and fetches
                    // documents from the newly added channels.
                    replicator.start(true);
                    IxnozoSDKLogger.debug(getClass().getName(), "started pull replicator after updating channels.");
                    completeCallback.onComplete(true, DBTaskFailure.empty());
                } catch (Exception e) {
                    DBTaskFailure failure = DBTaskFailure.ExceptionThrown(e);
                    completeCallback.onComplete(false, failure);
                    IxnozoSDKLogger.error(getClass().getName(), "Error on updating pull replicator!", e);
                }
            }
        });
    }

    @Override
    public void removeAllChannels(final DBTaskCompleteCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException(getClass().getName() + " called with null DBTaskCompleteCallback!");
        }

        // An empty channel set is reported as success, with no restart.
        if (IxnozoMobileConfiguration.defaultPullReplicationChannels.size() < 1) {
            IxnozoSDKLogger.warning(getClass().getName(), "Already removed all channels!");
            callback.onComplete(true, null);
        } else {
            // With the set empty, createReplicatorConfig sets no channels on the rebuilt config.
            IxnozoMobileConfiguration.defaultPullReplicationChannels.clear();
            restartReplicator(callback);
        }
    }

    @Override
    public void updatePushReplicationFilter(String filterName, Map<String, Object> newParameters, final DBTaskCompleteCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException(getClass().getName() + " called with null DBTaskCompleteCallback!");
        }

        // Checked before queuing so that this failure reaches the callback, instead of a null
        // dereference on an executor thread.
        if (replicator == null) {
            DBTaskFailure failure = DBTaskFailure.ErrorCondition().withErrorMessage("Push replicator is null!");
            callback.onComplete(false, failure);
            return;
        }

        // assignPushFilter changes the filter on the live replicator's config and, when the name
        // is defined, rebuilds and restarts the replicator with it.
        doActionOnNewThread(() -> {
            // update the config with the new parameters and restart the replicator
            if (assignPushFilter(filterName, replicator.getConfig(), newParameters, true))
                callback.onComplete(true, DBTaskFailure.empty());

            else {
                DBTaskFailure failure = DBTaskFailure.ErrorCondition().withErrorMessage("Attempt to assign undefined filter to push replication for filter named: " + filterName);
                callback.onComplete(false, failure);
            }
        });
    }

    /**
     * Each change reads the document again, so the callback gets the latest saved state with _id
     * and _rev added. If getDocument returns null, the callback gets an empty map.
     */
    private DocumentChangeListener linkNewChangeListener(final DBDocChangedMapCallback callback) {
        return documentChange -> {
            Document document = documentChange.getDatabase().getDocument(documentChange.getDocumentID());
            callback.onComplete(true, document != null ? documentToFullMap(document) : Collections.<String, Object>emptyMap());
        };
    }

    @Override
    public void setupManager(String userName, DBTaskCompleteCallback callback) {
        // Uses the platform's current context when none is given.
        setupManager(userName, getPlatform().context(), callback);
    }

    /**
     * Runs synchronously on the caller's thread; a null callback throws before any state changes.
     */
    public void setupManager(String userName, PlatformContext context, DBTaskCompleteCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException(getClass().getName() + " called with null DBTaskCompleteCallback parameter.");
        }

        final DBTaskCompleteResult result = setupManager(userName, context);
        callback.onComplete(result.getSuccess(), result.getTaskFailure());
    }


    @Override
    public void createDatabase(String name, boolean isSyncgatewayEnabled, final DBTaskCompleteCallback callback) {
        // Unlike most asynchronous methods here, this one accepts a null callback and just skips
        // it.
        doActionOnNewThread(() -> {
            final DBTaskCompleteResult result = createDatabase(name, isSyncgatewayEnabled);
            if (callback != null) {
                callback.onComplete(result.getSuccess(), result.getTaskFailure());
            }
        });
    }

    @Override
    public void setupReplication(final String databaseName, final String rawURL, final boolean syncContinuously,
                                 final boolean oneShot, final DBTaskCompleteCallback callback) {
        // A hybrid UI wait is armed at once, so a replication started after it can't end the wait first.
        isHybridUIChangeListenerArmed |= !syncContinuously && oneShot;
        // oneShot is passed on as the pullOnly argument. The helper builds a one-shot pull only
        // when syncContinuously is false as well.
        doActionOnNewThread(() -> {
            final DBTaskCompleteResult result = setupReplication(databaseName, rawURL, syncContinuously, oneShot);
            callback.onComplete(result.getSuccess(), result.getTaskFailure());
        });
    }

    @Override
    public void deleteDatabase(String databaseName, DBTaskCompleteCallback callback) {
        // Throws FeatureNotImplementedException on every call, so the callback is never called.
        throw new FeatureNotImplementedException();
    }

    @Override
    public void close(DBTaskCompleteCallback callback) {
        // The fields are cleared before close() is called. Even if closing throws, getDatabase
        // then opens the default database afresh on its next call.
        if (database != null) {
            try {
                Database closedDb = database;
                database = null;
                replicator = null;
                closedDb.close();
            } catch (CouchbaseLiteException e) {
                IxnozoSDKLogger.error(this, "Error to close database", e);
            }
        }
        if (callback != null) {
            // The callback is told success on every path; a failed close is only logged.
            callback.onComplete(true, DBTaskFailure.empty());
        }
    }

    /**
     * Get a database document.
     */
    @Override
    public void getDocument(final String databaseName, final String docID, final DBTaskCompleteMapCallback callback) {
        // Same pattern as the other asynchronous wrappers: the private synchronous overload runs
        // on an executor thread, and its result is unpacked into the callback.
        doActionOnNewThread(() -> {
            final DBTaskCompleteMapResult result = getDocument(databaseName, docID);
            callback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
        });
    }

    /**
     * Get all documents of the specified type.
     */
    @Override
    public void getDocumentsByType(String databaseName, List<Object> keys, DBTaskCompleteMapListCallback callback) {
        doActionOnNewThread(() -> {
            // Reads every document id in the database and keeps the documents whose "type" string
            // is in keys, so the cost grows with the size of the whole database, not with the
            // number of matches.
            final DBTaskCompleteMapListResult result = new DBTaskCompleteMapListResult(doActionOnDatabase(databaseName, database -> {
                List<Map<String, Object>> documents = new ArrayList<>();
                for (String docId : database.getDocumentIDs()) {
                    Document document = database.getDocument(docId);
                    // A document without a "type" property gives null, which matches only if keys
                    // contains null.
                    if (document != null && keys.contains(document.getString("type"))) {
                        documents.add(documentToFullMap(document));
                    }
                }
                return new DBTaskCompleteMapListResult(true, null, documents);
            }));
            callback.onComplete(result.getSuccess(), result.getMapList(), result.getTaskFailure());
        });
    }

    /**
     * Not supported.
     */
    @Override
    public void getDocumentsByView(String databaseName, String view, List<Object> keys, DBTaskCompleteMapListCallback callback) {
        throw new UnsupportedOperationException();
    }


    /**
     * Create a database document.
     */
    @Override
    public void createDocument(final String databaseName, final String docID, final Map<String, Object> data, final DBTaskCompleteMapCallback callback) {
        doActionOnNewThread(() -> {
            DBTaskCompleteMapResult result = createDocument(databaseName, docID, data);
            callback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
        });
    }

     /**
     * Update a database document.
     */
    @Override
    public void updateDocument(final String databaseName, final String docID, final Map<String, Object> data, final DBTaskCompleteMapCallback callback) {
        doActionOnNewThread(() -> {
            DBTaskCompleteMapResult result = updateDocument(databaseName, docID, data);
            callback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
        });
    }

    /**
     * Delete a database document.
     */
    @Override
    public void deleteDocument(final String databaseName, final String docID,  final DBTaskCompleteCallback callback) {
        doActionOnNewThread(() -> {
            final DBTaskCompleteResult result = deleteDocument(databaseName, docID);
            callback.onComplete(result.getSuccess(), result.getTaskFailure());
        });
    }

    /**
     * Get a database document attachments
     */
    @Override
    public void getDocumentAttachments(String databaseName, final String docID, final DBTaskCompleteMapCallback callback) {
        doActionOnNewThread(() -> {
            final DBTaskCompleteMapResult result = getDocumentAttachments(databaseName, docID);
            callback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
        });
    }


    /**
     * add database document attachments
     */
    @Override
    public void addDocumentAttachments(String databaseName, final String docID, final DBStoreAttachment[] attachments,  final DBTaskCompleteMapCallback callback) {
        doActionOnNewThread(() -> {
            final DBTaskCompleteMapResult result = addDocumentAttachments(databaseName, docID, attachments);
            callback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
        });
    }

    @Override
    public void pauseReplication() {
        // The check runs on the caller's thread but the stop runs later on the executor, so the
        // replicator stopped is whichever one is kept when the task runs.
        if (noReplicationSetup()) {
            IxnozoSDKLogger.error("Unable to pause replication! {It's not setup yet.}");
            return;
        }

        doActionOnNewThread(new Runnable() {
            @Override
            public void run() {
                replicator.stop();
                IxnozoSDKLogger.debug(getClass().getName(), "Paused replicator");
            }
        });
    }

    @Override
    public void resumeReplication() {
        if (noReplicationSetup()) {
            IxnozoSDKLogger.error("Unable to resume replication! {It's not setup yet.}");
            return;
        }


        // Cancelling the pending retry first keeps the timer from restarting replication on top of
        // this resume.
        invalidateFailureTimer();

        doActionOnNewThread(new Runnable() {
            @Override
            public void run() {
                // A stopped replicator is not restarted. A new one is built from the old config's
                // endpoint, database and continuous flag, gets the current default channels and
                // push filter again, and starts without a checkpoint reset.
                ReplicatorConfiguration currentConfig = replicator.getConfig();
                ReplicatorConfiguration recreatedConfig = createReplicatorConfig(((URLEndpoint)currentConfig.getTarget()).getURL().toString(), currentConfig.getDatabase(), currentConfig.isContinuous(), false);
                replicator = createReplicator(recreatedConfig, false);
                replicator.start(false);
                IxnozoSDKLogger.debug(getClass().getName(), "Resumed replicator");
            }
        });
    }

    private void invalidateFailureTimer() {
        if (replicationFailureResumeTimer != null) {
            IxnozoSDKLogger.trace(this + ": Invalidating repeat replication failure timer");
            replicationFailureResumeTimer.cancel();
            replicationFailureResumeTimer = null;
        }
    }

    @Override
    public Map<String, Object> getReplicationStatus(String databaseName) {
        // Status is reported only for the default database, or "~". Both keys describe the same
        // kept replicator, and any other name, or no replicator, gives null.
        if(replicator != null && IxnozoMobileConfiguration.defaultDatabaseName.equals(detokenizeDatabase(databaseName))) {
            return new ImmutableMap<String, Object>().of("push/pull", mapForReplication(replicator), "pull", mapForReplication(replicator));
        } else {
            return null;
        }
    }

    @Override
    public void callRouter(URLRequest request, URLResponseCallback callback) {
        // The whole request runs on an executor thread, and the response callback is called from
        // there.
        doActionOnNewThread(() -> processCouchbaseRESTRequest(request, callback));
    }

    /**
     * Not supported.
     */
    @Override
    public void queryView(String databaseName, String viewName, QueryParameters viewOptions, DBViewTaskCompleteResultCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerSubscriber(String databaseName, String subscriberName) {
        NotifyServiceManager.defaultInstance().registerSubscriber(databaseName, subscriberName);
    }

    @Subscribe
    public void listenForLowMemoryEvents(LowMemoryNotification lowMemoryNotification) {
        // Only logs; replication is neither paused nor stopped here.
        IxnozoSDKLogger.error("Received a low memory notification!!!");

        if (replicator == null) {
            IxnozoSDKLogger.debug("Replicator is null and received a low memory notification!!!");
        }
    }

    @Subscribe
    public void listenForReachabilityChanges(ReachabilityWatcherNotification notification) {

        // Nothing to pause or resume without a replicator
        if (replicator == null) {
            IxnozoSDKLogger.debug("Pull or/and Push replication is null");
            return;
        }

        // The payload is the full set of current statuses. Replication is allowed to run only when
        // the set holds both Authenticated and Online.
        Set<ReachabilityStatus> reachabilityStatuses = notification.getPayload();
        // Any pending error retry is dropped, because this notification now decides whether
        // replication runs.
        invalidateFailureTimer();

        if (reachabilityStatuses.contains(ReachabilityStatus.Authenticated) && reachabilityStatuses.contains(ReachabilityStatus.Online)) {
            // Example: a payload of {Online} alone lacks Authenticated, so a running replicator
            // goes to the else branch and is paused.
            if (isReplicationPaused()) {
                IxnozoSDKLogger.debug("DB replication is paused, connectivity is Authenticated and Online. Resuming replication...");
                resumeReplication();
            }
        } else {
            if (!isReplicationPaused()) {
                IxnozoSDKLogger.debug("DB replication is not paused even though Connectivity is not Authenticated or Offline. Pausing replication...");
                pauseReplication();
            }
        }
    }

    private boolean isReplicationPaused() {
        // Only STOPPED counts as paused. OFFLINE or CONNECTING count as running, so the else
        // branch still pauses in those states.
        return this.replicator.getStatus().getActivityLevel() == ReplicatorActivityLevel.STOPPED;
    }

    private boolean noReplicationSetup() {
        return this.replicator == null;
    }

    /**
     * All asynchronous work goes through the one shared executor; after cleanup it rejects new
     * tasks.
     */
    private void doActionOnNewThread(Runnable r) {
        executorService.execute(r);
    }

    /**
     * Not supported.
     */
    @Override
    public void stopQueryObserver(String query) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    @Override
    public void stopAllQueryObservers() {
        throw new UnsupportedOperationException();
    }

    // --------- private methods

    private void processCouchbaseRESTRequest(URLRequest request, URLResponseCallback callback) {
        // Maps a REST-style request onto the document operations. The path is db[/docId]. POST
        // creates a document from the JSON body, PUT stores the raw body under __serialized and
        // creates or updates, GET reads and DELETE deletes. Each method sets its success status
        // first, and a failure reason overrides it later.
        final Integer BAD_REQUEST = 400;

        // A null request gets a 400 only when a callback was given. The later steps assume the
        // callback is not null.
        if (request == null) {
            IxnozoSDKLogger.error("IxnozoCouchbaseManager.callRouter called with null request");
            if (callback != null) {
                URLResponse response = new URLResponse();
                response.setStatusCode(BAD_REQUEST);
                callback.onResponseReady((response));
            }
            return;
        }

        final URLResponse response = new URLResponse();
        final RequestMethod requestMethod = request.method();

        // 405 Method Not Allowed when the request carries no method.
        if (requestMethod == null) {
            response.setStatusCode(405);
            callback.onResponseReady(response);
            return;
        }

        // Slashes are stripped from both ends before splitting, so "/pm/doc1/" gives ["pm",
        // "doc1"].
        final String removePath = StringUtils.strip(request.url().getPath(), "/");

        final String[] pathParts = removePath.split("/");

        // GET, PUT and DELETE need a document id after the database name. POST needs only the
        // database, in which case docId below is null.
        if ((pathParts.length < 2 && Arrays.asList(RequestMethod.DELETE, RequestMethod.GET, RequestMethod.PUT).contains(requestMethod))
                || (pathParts.length < 1 && RequestMethod.POST == requestMethod)) {
            response.setStatusCode(BAD_REQUEST);
            callback.onResponseReady(response);
            return;
        }

        // _local documents are stored under the local cache prefix
        if (pathParts.length == 3 && "_local".equals(pathParts[1])) {
            // Example: "pm/_local/settings" becomes docId "local_cache_settings", which the
            // default push filter keeps on the device.
            pathParts[1] = ME_CACHE_PREFIX + pathParts[2];
        }

        try {
            final String databaseName = pathParts[0];
            final String docId = pathParts.length > 1 ? pathParts[1] : null;

            final DBTaskCompleteMapResult result;
            switch (requestMethod) {
                case POST:
                    // POST stores the parsed JSON fields as separate document properties, unlike
                    // PUT, which keeps the body as a single string.
                    Map<String,Object> map = JSONUtil.jsonToMap(request.rawBody());
                    result = createDocument(databaseName, docId, map);
                    response.setStatusCode(201);
                    break;
                case PUT:
                    // Opens the database directly to test whether the document exists. If the
                    // database cannot be opened, the null database is dereferenced and the catch
                    // below turns this into a 500.
                    Document document = getDatabase(databaseName).database.getDocument(docId);
                    // The raw body is kept as one string property, so GET returns the original
                    // JSON through the __serialized branch below.
                    Map<String, Object> requestMap = Collections.singletonMap("__serialized", request.rawBody());
                    result = document != null ? updateDocument(databaseName, docId, requestMap) : createDocument(databaseName, docId, requestMap);
                    response.setStatusCode(201);
                    break;
                case GET:
                    result = getDocument(databaseName, docId);
                    response.setStatusCode(200);
                    break;
                case DELETE:
                    // DELETE yields no document map, so the response carries only the status code
                    // and any failure.
                    result = new DBTaskCompleteMapResult(deleteDocument(databaseName, docId));
                    response.setStatusCode(200);
                    break;
                default:
                    response.setStatusCode(405);
                    result = null;
            }
            // For a document holding a __serialized string, the body is the parsed original JSON
            // with _id and _rev taken from the stored document. Otherwise the document's full map
            // is used. In both cases id, rev and ok=true are added.
            if (result != null && result.getMap() != null) {
                final Map<String, Object> newStatusMap = result.getMap();
                Map<String, Object> bodyMap;

                if (newStatusMap.containsKey("__serialized") &&
                        (bodyMap = new ObjectMapper().readValue((String)newStatusMap.get("__serialized"), new TypeReference<Map<String, Object>>(){})) != null) {
                    bodyMap.put("_id", newStatusMap.get("_id"));
                    bodyMap.put("_rev", newStatusMap.get("_rev"));
                } else {
                    bodyMap = newStatusMap;
                }

                bodyMap.put("id", newStatusMap.get("_id"));
                bodyMap.put("rev", newStatusMap.get("_rev"));
                bodyMap.put("ok", Boolean.TRUE);

                response.setBodyAsMap(bodyMap);
            }

            if (result != null && result.getTaskFailure() != null) {
                // A failure overrides the status set above: NOT_FOUND gives 404, BAD_REQUEST 400,
                // CONFLICT 409 and any other reason 500. The failure text becomes the body.
                switch (result.getTaskFailure().getFailureReason()) {
                    case NOT_FOUND:
                        response.setStatusCode(404);
                        break;
                    case BAD_REQUEST:
                        response.setStatusCode(BAD_REQUEST);
                        break;
                    case CONFLICT:
                        response.setStatusCode(409);
                        break;
                    default:
                        response.setStatusCode(500);
                        break;
                }
                response.setBodyAsString(result.getTaskFailure().toString());
            }

        } catch (Exception r) {
            // Any exception, whether from JSON parsing, a database that cannot be opened or a
            // response setter, ends as a 500 with this fixed message.
            response.setStatusCode(500);
            response.setBodyAsString("Unable to read response stream.");
        }

        callback.onResponseReady(response);
    }


    /**
     * Work to run against an opened database; doActionOnDatabase hands back its result unchanged.
     */
    interface DoActionOnDatabase {
        DBTaskCompleteResult doAction(Database database);
     }

    /**
     * Opens or reuses the database and runs the action on the calling thread. When opening fails,
     * the failure is logged and returned as an unsuccessful result, and the action is never run.
     */
    DBTaskCompleteResult doActionOnDatabase(String databaseName, DoActionOnDatabase action) {
        GetDatabaseResponse databaseResponse = getDatabase(databaseName);
        if (databaseResponse.database != null) {
            return action.doAction(databaseResponse.database);
        } else {
            IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(databaseResponse.taskFailure));
            return new DBTaskCompleteResult(false, databaseResponse.taskFailure);
        }
    }

    /**
     * Like DoActionOnDatabase but given an existing document, and allowed to throw
     * CouchbaseLiteException, which doActionOnDocument turns into a failure.
     */
    interface DoActionOnDocument {
        DBTaskCompleteResult doAction(Document document) throws CouchbaseLiteException;
     }

    /**
     * action only feeds the error messages, for example "get" gives "Could not get document: ...".
     * A null id, a missing document and a thrown CouchbaseLiteException each give an unsuccessful
     * result with its own failure kind; only a found document reaches doAction.
     */
    DBTaskCompleteResult doActionOnDocument(String databaseName, final String documentId, final String action, final DoActionOnDocument doAction) {
        return doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                DBTaskFailure failure;
                if (null != documentId) {
                    com.couchbase.lite.Document document = database.getDocument(documentId);
                    if(null != document) {
                        try {
                            return doAction.doAction(document);
                        } catch (CouchbaseLiteException e) {
                            failure = DBTaskFailure.ExceptionThrown()
                                    .withErrorMessage(String.format("Could not %s document: %s from database: %s", action, documentId, database.getName()))
                                    .withException(e);
                            IxnozoSDKLogger.error(getClass().getName(), failure + " : " + e.getMessage());
                        }
                    } else {
                        failure = DBTaskFailure.NotFound()
                                .withErrorMessage(String.format("Could not %s document, no document found with id: %s in database %s", action, documentId, database.getName()))
                                .withItemNotFound(DBTaskFailure.ItemNotFound.DOCUMENT);
                        IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure));
                    }
                } else {
                    failure = DBTaskFailure.ErrorCondition().withErrorMessage("Could not " + action + " document, provided id was null");
                    IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure));
                }
                return new DBTaskCompleteResult(false, failure);
            }
        });
    }

    /**
     * Both the context and the user name are required. A valid call stores them, sets isSetup and
     * routes Couchbase Lite logging into the SDK logger. Setup never opens a database.
     */
    private DBTaskCompleteResult setupManager(String userName, PlatformContext context) {
        boolean isValidSetup = true;
        DBTaskFailure failure = null;

        if (context != null && userName != null) {
            this.context = context;
            this.userName = userName;
            isSetup = true;
            // DB Settings for logging
            com.couchbase.lite.Database.log.setCustom(new com.couchbase.lite.Logger() {
                // The level is looked up on each call, so later changes to the SDK logging level
                // also apply to Couchbase log output.
                @Override
                public LogLevel getLevel() {
                    return getCBLogLevel(IxnozoSDKLogger.loggingLevel());
                }

                private LogLevel getCBLogLevel(LoggingLevel loggingLevel) {
                    // Maps SDK level names onto Couchbase levels by name: "off" becomes NONE,
                    // "trace" becomes VERBOSE and the rest are upper-cased, for example "debug"
                    // gives DEBUG. valueOf throws for any name that has no counterpart.
                    return LogLevel.valueOf(loggingLevel.name().replace("off", "none").replace("trace", "verbose").toUpperCase(Locale.ROOT));
                }

                private LoggingLevel getIxnozoLogLevel(LogLevel level) {
                    // The reverse mapping, used for each log line: NONE becomes "off", VERBOSE
                    // becomes "trace" and other levels are lower-cased.
                    return LoggingLevel.valueOf(level.name().toLowerCase().replace("none", "off").replace("verbose", "trace"));
                }
                @Override
                public void log(LogLevel logLevel, com.couchbase.lite.LogDomain logDomain, String s) {
                    IxnozoSDKLogger.log(getIxnozoLogLevel(logLevel), "Couchbase", String.format("%s:%s", logDomain, s));
                }
            });
        } else {
            isValidSetup = false;
            // When both are missing, the null context is the one reported.
            failure = context == null
                    ? DBTaskFailure.ErrorCondition().withErrorMessage("Context not established. Context must be provided or established in the Platform instance.")
                    : DBTaskFailure.ErrorCondition().withErrorMessage("Username was null, a username must be provided to establish a database manager");
        }

        if (!isValidSetup) {
            IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure));
        }

        return new DBTaskCompleteResult(isValidSetup, failure);
    }

    /**
     * Synchronized, so a second thread waits until the first call has returned, by which time the
     * finally block has cleared isCreatingDB.
     */
    private synchronized DBTaskCompleteResult createDatabase(String databaseName, boolean isSyncgatewayEnabled) {
        if (isCreatingDB) {
            // in case we already have a request to create the DB don't create another create request.
            return new DBTaskCompleteResult(true, null);
        }
        isCreatingDB = true;
        try {
            boolean result = false;
            DBTaskFailure failure = null;

            if (databaseName == null) {
                IxnozoSDKLogger.debug(this, ": Database name cannot be null!");
                failure = DBTaskFailure.ErrorCondition().withErrorMessage("Database name cannot be null");
                return new DBTaskCompleteResult(result, failure);
            }

            String databaseNameToUse = detokenizeDatabase(databaseName);

            // Order: migrate any older store, let the hybrid UI helper copy the database when sync
            // gateway is off, close the current database, then open the named database under
            // filesDir/user/v2 with encryption matched to state, and attach the change listener.
            try {
                migrateOldData();
                if (!isSyncgatewayEnabled) {
                    // Without sync gateway, the result is what copyDatabase reports, although the
                    // database is still opened below either way.
                    result = IxnozoCouchbaseManagerHybridUIHelper.copyDatabase(databaseNameToUse);
                }
                // The open database is closed before the newly opened one takes its place in the
                // database field.
                close(null);

                String dbPath = context.getFilesDir().toPath().resolve(userName).resolve(CB_LITE_2_PATH_VERSION).toAbsolutePath().toString();
                // state.get() is called here, so setState must already have run; the
                // three-argument createDatabase may encrypt or decrypt the files before opening
                // them.
                database = createDatabase(databaseNameToUse, new DatabaseConfiguration().setDirectory(dbPath), state.get());
                IxnozoSDKLogger.trace(this, "" + databaseNameToUse + " :Setting up the DB and adding its push filters if any...");
                // The shared database listener posts a DocumentChangedNotification for each
                // changed document that has a registered listener.
                database.addChangeListener(getDatabaseChangeListener());
                if (isSyncgatewayEnabled) {
                    result = true;
                }
            } catch (Exception e) {
                // Migration, copy, key and open errors all end here as a failed result. close has
                // already run by then, so the database field may be left null.
                IxnozoSDKLogger.error(this, "Error while creating database.", e);
                failure = DBTaskFailure.ExceptionThrown()
                        .withErrorMessage("Unable to create database with name : " + databaseNameToUse + " : " + e.getMessage())
                        .withException(e);
            }
            IxnozoSDKLogger.debug(this, "" + databaseNameToUse + ": create database done, returning complete: " + result);

            return new DBTaskCompleteResult(result, failure);
        } finally {
            // Cleared on every exit, including the early return for a null name, so the next call
            // is not refused.
            isCreatingDB = false;
        }
    }

    /**
     * Runs on the caller's thread; the public overload runs it on the executor. A one-shot
     * (non-continuous and pull-only) replicator runs beside the kept one and is watched by the
     * hybrid listener. Any other config stops and replaces the kept replicator and clears
     * hasReplicatedFirstTime, so the new replicator's first IDLE or STOPPED goes through the
     * initial-pass check.
     */
    DBTaskCompleteResult setupReplication(final String databaseName, final String urlString, final boolean continuous, final boolean pullOnly) {

        return doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                IxnozoSDKLogger.debug(getClass().getName(), "Initializing replication with URL " + urlString);
                boolean result = true;
                DBTaskFailure failure;
                try {
                    boolean isOneShotReplication = (!continuous) && pullOnly;
                    ReplicatorConfiguration config = createReplicatorConfig(urlString, database, continuous, isOneShotReplication);

                    // A one-shot pull runs beside the kept replicator and leaves it alone; any other
                    // replicator takes the running one's place
                    if (isOneShotReplication) {
                        createReplicator(config, true).start(false);
                    } else {
                        if (replicator != null) {
                            // The main listener is detached before stop, so the old replicator's
                            // STOPPED change is not handled as the new replicator's.
                            replicator.removeChangeListener(replicationChangeListenerToken);
                            replicator.stop();
                        }
                        hasReplicatedFirstTime = false;
                        replicator = createReplicator(config, false);
                        replicator.start(false);
                    }
                    failure = null;
                    IxnozoSDKLogger.debug(this, String.format("Started replicator %s", isOneShotReplication ? "one-shot pull" : ""));
                } catch (IllegalArgumentException e) {
                    result = false;
                    failure = DBTaskFailure.ErrorCondition().withErrorMessage(e.getMessage());
                    IxnozoSDKLogger.error(getClass().getName(), failure + " : " + e.getMessage());
                }

                return new DBTaskCompleteResult(result, failure);
            }
        });
    }

    /**
     * Converts activity levels into the status strings used in status maps: BUSY is reported as
     * "Active", null as an empty string, and any level not listed throws.
     */
    static String replicationStatusToString(ReplicatorActivityLevel status) {
        if (status == null)
            return "";
        else {
            switch (status) {
                case IDLE:
                    return "Idle";
                case OFFLINE:
                    return "Offline";
                case STOPPED:
                    return "Stopped";
                case BUSY:
                    return "Active";
                case CONNECTING:
                    return "Connecting";
                default:
                    throw new IllegalArgumentException("Unknown activity level " + status);
            }
        }
    }

    /**
     * A one-shot config only pulls and gets neither channels nor push filter. Any other config
     * pushes and pulls, with the default channels and a push filter. Both get session
     * authentication.
     */
    ReplicatorConfiguration createReplicatorConfig(String urlString, Database database, boolean syncContinuously, boolean oneShot) {
        IxnozoSDKLogger.trace(getClass().getName(), "Configured replicator.");
        URI uri = URI.create(urlString.replace("https","wss")); // replace https w/wss for websocket
        URLEndpoint endpoint = new URLEndpoint(uri);
        ReplicatorConfiguration config = new ReplicatorConfiguration(database, endpoint);
        config.setContinuous(syncContinuously);
        config.setType(oneShot ? ReplicatorType.PULL : ReplicatorType.PUSH_AND_PULL);
        if (!oneShot) {
            // The default push filter keeps local_cache_ documents on the device. A configured
            // default filter name replaces it below.
            config.setPushFilter((document, flags) -> !document.getId().startsWith(ME_CACHE_PREFIX));
            if ((IxnozoMobileConfiguration.defaultPullReplicationChannels != null) && !IxnozoMobileConfiguration.defaultPullReplicationChannels.isEmpty()) {
                IxnozoSDKLogger.trace(this, "pull replicator assigned following channels: " + IxnozoMobileConfiguration.defaultPullReplicationChannels);
                // The replicator gets a copy of the shared set, so later edits to the default
                // channels apply only after a rebuild.
                config.setChannels(new ArrayList<>(IxnozoMobileConfiguration.defaultPullReplicationChannels));
            }
            if (IxnozoMobileConfiguration.defaultPushReplicationFilterName != null) {
                IxnozoSDKLogger.trace(this, "Adding filters to push replicator: " + IxnozoMobileConfiguration.defaultPushReplicationFilterParameters);
                // With restartReplication false, this only sets the filter on the config. An
                // undefined name returns false and keeps the local-cache filter, while a blank
                // name removes every push filter.
                assignPushFilter(IxnozoMobileConfiguration.defaultPushReplicationFilterName, config, IxnozoMobileConfiguration.defaultPushReplicationFilterParameters, false);
            }
        }

        // Look up the session id in secure storage, falling back to the cookie store, and use it for session authentication
        AtomicReference<String> sessionId = new AtomicReference<>();
        secureStorage.retrieveData("SyncGatewaySession", new SecureStorageTaskComplete() {
            @Override
            public void onComplete(boolean success, String error, String data) {
                setSessionId(success, error, data);
            }

            private void setSessionId(boolean success, String error, String data) {
                if (!success) {
                    IxnozoSDKLogger.error(this, "Error to read from SecureStorage: " + error);
                }
                // A non-blank value from secure storage wins; otherwise the first
                // SyncGatewaySession cookie is used, if there is one.
                if (success && StringUtils.isNotBlank(data)) {
                    IxnozoSDKLogger.info("Session id is found in secure storage, use it for authentication");
                    sessionId.set(data);
                } else {
                    List<HttpCookie> list = getPlatform().getCookieStorage().getCookiesByName("SyncGatewaySession");
                    if (!list.isEmpty()) {
                        sessionId.set(list.get(0).getValue());
                    } else  {
                        IxnozoSDKLogger.error(this, "There is no syncgateway session id in cookies");
                    }
                }
            }
        });
        // sessionId is read as soon as retrieveData returns, so only an id delivered by then is
        // used; otherwise the authenticator gets null.
        return config.setAuthenticator(new SessionAuthenticator(sessionId.get()));
    }

    /**
     * One-shot replicators get the hybrid UI listener and are not stored. Others get the main
     * listener, and its token is stored so that the listener can be removed later. The caller
     * decides whether to keep and start the returned replicator.
     */
    Replicator createReplicator(ReplicatorConfiguration config, boolean oneShot) {
        Replicator newReplicator = new Replicator(config);
        if (oneShot) {
            addHybridChangeListener(newReplicator);
        } else {
            replicationChangeListenerToken = newReplicator.addChangeListener(getReplicationChangeListener());
        }
        return newReplicator;
    }

    private void addHybridChangeListener(Replicator replicator) {
        IxnozoSDKLogger.trace(this, "Adding change listener for hybridUI.");
        // Armed here as well as in the public setupReplication, so the flag is already set before
        // this replicator starts and reports.
        isHybridUIChangeListenerArmed = true;
        hybridReplicationChangeListenerToken = replicator.addChangeListener(getHybridUIReplicationChangeListener());
    }

    /**
     * Assign filter to config.
     * @param filterName Filter name; null or blank removes the push filter
     * @param config Replicator configuration
     * @param newParameters Filter parameters
     * @param restartReplication If replicator should be restarted
     * @return false if the filter name is not defined
     */
    private boolean assignPushFilter(String filterName, ReplicatorConfiguration config, Map<String, Object> newParameters, boolean restartReplication) {
        boolean result = true;
        if (filterName == null || filterName.trim().isEmpty()) {
            config.setPushFilter(null);
        } else if (IxnozoMobileConfiguration.pushReplicationFilterDefinitions.containsKey(filterName)) {
            // A defined name only selects this rule; the named definition itself is not run. A
            // document is pushed when every entry in newParameters has an equal entry in the
            // document. For example, {type: "asset"} pushes a document with type "asset" and any
            // other fields, but not one with type "site" or no type. Empty parameters push every
            // document.
            config.setPushFilter((document, flags) -> {
                // The full map includes _id and _rev, so the parameters may also match on those.
                MapDifference<String, Object> diffs = Maps.difference(documentToFullMap(document), newParameters);
                return diffs.entriesInCommon().size() == newParameters.size();
            });
        } else {
            result = false;
        }

        // The rebuilt replicator takes the endpoint, channels and continuous flag from this same
        // config, and the restart happens only for a valid name.
        if (result && restartReplication) {
            replicator.stop();
            replicator = createReplicator(config, false);
            replicator.start(false);
        }

        return result;
    }

    /**
     * Result of getDatabase: when database is null, taskFailure says why.
     */
    static class GetDatabaseResponse {
        Database database;
        DBTaskFailure taskFailure;

        GetDatabaseResponse(Database database, DBTaskFailure taskFailure) {
            this.database = database;
            this.taskFailure = taskFailure;
        }
    }

    /**
     * Returns the cached default database when it is open. Any other name, or the default before
     * it has been opened, is opened from disk on every call. Only existing databases are opened,
     * so nothing is created here, and an opened default database is cached for later calls.
     */
    GetDatabaseResponse getDatabase(String databaseNameToUse) {

        // "~" stands for the configured default database name.
        databaseNameToUse = detokenizeDatabase(databaseNameToUse);

        boolean isDefaultDatabase = IxnozoMobileConfiguration.defaultDatabaseName.equals(databaseNameToUse);
        Database db = null;
        DBTaskFailure failure = null;

        if (!isDefaultDatabase || database == null) {
            if (isSetup) {
                try {
                    File dbPath = context.getFilesDir().toPath().resolve(userName).resolve(CB_LITE_2_PATH_VERSION).toAbsolutePath().toFile();
                    // Database.exists keeps a read from creating an empty database; a missing one
                    // gives a NOT_FOUND failure.
                    if (Database.exists(databaseNameToUse, dbPath)) {
                        db = createDatabase(databaseNameToUse, new DatabaseConfiguration().setDirectory(dbPath.getAbsolutePath()), state.get());
                    } else {
                        failure = DBTaskFailure.NotFound()
                                .withItemNotFound(DBTaskFailure.ItemNotFound.DATABASE)
                                .withErrorMessage(String.format("No database named %s exists", databaseNameToUse));
                    }
                    // When the default database was missing, db is null, so null is stored and the
                    // next call checks the disk again.
                    if (IxnozoMobileConfiguration.defaultDatabaseName.equals(databaseNameToUse)) {
                        database = db;
                    }
                } catch (CouchbaseLiteException e) {
                    failure = DBTaskFailure.ExceptionThrown()
                            .withErrorMessage("Error getting database named: " + databaseNameToUse)
                            .withException(e);
                    IxnozoSDKLogger.error(getClass().getName(), failure + " : " + e.getMessage());
                }
            } else {
                failure = DBTaskFailure.ErrorCondition().withErrorMessage("Data requested before Manager setup");
                IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure));
            }
        } else {
            db = database;
        }

        return new GetDatabaseResponse(db, failure);
    }

    /**
     * A missing document gives NOT_FOUND. A library error gives an error condition whose failure
     * does not carry the exception.
     */
    private DBTaskCompleteResult deleteDocument(final String databaseName, final String docId) {

        return doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                final boolean result = true;
                try {
                    com.couchbase.lite.Document document = database.getDocument(docId);
                    if (document == null) {
                        DBTaskFailure failure = DBTaskFailure.NotFound()
                                .withErrorMessage(String.format("Cannot delete document. No document found for document with id: %s in database: %s", docId, database.getName()))
                                .withItemNotFound(DBTaskFailure.ItemNotFound.DOCUMENT);
                        return new DBTaskCompleteResult(false, failure);
                    }
                    database.delete(document);
                    return new DBTaskCompleteResult(result, null);
                } catch (CouchbaseLiteException e) {
                    DBTaskFailure failure = DBTaskFailure.ErrorCondition()
                            .withErrorMessage(String.format("Failed to delete document: %s from database: %s", docId, database.getName()));
                    IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure));
                    return new DBTaskCompleteResult(false, failure);
                }
            }
        });
    }

    /**
     * Replaces the whole body with data rather than merging. _id and _rev are first removed in
     * place from the caller's own map, so they are never written as properties. A change saved
     * since the read makes the save fail as a conflict.
     */
    private DBTaskCompleteMapResult updateDocument(String databaseName, final String docId, final Map<String, Object> data) {
        return new DBTaskCompleteMapResult(doActionOnDatabase(databaseName, database -> {
            if (database.getDocument(docId) == null) {
                return new DBTaskCompleteMapResult(false, DBTaskFailure.NotFound().withErrorMessage("No document " + docId), null);
            }
            // Read a second time to get a mutable copy; the null check above used its own separate
            // read.
            MutableDocument document = database.getDocument(docId).toMutable();

            try {
                if (data != null) {
                    // remove protected keys (if present)
                    data.remove("_id");
                    data.remove("_rev");
                    document.setData(data);
                    if (!database.save(document, ConcurrencyControl.FAIL_ON_CONFLICT)) {
                        return new DBTaskCompleteMapResult(false, DBTaskFailure.Conflict(), null);
                    }
                }
                else {
                    // A null data map is reported through the same exception path as a save error.
                    throw new CouchbaseLiteException("Data cannot be null");
                }
            } catch (CouchbaseLiteException e) {
                return new DBTaskCompleteMapResult(false, DBTaskFailure.ExceptionThrown(e), null);
            }

            // The returned map reflects the saved document, including its new revision id.
            return new DBTaskCompleteMapResult(true, null, documentToFullMap(document));
        }));

    }

    private DBTaskCompleteMapResult getDocument(final String databaseName, final String docId) {

        // Goes through doActionOnDocument, so a missing document gives NOT_FOUND and a found one
        // gives its full map.
        return new DBTaskCompleteMapResult(doActionOnDocument(databaseName, docId, "get", document -> new DBTaskCompleteMapResult(true, null, documentToFullMap(document))));
    }

    // transfer all fields of Document to map
    private Map<String, Object> documentToFullMap(Document document) {
        // Copies the document's properties and adds _id and _rev, which are not among them. The
        // REST handler reads these two keys to fill in its id and rev fields.
        Map<String, Object> map = new HashMap<>(document.toMap());
        map.put("_id", document.getId());
        map.put("_rev", document.getRevisionID());
        return map;
    }

    /**
     * FAIL_ON_CONFLICT makes a save that returns false count as a conflict, reported with an
     * "already present" message; only a successful save returns the new document's full map.
     */
    private DBTaskCompleteMapResult createDocument(final String databaseName, final String docId, final Map<String, Object> data) {

        return new DBTaskCompleteMapResult(doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                DBTaskFailure failure = null;
                Boolean result = false;
                Map<String, Object> returnMap = null;
                try {
                    MutableDocument document = new MutableDocument(docId);
                    document.setData(data);
                    if (database.save(document, com.couchbase.lite.ConcurrencyControl.FAIL_ON_CONFLICT)) {
                        IxnozoSDKLogger.debug(getClass().getName(), "Document with Id: " + document.getId() + " created in Database: " + database.getName());
                        result = true;
                        returnMap = documentToFullMap(document);
                    } else {
                        failure = DBTaskFailure.Conflict().withErrorMessage("Document " + docId + " already present!");
                    }
                } catch (CouchbaseLiteException e1) {
                    IxnozoSDKLogger.error(getClass().getName(), e1.getMessage());
                    failure = DBTaskFailure.ExceptionThrown().withErrorMessage("Could not create document " + docId).withException(e1);
                } catch (Exception e) {
                    failure = DBTaskFailure.ExceptionThrown().withErrorMessage("Could not create document " + docId).withException(e);
                    IxnozoSDKLogger.error(getClass().getName(), failure + " : " + e.getMessage());
                }
                return new DBTaskCompleteMapResult(result, failure, returnMap);
            }
        }));
    }

    /**
     * Opens the database, then doActionOnDocument opens it again to look up the document. The
     * attachments are written as blob properties, and on success the document is read again so the
     * result carries the new revision.
     */
    private DBTaskCompleteMapResult addDocumentAttachments(String databaseName, final String documentId, final DBStoreAttachment[] attachments) {

        return new DBTaskCompleteMapResult(doActionOnDatabase(databaseName, database -> {
            DBTaskCompleteResult result = doActionOnDocument(databaseName, documentId, "add attachment", document -> {
                DBTaskCompleteResult completeResult = addDocumentAttachmentsToDocument(database, document, attachments);
                if (completeResult.getSuccess()) {
                    return new DBTaskCompleteMapResult(true, null, documentToFullMap(database.getDocument(documentId)));
                }
                return new DBTaskCompleteMapResult(completeResult);
            });
            return new DBTaskCompleteMapResult(result);
        }));
    }

    /**
     * Writes every attachment of the document to WebApps/name/revision under the user's database
     * folder and returns that folder's canonical path. The "name" property, or the document id
     * when there is none, picks the folder. An existing revision folder is reused as it is, while
     * a new revision first clears the old folder, so only the current revision stays on disk.
     */
    private DBTaskCompleteMapResult getDocumentAttachments(String databaseName, final String docId) {

        return new DBTaskCompleteMapResult(doActionOnDocument(databaseName, docId, "get attachments", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(final Document document) {

                // Attachments stored as blob properties
                Map<String, Blob> attachmentsMap = readNewAttachments(document);
                // Attachments stored in the legacy _attachments dictionary
                attachmentsMap.putAll(readOldAttachments(document));
                DBTaskFailure failure;
                // Entries from _attachments override blob properties of the same name because they
                // were added last. Only an empty combined map counts as "no attachments".
                if (!attachmentsMap.isEmpty()) {
                    Map<String, Object> returnMap;
                    File dbDirectory = context.getFilesDir().toPath().resolve(userName).resolve(CB_LITE_2_PATH_VERSION).toAbsolutePath().toFile();
                    File webAppsFolder = new File(dbDirectory, "WebApps");
                    String folderName = document.getString("name");
                    if (folderName == null) {
                        folderName = docId;
                    }
                    File attachmentsFolder = new File(webAppsFolder, folderName);
                    File rootFolder = new File(attachmentsFolder, document.getRevisionID());
                    boolean saved = rootFolder.exists();
                    try {
                        // Rejects names such as "../x" that escape WebApps, and names such as ""
                        // or "." that resolve to WebApps itself, because the folder is deleted
                        // just below.
                        if (!isWithinFolder(webAppsFolder, attachmentsFolder)
                                || attachmentsFolder.getCanonicalFile().equals(webAppsFolder.getCanonicalFile())) {
                            throw new IOException(String.format("Folder \"%s\" resolves outside of %s", folderName, webAppsFolder));
                        }
                        // An existing revision folder is taken as complete from an earlier call,
                        // so nothing is written again.
                        if (!saved) {
                            if (attachmentsFolder.exists()) {
                                FileUtil.deleteDirectory(attachmentsFolder);
                            }
                            for (Map.Entry<String, Blob> entry : attachmentsMap.entrySet()) {
                                IxnozoSDKLogger.trace(getClass().getName(),  String.format("Extracting attachments for document: %s, revision: %s, attachment: %s", docId, document.getRevisionID(), entry.getKey()));
                                // Stops at the first attachment that fails, leaving saved false.
                                saved = saveAttachmentFile(entry.getValue(), entry.getKey(), rootFolder, docId);
                                if (!saved) {
                                    break;
                                }
                            }
                        }
                        if (saved) {
                            returnMap = new HashMap<String, Object>();
                            returnMap.put("attachments_path", rootFolder.getCanonicalPath());
                            returnMap.put("_id", docId);
                            returnMap.put("_rev", document.getRevisionID());
                            returnMap.put("document", documentToFullMap(document));
                            return new DBTaskCompleteMapResult(true, null, returnMap);
                        }
                        // A partly written revision folder is removed so that the next call does
                        // not take it as complete.
                        FileUtil.deleteDirectory(rootFolder);
                        failure = null;
                    } catch (IOException e) {
                        failure = DBTaskFailure.ExceptionThrown()
                                .withErrorMessage(String.format("Error preparing directory %sfor saving attachments",attachmentsFolder.toString()))
                                .withException(e);
                        IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure) + " : " + e.getMessage());
                    }
                } else {
                    failure = DBTaskFailure.NotFound()
                            .withErrorMessage(String.format("No attachments found for document with id: %s in database: %s", docId, databaseName))
                            .withItemNotFound(DBTaskFailure.ItemNotFound.ATTACHMENT);
                    IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure));
                }
                // A failed extraction without an exception gets a generic error condition, so the
                // caller is always given a failure.
                if (failure == null) {
                    failure = DBTaskFailure.ErrorCondition().withErrorMessage("Unable to extract attachments from document: " + docId);
                }
                return new DBTaskCompleteMapResult(false, failure, null);
            }
        }));
    }

    /**
     * Top-level properties holding a Blob count as attachments and are keyed by property name.
     */
    private Map<String, Blob> readNewAttachments(Document document) {
        return document.toMap().entrySet().stream()
                .filter(entry -> entry.getValue() instanceof Blob)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> (Blob) entry.getValue()));
    }

    /**
     * Reads the older layout, where blobs sit inside an _attachments dictionary; when the
     * dictionary is missing the result is an empty map.
     */
    private Map<String, Blob> readOldAttachments(Document document) {
        Dictionary blobsInformation = document.getDictionary("_attachments");
        return Optional.ofNullable(blobsInformation)
                .map(blobs -> blobs.getKeys()
                        .stream()
                        .collect(Collectors.toMap(key -> key, blobsInformation::getBlob)))
                .orElse(Collections.emptyMap());
    }

    /**
     * Tests the blob as a zip. With no first entry, the blob is copied whole to
     * rootFolder/attachmentName; otherwise each file entry is extracted under rootFolder. Returns
     * false only for a blob without a content stream, and throws IOException for any name that
     * resolves outside rootFolder.
     */
    boolean saveAttachmentFile(Blob blob, String attachmentName, File rootFolder, String documentId) throws IOException {
        try (InputStream stream = blob.getContentStream()) {
            String rootPath = rootFolder.toString();
            if (stream == null) {
                IxnozoSDKLogger.error(getClass().getName(),  String.format("Attachment has empty content : %s, content-type: %s", attachmentName, blob.getContentType()));
                return false;
            }
            try (ZipInputStream zipInputStream = new ZipInputStream(stream)) {
                // getNextEntry returns null when the data does not start with a zip entry header,
                // which is how plain files are told apart from archives.
                ZipEntry entry = zipInputStream.getNextEntry();
                // Blob does not contain zip data. Just save its content to the file
                if (entry == null) {
                    IxnozoSDKLogger.debug(getClass().getName(), String.format("Document: %s, copying file attachment \"%s\" to path: %s", documentId, attachmentName, rootPath));
                    File attachmentFile = new File(rootFolder, attachmentName);
                    if (!isWithinFolder(rootFolder, attachmentFile)) {
                        throw new IOException(String.format("Attachment \"%s\" resolves outside of %s", attachmentName, rootPath));
                    }
                    // The parent folder is created on demand; if that fails, nothing is written
                    // for this attachment.
                    if (attachmentFile.getParentFile().exists() || attachmentFile.getParentFile().mkdirs()) {
                        // the zip probe has consumed the start of the stream, so read the content again
                        try (InputStream content = blob.getContentStream();
                             FileOutputStream fos = new FileOutputStream(attachmentFile)) {
                            IOUtils.copy(content, fos);
                        }
                    }
                } else {
                    // blob contains zip data. Unzip and save all files.
                    do {
                        String filename = entry.getName();
                        IxnozoSDKLogger.debug(getClass().getName(), String.format("Processing file: %s", filename));
                        // Entry names are resolved against rootFolder, and the check below rejects
                        // names like "../../x" before any file is opened.
                        File attachmentFile = new File(rootFolder, filename);
                        if (!isWithinFolder(rootFolder, attachmentFile)) {
                            throw new IOException(String.format("Entry \"%s\" of attachment \"%s\" resolves outside of %s", filename, attachmentName, rootPath));
                        }
                        // skip folders and entries whose parent folder cannot be created
                        if ((!attachmentFile.getParentFile().exists() && !attachmentFile.getParentFile().mkdirs())
                                || entry.isDirectory()) {
                            continue;
                        }
                        IxnozoSDKLogger.debug(getClass().getName(), String.format("Document: %s, extracting file \"%s\" from attachment \"%s\" to path: %s", documentId, filename, attachmentName, rootPath));
                        try (FileOutputStream fos = new FileOutputStream(attachmentFile)) {
                            // Copies only the current entry's bytes, because the zip stream
                            // signals end of data at the end of each entry.
                            IOUtils.copy(zipInputStream, fos);
                        }
                    } while ((entry = zipInputStream.getNextEntry()) != null);
                }
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first.
     * Path.startsWith compares whole name elements, so "/a/bc" does not count as inside "/a/b".
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        Path base = folder.getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(base);
    }

    void postNotification(NotificationBase notificationBase) {
        getPlatform().getNotificationSender().postNotification(notificationBase);
    }

    /**
     * True when a NotifyServiceManager listener is registered under the document's notification
     * name; used to skip notifications nobody would receive.
     */
    boolean notifyServiceHasListenerForDocument(String documentId) {
        String notificationName = DocumentChangedNotification.notificationNameForDocumentId(documentId);
        return NotifyServiceManager.controller.hasListenerForName(notificationName);
    }

    /**
     * Sets each attachment as a blob property on a mutable copy and saves once, so either every
     * attachment is stored or none is. After the first bad attachment the rest are skipped, and
     * nothing is saved.
     */
    private DBTaskCompleteResult addDocumentAttachmentsToDocument(Database database, final Document document, DBStoreAttachment[] attachments) {
        MutableDocument savedDocument = document.toMutable();
        boolean result = false;
        DBTaskFailure failure = null;
        String errorMessage = "Unable to add attachments:%%n";
        boolean success = true;
        for ( DBStoreAttachment attachment : attachments ) {
            if (success) {
                String name = getAttachmentName(attachment);
                String contentType = attachment.getContentType();
                if (name != null && contentType != null) {
                    if(attachment instanceof DBStoreURLAttachment) {
                        URL url = ((DBStoreURLAttachment)attachment).getURL();
                        if (url != null) {
                            try {
                                // Creating a blob from a URL can throw; either kind of error stops
                                // the whole batch.
                                savedDocument.setBlob(name, new Blob(contentType, url));
                            } catch (RuntimeException | IOException e) {
                                failure = DBTaskFailure.ExceptionThrown()
                                        .withErrorMessage("Could not load URL: " + url.toString())
                                        .withException(e);
                                IxnozoSDKLogger.error(getClass().getName(), e.getMessage(), e);
                                success = false;
                            }
                        } else {
                            errorMessage = String.format("Attachment %s did not provide the required url", name);
                            success = false;
                        }
                    } else if(attachment instanceof DBStoreDataAttachment) {
                        byte[] data = ((DBStoreDataAttachment)attachment).getData();
                        if ( data != null ) {
                            savedDocument.setBlob( name, new Blob( contentType, data ) );
                        } else {
                            errorMessage = String.format("Attachment %s did not provide the required byte array", name);
                            success = false;
                        }
                    } else {
                        errorMessage = String.format("Attachment %s was not expected interface type.", name);
                        success = false;
                    }
                } else {
                    errorMessage = String.format("Attachment %s did not provide the required name or content type data", name);
                    success = false;
                }
            }
        }

        if (success) {

            try {
                if (database.save(savedDocument, ConcurrencyControl.FAIL_ON_CONFLICT)) {
                    result = true;
                } else {
                    result = false;
                    failure = DBTaskFailure.Conflict().withErrorMessage( "Could not save document attachments." );
                    IxnozoSDKLogger.error(getClass().getName(), failure.toString() );
                }
            } catch (CouchbaseLiteException cle) {
                failure = DBTaskFailure.ExceptionThrown()
                        .withErrorMessage( "Could not save document attachments." )
                        .withException(cle);
                IxnozoSDKLogger.error(getClass().getName(), failure + " : " + cle.getMessage());
            }
        } else {
            failure = DBTaskFailure.ErrorCondition().withErrorMessage(errorMessage);
            IxnozoSDKLogger.error(getClass().getName(), DBTaskFailure.toString(failure));
        }
        return new DBTaskCompleteResult(result, failure);
    }

    private String getAttachmentName(DBStoreAttachment attachment) {
        // A missing name is made up by generateNameID.
        return attachment.getName() == null? generateNameID(attachment): attachment.getName();
    }

    /**
     * URL attachments are named after the URL's last path segment, so a URL ending in
     * "/files/a.zip" gives "a.zip". Data attachments get "fileName" followed by a random number
     * from 0 to 9998.
     */
    private String generateNameID(DBStoreAttachment attachment) {
        if (attachment instanceof DBStoreURLAttachment) {
            String urlStr = ((DBStoreURLAttachment) attachment).getURL().toString();
            return urlStr.substring(urlStr.lastIndexOf('/')+1);
        } else {
            return "fileName" + random.nextInt(9999);
        }
    }

    /**
     * Maps the token "~" to the configured default database name. Any other name passes through
     * unchanged, and a null name throws.
     */
    private String detokenizeDatabase(String input) {
        return input.equals("~") ? IxnozoMobileConfiguration.defaultDatabaseName : input;
    }

    // lazy instantiate
    ReplicatorChangeListener getHybridUIReplicationChangeListener() {
        // Created on first use and then reused, so every replicator shares one listener instance
        // and its state, such as the error count.
        if(hybridUIReplicationChangeListener == null) {
            hybridUIReplicationChangeListener = new DBManagerHybridUIChangeListener();
        }
        return hybridUIReplicationChangeListener;
    }

    ReplicatorChangeListener getReplicationChangeListener() {
        if(replicationChangeListener == null) {
            replicationChangeListener = new DBManagerReplicationChangeListener();
        }
        return replicationChangeListener;
    }

    DatabaseChangeListener getDatabaseChangeListener() {
        if(databaseChangeListener == null) {
            databaseChangeListener = new DBManagerDatabaseChangeListener();
        }
        return databaseChangeListener;
    }

    /**
     * Listens to the kept replicator. It counts consecutive errors and pauses replication at the
     * limit, ends the initial pass by swapping in a full push/pull replicator, and posts status
     * and completion notifications.
     */
    private class DBManagerReplicationChangeListener implements ReplicatorChangeListener {

        /**
         * Number of consecutive changes that carried an error; any change without an error resets
         * it to 0.
         */
        private int continuousReplicationError;
        int robustAttemptCount = 0;                     // keep track of number of execution count
        boolean useRobustInitialReplicationDetection = false; // Flag to enable robust initial replication detection
        int maxRobustAttempts = 1;                    // Maximum number of attempts to complete initial replication detection

        /**
         * Reads both properties once. Detection stays off unless the flag parses as true, and an
         * attempt count that does not parse leaves the default of 1.
         */
        DBManagerReplicationChangeListener() {
            // Set up robust initial replication detection, if enabled
            String configuredUseRobustInitialReplicationDetection = CoreConfigurationLoader.getConfigurationItem(IxnozoMobileConfiguration.ConfigurationLocation.PROPERTIES, USE_ROBUST_INITIAL_REPLICATION_DETECTION_KEY);
            String configuredRobustInitialReplicationDetectionAttempts = CoreConfigurationLoader.getConfigurationItem(IxnozoMobileConfiguration.ConfigurationLocation.PROPERTIES, ROBUST_INITIAL_REPLICATION_DETECTION_ATTEMPTS_KEY);

            if (Boolean.parseBoolean(configuredUseRobustInitialReplicationDetection)) {
                useRobustInitialReplicationDetection = true;
                if (configuredRobustInitialReplicationDetectionAttempts != null)
                    try {
                        maxRobustAttempts = Integer.parseInt(configuredRobustInitialReplicationDetectionAttempts);
                    } catch (NumberFormatException nfx) {
                        IxnozoSDKLogger.trace("Use robust initial replication detection configured, but no attempts configured; using default of 1");
                    }
            }
        }


        @Override
        public void changed(ReplicatorChange change) {
            if (change.getStatus().getError() != null) {
                continuousReplicationError++;
                // Example: with a limit of 3, the third error in a row stops replication and
                // schedules a retry, and that change posts no status.
                if (continuousReplicationError >= IxnozoMobileConfiguration.replicationFailureMaxRetryAttempts) {
                    handleReplicationError();
                    return;
                }
            } else {
                continuousReplicationError = 0;
            }
            // The status type is "pull" for a pull-only config and "push/pull" for any other.
            String type = change.getReplicator().getConfig().getType() == ReplicatorType.PULL ? "pull" : "push/pull";
            Map<String, Object> statusMap = new ImmutableMap<String, Object>().of(
                    "type", type,
                    "totalChangesCount", change.getStatus().getProgress().getTotal(),
                    "completedChangesCount", change.getStatus().getProgress().getCompleted(),
                    "currentStatus", replicationStatusToString(change.getStatus().getActivityLevel())
            );
            Map<String, Object> statusMapWithError = addErrorDataToReplicationStatusMap(statusMap, change.getStatus().getError());
            // lastState is shared across replicators, so a new replicator's first level is traced
            // only if it differs from the last level seen.
            if (change.getStatus().getActivityLevel() != lastState) {
                lastState = change.getStatus().getActivityLevel();
                IxnozoSDKLogger.trace(this, "Replication update:" + statusMapWithError);
            }

            // If this is the one-shot pull replicator completing, start the second "real" replicator.
            if (!hasReplicatedFirstTime && (change.getStatus().getActivityLevel() == ReplicatorActivityLevel.IDLE || change.getStatus().getActivityLevel() == ReplicatorActivityLevel.STOPPED)) {

                // Double check the first replication was complete by examining DB content
                // - Remains false until a successful verification
                // - if successful, stop current replicator and create new replicator
                // - May require multiple calls to verifyOneShotReplicationComplete
                //
                if (verifyOneShotReplicationComplete()) {
                    // Set first so that later IDLE or STOPPED changes, including those from the
                    // new replicator, count as ordinary completions and not as another initial
                    // pass.
                    hasReplicatedFirstTime = true;
                    // While a hybrid UI pull is pending, that pull's own listener posts this
                    // notification instead.
                    if (!isHybridUIChangeListenerArmed) {
                        IxnozoSDKLogger.trace(this, "PM: Replication completed, sending InitialReplicationCompleteNotification.");
                        postNotification(new InitialReplicationCompleteNotification());
                    }
                    // The listener is detached before stop, so the old replicator's final changes
                    // never reach this method.
                    replicator.removeChangeListener(replicationChangeListenerToken);
                    replicator.stop();

                    final ReplicatorConfiguration config = replicator.getConfig();
                    // oneShot false gives a push/pull config with the current channels and filter,
                    // keeping the old continuous flag.
                    final ReplicatorConfiguration pullConfig = createReplicatorConfig(((URLEndpoint)config.getTarget()).getURL().toString(), config.getDatabase(), config.isContinuous(), false);
                    replicator = createReplicator(pullConfig, false);
                    replicator.start(false);
                }
            }

            // Also runs right after the swap above, so the change that ended the initial pass
            // posts ReplicationCompleteNotification as well.
            if (hasReplicatedFirstTime && (change.getStatus().getActivityLevel() == ReplicatorActivityLevel.IDLE || change.getStatus().getActivityLevel() == ReplicatorActivityLevel.STOPPED)) {
                IxnozoCouchbaseManager.this.postNotification(new ReplicationCompleteNotification("Pull/Push"));
            }

            // Publish the current replication status
            DatabaseDownloadNotification notification = new DatabaseDownloadNotification();
            // Posted for every change, including error changes below the limit, so subscribers see
            // progress counts as well as level changes.
            notification.setPayload(statusMapWithError);

            IxnozoCouchbaseManager.this.postNotification(notification);
        }

        /**
         * Stops the kept replicator, posts a pause notification and schedules one restart after
         * replicationFailureRetryRecoveryTime. The error count is not reset here, so after the
         * restart the next error change triggers this again, while an error-free change resets the
         * count.
         */
        private void handleReplicationError() {
            ReplicationPauseNotification pauseNotification = new ReplicationPauseNotification();
            final ReplicationResumeNotification resumeNotification = new ReplicationResumeNotification();

            replicator.stop();
            postNotification(pauseNotification);

            replicationFailureResumeTimer = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's thread, restarts whichever replicator is kept at that
                    // moment with a checkpoint reset, and then posts the resume notification.
                    replicator.start(true);
                    postNotification(resumeNotification);
                }
            };

            // A new Timer, with its own thread, is created for each scheduled retry.
            Timer timer = new Timer();
            timer.schedule(replicationFailureResumeTimer, IxnozoMobileConfiguration.replicationFailureRetryRecoveryTime);
        }

        /**
         * Verify that one-shot replication complete has successfully completed by examining database documents
         * Logic controlled by the following:
         * - useRobustInitialReplicationDetection
         * - maxRobustAttempts
         * @return boolean true if verification successful, else false
         */
        boolean verifyOneShotReplicationComplete() {
            // Return true by default; within the robust attempts only when all dependencies are found
            boolean oneShotReplicationSucessful = true;
            if (useRobustInitialReplicationDetection) {
                IxnozoSDKLogger.trace(this, String.format("Robust initial replication detection enabled. Total attempts: %d Completed attempts: %d", maxRobustAttempts, robustAttemptCount + 1));
                // Once maxRobustAttempts checks have run, the test is skipped and true is
                // returned, so the initial pass is then accepted whatever the database holds.
                if (robustAttemptCount < maxRobustAttempts) {

                    // Obtain the LaunchList Document listing the required dependencies; increment execution count
                    robustAttemptCount++;
                    oneShotReplicationSucessful = false;

                    // The launch-list document id comes from configuration; if that document is
                    // missing or has no dependency map, this attempt fails.
                    String launchlistId = CoreConfigurationLoader.getPMAppDocumentId();

                    // Get the launchlist document listing the dependencies
                    DBTaskCompleteMapResult result = getDocument("~", launchlistId);
                    if (result.getSuccess()) {
                        Object dependencies = result.getMap().get(IxnozoMobileConfiguration.pmAppDocumentDependenciesKey);

                        if (dependencies instanceof Map) {

                            // Determine the expected number of dependencies listed in the LaunchList document
                            //
                            @SuppressWarnings("unchecked") final Map<String, Object> dependencyMap = (Map<String, Object>) dependencies;
                            final Set<String> keys = dependencyMap.keySet();
                            // Example: three dependency entries whose ids are all found count down
                            // from 3 to 0 and pass; if one is missing the count stops at 1 and the
                            // attempt fails. Entries that are not maps or lack an id are never
                            // counted down, and an empty dependency map never reaches the check
                            // inside the loop, so both fail too.
                            int missingDependenciesCount = keys.size();

                            // Execute database query for each dependency
                            // Count the number of dependencies with corresponding objects in the database
                            //
                            for (String key : keys) {
                                Object value = dependencyMap.get(key);
                                if (value instanceof Map) {
                                    @SuppressWarnings("unchecked") String docId = (String) ((Map<String, Object>) value).get("id");
                                    if (docId != null) {
                                        if (getDocument("~", docId).getSuccess()) {

                                            // Just a simple countdown
                                            missingDependenciesCount--;

                                            // Identify when all dependencies are satisfied
                                            if (missingDependenciesCount <= 0) {
                                                oneShotReplicationSucessful = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (!oneShotReplicationSucessful) {
                        IxnozoSDKLogger.trace(this, "Initial replication did not complete successfully, attempting another try at initial replication");
                        // Stopping and restarting with a checkpoint reset pulls everything again,
                        // and each later IDLE or STOPPED change runs this check again while
                        // attempts remain.
                        replicator.stop();
                        replicator.start(true);
                    }
                }
            }
            return oneShotReplicationSucessful;
        }
    }

    /**
     * Watches one-shot pulls for the hybrid UI. On the first IDLE or STOPPED change it posts
     * InitialReplicationCompleteNotification, detaches itself and disarms the flag. Changes that
     * carry an error are only logged and do not end the wait.
     */
    private class DBManagerHybridUIChangeListener implements ReplicatorChangeListener {

        @Override
        public void changed(ReplicatorChange change) {
            if (change.getStatus().getError() != null) {
                IxnozoSDKLogger.error(this, "HybridUI: Replication error", change.getStatus().getError());
                return;
            }

            IxnozoSDKLogger.debug(this, "HybridUI: Replication status:" + change.getStatus().getActivityLevel());
            Replicator replicator = change.getReplicator();

            ReplicatorActivityLevel state = change.getStatus().getActivityLevel();
            if (state == ReplicatorActivityLevel.STOPPED || state == ReplicatorActivityLevel.IDLE) {
                IxnozoSDKLogger.trace(this, "HybridUI: Replication completed, sending InitialReplicationCompleteNotification.");
                postNotification(new InitialReplicationCompleteNotification());

                // The stored token is removed from the replicator that reported, ending this
                // listener's notifications from it.
                if (hybridReplicationChangeListenerToken != null) {
                    replicator.removeChangeListener(hybridReplicationChangeListenerToken);
                }
                // change listener is cleaned up, so we can disarm it
                isHybridUIChangeListenerArmed = false;
            }
        }
    }

    /**
     * Posts a DocumentChangedNotification carrying the document id for each changed document that
     * has a registered listener.
     */
    private class DBManagerDatabaseChangeListener implements DatabaseChangeListener {

        @Override
        public void changed(DatabaseChange change) {
            for (String docId : change.getDocumentIDs()) {
                // Check to see if there is a listener for this docId before assembling info
                if (notifyServiceHasListenerForDocument(docId)) {
                    Map<String, Object> payload = new ImmutableMap<String, Object>().of(
                            "documentID", docId
                    );
                    DocumentChangedNotification notification = new DocumentChangedNotification(docId, payload);
                    postNotification(notification);
                }
            }
        }
    }

    /**
     * Returns the map as it is when there is no error. Otherwise it returns a copy with the error
     * message and code, where any error that is not a CouchbaseLiteException gets code 999.
     * Copying keeps an immutable input map untouched.
     */
    private static Map<String, Object> addErrorDataToReplicationStatusMap(Map<String, Object> map, Throwable error) {
        Map<String, Object> result = map;
        if (error == null) {
            // No error -- just return existing status map
        } else {
            result = new HashMap<>(map);
            result.put("lastErrorDescription", error.getMessage());
            if (error instanceof CouchbaseLiteException) {
                CouchbaseLiteException clError = (CouchbaseLiteException) error;
                result.put("lastErrorCode", clError.getCode());
            } else {
                result.put("lastErrorCode", 999);
            }
        }
        return result;
    }

    /**
     * Snapshot of a replicator's status and progress counts; channels and the push filter are
     * added only when the config has them.
     */
    private static Map<String, Object> mapForReplication(AbstractReplicator replicator) {

        Map<String, Object> replicationMap = new HashMap<>();

        replicationMap.put("status", replicationStatusToString(replicator.getStatus().getActivityLevel()));
        replicationMap.put("changesCount", replicator.getStatus().getProgress().getTotal());
        replicationMap.put("completedChangesCount",replicator.getStatus().getProgress().getCompleted());

        if (replicator.getConfig().getChannels()!=null && !replicator.getConfig().getChannels().isEmpty()) {
            replicationMap.put("channels", replicator.getConfig().getChannels());
        }

        ReplicationFilter pushFilter = replicator.getConfig().getPushFilter();
        if (pushFilter != null) {
            replicationMap.put("filter", pushFilter);
        }

        replicationMap = addErrorDataToReplicationStatusMap(replicationMap, replicator.getStatus().getError());

        return replicationMap;
    }

    /**
     * Must be set before any database is opened or any replicator config is built, since both read
     * from secure storage.
     */
    void setSecureStorage(SecureStorage secureStorage) {
        this.secureStorage = secureStorage;
    }

    /**
     * Matches on-disk encryption to dataState before opening. A stored key with UNENCRYPTED
     * decrypts the files and deletes the key. No key with ENCRYPTED creates a 256-bit AES key,
     * stores it Base64-encoded and encrypts the files. Otherwise the stored key, if any, is used
     * as it is. The open below uses whatever key the callback has put into the config by the time
     * retrieveData returns.
     */
    Database createDatabase(String databaseName, DatabaseConfiguration databaseConfiguration, DataState dataState) throws CouchbaseLiteException {
        if (secureStorage == null) {
            throw new IllegalArgumentException("Secure storage was not initialised");
        }
        secureStorage.retrieveData(ENCRYPTION_KEY_NAME + databaseName, (success, error, data) -> {
            if(!success) {
                // On a read failure, the database is opened with the config's existing key, and
                // the configs built in this class carry none.
                IxnozoSDKLogger.error(String.format("Error to read encryption key. Try to open db without encryption key. Error is %s", error));
                return;
            }
            // Decode the stored encryption key, if any
            EncryptionKey encryptionKey = null;
            if (data != null) {
                encryptionKey = new EncryptionKey(Base64.getDecoder().decode(data));
            }
            // Decrypt the data when encryption is no longer wanted
            if (encryptionKey != null && dataState == DataState.UNENCRYPTED) {
                // The key is deleted only after decryption, so if decryption throws, deleteData is
                // never reached.
                changeEncryptionKey(databaseName, databaseConfiguration, encryptionKey, null);
                secureStorage.deleteData(ENCRYPTION_KEY_NAME + databaseName);
            } else if(encryptionKey == null && dataState == DataState.ENCRYPTED) { // Encrypt existed db which does not have encryption key
                byte[] key = generateKey();
                // The key is saved before the files are encrypted, so the files are never
                // encrypted with a key that was not stored.
                secureStorage.saveData(ENCRYPTION_KEY_NAME + databaseName, Base64.getEncoder().encodeToString(key) );
                encryptionKey = new EncryptionKey(key);
                changeEncryptionKey(databaseName, databaseConfiguration, null, encryptionKey);
                databaseConfiguration.setEncryptionKey(encryptionKey);
            } else {
                databaseConfiguration.setEncryptionKey(encryptionKey);
                IxnozoSDKLogger.info(String.format("Couchbase lite data is %s. Additional actions are not required", encryptionKey != null? " already encrypted":" unencrypted"));
            }
        });
        return new Database(databaseName, databaseConfiguration);
    }

    /**
     * Raw bytes of a 256-bit AES key from the JDK KeyGenerator; a missing AES provider becomes
     * IllegalArgumentException.
     */
    private byte[] generateKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            return keyGen.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Database cannot be encrypted. Error to generate encryption key");
        }
    }

    /**
     * Opens a separate handle with the old key (null for an unencrypted database), re-keys the
     * files to the new key (null removes encryption) and closes the handle once opened. Library
     * errors become IllegalArgumentException, which the createDatabase callback does not catch.
     */
    private void changeEncryptionKey(String databaseName, DatabaseConfiguration databaseConfiguration, EncryptionKey older, EncryptionKey newer) {
        Database db = null;
        try {
            // The copy constructor keeps the directory of the given config and overrides only the
            // key.
            db = new Database(databaseName, new DatabaseConfiguration(databaseConfiguration).setEncryptionKey(older));
            db.changeEncryptionKey(newer);
        } catch (CouchbaseLiteException e) {
            throw new IllegalArgumentException(String.format("Cannot decrypt database. Error %s", e.getMessage()));
        } finally {
            if(db != null) {
                try {
                    db.close();
                } catch (CouchbaseLiteException e1) {
                    IxnozoSDKLogger.error(this, "Error to close database", e1);
                }
            }
        }
    }

    @Override
    public void setState(Supplier<DataState> state) {
        this.state = state;
    }

    /**
     * Moves an older store at user/pm.cblite2/db.sqlite3 into a v2 database. The old folder is
     * copied to temp.cblite2, its localdocs rows are read over JDBC and saved into a database
     * named "temp", the temp folder is moved to v2/pm.cblite2, and the old folders are deleted. An
     * existing v2/pm.cblite2 counts as a finished migration, so only the old folder is removed.
     */
    void migrateOldData() {
        Path oldUserFolder = context.getFilesDir().toPath().resolve(userName);
        Path oldProductDb = oldUserFolder.resolve("pm.cblite2").resolve("db.sqlite3");
        // Without the old sqlite file there is nothing to migrate, and the method returns at once.
        if (!oldProductDb.toFile().exists()) {
            return;
        } else {
            Path newTempProductDb = oldUserFolder.resolve("temp.cblite2");
            Path newProductDb = oldUserFolder.resolve(CB_LITE_2_PATH_VERSION).resolve("pm.cblite2");

            IxnozoSDKLogger.info(this, "Couchbase lite 1 data id found. Try to migrate");

            if (newProductDb.toFile().exists()) {
                IxnozoSDKLogger.warning("New database already exists." +
                        "So data migration was finished but file was not removed. Remove it now ");
                try {
                    FileUtils.deleteDirectory(oldProductDb.getParent().toFile());
                } catch (IOException ex) {
                    IxnozoSDKLogger.error(this, "Error to remove old cblite db file", ex);
                }
                return;
            }

            // Remove temp directory if it exists
            try {
                // A temp folder left by an interrupted run is cleared first; if that fails, the
                // error is logged and the copy goes ahead.
                FileUtils.deleteDirectory(newTempProductDb.toFile());
            } catch (IOException ex) {
                IxnozoSDKLogger.error(this, "Error to remove old temp cblite db file. Try to proceed", ex);
            }

            // Copy the old data to the temporary location
            try {
                IxnozoSDKLogger.info(this, "Copy old data to temp database");
                // From here to the move, every failure except a missing localdocs table throws
                // IllegalStateException, which createDatabase reports as a failed result.
                FileUtils.copyDirectory(oldProductDb.getParent().toFile(), newTempProductDb.toFile());
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot migrate old data. Error create temp db file. Stop application loading", ex);
            }

            Database tempCBLiteV2Database = null;
            long then = System.nanoTime();
            // Open the 1st generation database and copy the documents over
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + oldProductDb.toAbsolutePath().toString());
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("select * from localdocs")) {
                // A database named "temp" in the user folder lives in the same temp.cblite2 folder
                // that the copy just filled.
                tempCBLiteV2Database = new Database("temp", new DatabaseConfiguration().setDirectory(oldUserFolder.toString()));
                while (rs.next()) {
                    // _local/ ids become local_cache_ ids, for example "_local/settings" gives
                    // "local_cache_settings", matching how the REST handler maps _local paths.
                    String docid = rs.getString("docid").replace("_local/","local_cache_");
                    IxnozoSDKLogger.debug(this, String.format("Process document %s", docid));
                    MutableDocument newDocument = new MutableDocument(docid, JSONUtil.jsonToMap(readOldCacheJson(rs)));
                    tempCBLiteV2Database.save(newDocument);
                }
            } catch (SQLException ex) {
                // An old store without a localdocs table has no cached documents, so migration
                // continues to the move with an empty temp database.
                if (ex.getMessage().contains("no such table")) {
                    IxnozoSDKLogger.info("Couchbase lite database does not contain cached data");
                } else {
                    throw new IllegalStateException("Error to migrate old couchbase lite data", ex);
                }
            } catch (Exception ex) {
                IxnozoSDKLogger.error(this, "Error to migrate old data. Stop application loading", ex);
                throw new IllegalStateException("Error to migrate old couchbase lite data", ex);
            } finally {
                if (tempCBLiteV2Database != null) {
                    try {
                        tempCBLiteV2Database.close();
                    } catch (CouchbaseLiteException e1) {
                        IxnozoSDKLogger.error(this, "Error to close temporary cblite2 database", e1);
                    }
                }
                long now = System.nanoTime();
                IxnozoSDKLogger.info(this, String.format("Migration time %s", Duration.of(now - then, ChronoUnit.NANOS)));
            }
            // Now finally replace our existing store with new database
            try {
                IxnozoSDKLogger.info(this, "Move temp database to the new location");
                Files.createDirectories(newProductDb.getParent());
                // Runs only after the finally block above has closed the temp database.
                FileUtils.moveDirectory(newTempProductDb.toFile(), newProductDb.toFile());
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot migrate old data. Error to move temp db file. Stop application loading", ex);
            }
            // Deletion errors are only logged. The old sqlite file then stays, and the next run
            // takes the early "new database already exists" branch to remove it.
            try {
                IxnozoSDKLogger.info(this, "Delete old data");
                FileUtils.deleteDirectory(newTempProductDb.toFile());
                FileUtils.deleteDirectory(oldProductDb.getParent().toFile());
            } catch (IOException ex) {
                IxnozoSDKLogger.error(this, "Data migration is finished but we cannot delete old cblite database. We will try to delete it next time.", ex);
            }
        }
    }

    /**
     * Some rows hold the JSON as text and others as a BLOB. If reading a string throws, the bytes
     * are read from position 1, where JDBC blob positions start, and decoded as UTF-8.
     */
    private String readOldCacheJson(ResultSet rs) throws SQLException {
        try {
            return rs.getString("json");
        } catch (SQLException ex) {
            java.sql.Blob json = rs.getBlob("json");
            return new String(json.getBytes(1, (int)json.length()), StandardCharsets.UTF_8);
        }
    }
}
