/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Replicates a local database with the sync server over plain HTTP(S): a ws: endpoint is reached
 * at http:, wss: at https:, with the session cookie of the configuration's authenticator.
 * <ul>
 * <li>Pull: {@code GET <endpoint>/_changes?since=<checkpoint>&channels=a,b} answers
 * {"results": [document, ...], "last_seq": checkpoint}; each document is its JSON with "_id" and
 * "_attachments" {name: {content_type, length, digest}}. An attachment the local copy lacks is
 * fetched with {@code GET <endpoint>/<docid>/<name>}; it is saved as a Blob under its name in the
 * document's "_attachments" dictionary.</li>
 * <li>Push (PUSH_AND_PULL only): each local document changed since it was last pulled or pushed
 * and let through by the push filter goes as {@code PUT <endpoint>/<docid>}, its JSON with every
 * blob in "_attachments" {name: {content_type, data (Base64)}}.</li>
 * </ul>
 * {@link #start} runs on a thread of its own and tells the listeners CONNECTING, BUSY while
 * documents move, then STOPPED for a single pass, or IDLE for a continuous one, which then polls
 * again every two seconds until {@link #stop}. A failure (server unreachable: code 503, or its
 * HTTP status, such as 401) ends a single pass as STOPPED with the error; a continuous replicator
 * reports OFFLINE with the error and tries again at the next poll.
 */
public abstract class AbstractReplicator {
    private static final long POLL_MILLIS = 2000;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final ReplicatorConfiguration config;
    private final List<ListenerToken> listeners = new CopyOnWriteArrayList<>();
    private volatile ReplicatorStatus status = new ReplicatorStatus(ReplicatorActivityLevel.STOPPED, 0, 0, null);
    /** Marks the current run; null when stopped. */
    private Object run;
    /** The server's checkpoint after the last pull, null to pull everything. */
    private String since;
    /** Revision of each document as last pulled or pushed, so neither is sent back. */
    private final Map<String, String> known = new HashMap<>();
    private long completed;
    private long total;

    AbstractReplicator(ReplicatorConfiguration config) {
        this.config = config;
    }

    public ReplicatorConfiguration getConfig() {
        return config;
    }

    public ReplicatorStatus getStatus() {
        return status;
    }

    public ListenerToken addChangeListener(ReplicatorChangeListener listener) {
        ListenerToken token = new ListenerToken(null, listener);
        listeners.add(token);
        return token;
    }

    public void removeChangeListener(ListenerToken token) {
        listeners.remove(token);
    }

    /** Starts on a new thread, unless running; resetCheckpoint pulls everything again. */
    public synchronized void start(boolean resetCheckpoint) {
        if (run != null) {
            return;
        }
        if (resetCheckpoint) {
            since = null;
            known.clear();
        }
        completed = 0;
        total = 0;
        Object current = new Object();
        run = current;
        Thread thread = new Thread(() -> replicate(current), "Replicator " + config.getTarget().getURL());
        thread.setDaemon(true);
        thread.start();
    }

    /** Asks the thread to end; it reports STOPPED once its current request is done. */
    public synchronized void stop() {
        run = null;
        notifyAll();
    }

    private void replicate(Object current) {
        post(current, ReplicatorActivityLevel.CONNECTING, null);
        CouchbaseLiteException error = null;
        while (isCurrent(current) && config.getDatabase().isOpen()) {
            try {
                boolean changed = pull(current);
                if (config.getType() != ReplicatorType.PULL) {
                    changed |= push(current);
                }
                error = null;
                if (!config.isContinuous()) {
                    break;
                }
                if (changed || status.getActivityLevel() != ReplicatorActivityLevel.IDLE) {
                    post(current, ReplicatorActivityLevel.IDLE, null);
                }
            } catch (CouchbaseLiteException | RuntimeException e) {
                if (!config.getDatabase().isOpen()) {
                    break;
                }
                error = e instanceof CouchbaseLiteException ? (CouchbaseLiteException) e
                        : new CouchbaseLiteException("Replication failed: " + e, e, 500);
                if (!config.isContinuous()) {
                    break;
                }
                post(current, ReplicatorActivityLevel.OFFLINE, error);
            }
            synchronized (this) {
                try {
                    if (run == current) {
                        wait(POLL_MILLIS);
                    }
                } catch (InterruptedException e) {
                    run = null;
                }
            }
        }
        // Report the end, unless a newer run has taken over
        ReplicatorStatus stopped = null;
        synchronized (this) {
            if (run == current || run == null) {
                run = null;
                status = stopped = new ReplicatorStatus(ReplicatorActivityLevel.STOPPED, completed, total, error);
            }
        }
        if (stopped != null) {
            tell(stopped);
        }
    }

    private synchronized boolean isCurrent(Object current) {
        return run == current;
    }

    private void post(Object current, ReplicatorActivityLevel level, CouchbaseLiteException error) {
        ReplicatorStatus next;
        synchronized (this) {
            if (run != current) {
                return;
            }
            status = next = new ReplicatorStatus(level, completed, total, error);
        }
        tell(next);
    }

    private void tell(ReplicatorStatus next) {
        Database.log.log(next.getError() == null ? LogLevel.DEBUG : LogLevel.WARNING, LogDomain.REPLICATOR,
                config.getTarget().getURL() + ": " + next.getActivityLevel()
                        + (next.getError() == null ? "" : " (" + next.getError().getCode() + " " + next.getError().getMessage() + ")"));
        ReplicatorChange change = new ReplicatorChange((Replicator) this, next);
        for (ListenerToken token : listeners) {
            try {
                ((ReplicatorChangeListener) token.listener).changed(change);
            } catch (RuntimeException e) {
                Database.log.log(LogLevel.ERROR, LogDomain.REPLICATOR, "A replicator listener failed: " + e);
            }
        }
    }

    /** One pull; true when the server sent documents. */
    @SuppressWarnings("unchecked")
    private boolean pull(Object current) throws CouchbaseLiteException {
        List<String> channels = config.getChannels();
        String url = endpoint() + "/_changes?since=" + encode(since == null ? "" : since)
                + (channels == null || channels.isEmpty() ? "" : "&channels=" + encode(String.join(",", channels)));
        Map<String, Object> answer = parse(call(new Request.Builder().url(url)));
        List<Map<String, Object>> results = (List<Map<String, Object>>) answer.get("results");
        if (results.isEmpty()) {
            since = (String) answer.get("last_seq");
            return false;
        }
        total += results.size();
        post(current, ReplicatorActivityLevel.BUSY, null);
        for (Map<String, Object> document : results) {
            if (!isCurrent(current)) {
                return true;
            }
            savePulled(document);
            completed++;
        }
        since = (String) answer.get("last_seq");
        return true;
    }

    /** Saves a pulled document unless the local copy already has the same content. */
    @SuppressWarnings("unchecked")
    private void savePulled(Map<String, Object> remote) throws CouchbaseLiteException {
        Database database = config.getDatabase();
        String id = (String) remote.remove("_id");
        Map<String, Object> attachments = (Map<String, Object>) remote.remove("_attachments");
        Document local = database.getDocument(id);
        Map<String, Object> localData = local == null ? new HashMap<>() : local.toMap();
        // The server keeps no "_id" or "_rev" of a pushed body, so a local one is no change.
        localData.remove("_id");
        localData.remove("_rev");
        Object localBlobs = localData.get("_attachments");
        if (attachments != null && !attachments.isEmpty()) {
            Map<String, Object> blobs = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : attachments.entrySet()) {
                Map<String, Object> description = (Map<String, Object>) entry.getValue();
                Object old = localBlobs instanceof Map ? ((Map<String, Object>) localBlobs).get(entry.getKey()) : null;
                if (old instanceof Blob && ((Blob) old).getDigest().equals(description.get("digest"))) {
                    blobs.put(entry.getKey(), old);
                } else {
                    String url = endpoint() + "/" + encode(id) + "/" + encode(entry.getKey());
                    blobs.put(entry.getKey(), new Blob((String) description.get("content_type"), call(new Request.Builder().url(url))));
                }
            }
            remote.put("_attachments", blobs);
        }
        if (local != null && remote.equals(localData)) {
            known.put(id, local.getRevisionID());
            return;
        }
        MutableDocument document = local != null ? local.toMutable() : new MutableDocument(id);
        database.save(document.setData(remote));
        known.put(id, document.getRevisionID());
    }

    /** Pushes the local documents changed since last pulled or pushed; true when any went. */
    @SuppressWarnings("unchecked")
    private boolean push(Object current) throws CouchbaseLiteException {
        Database database = config.getDatabase();
        boolean pushed = false;
        for (String id : database.getDocumentIDs()) {
            Document document = database.getDocument(id);
            if (!isCurrent(current) || document == null || document.getRevisionID().equals(known.get(id))) {
                continue;
            }
            ReplicationFilter filter = config.getPushFilter();
            if (filter == null || filter.filtered(document, EnumSet.noneOf(DocumentFlag.class))) {
                if (!pushed) {
                    post(current, ReplicatorActivityLevel.BUSY, null);
                }
                pushed = true;
                total++;
                Map<String, Object> body = document.toMap();
                Map<String, Object> blobs = new LinkedHashMap<>();
                Object dictionary = body.remove("_attachments");
                if (dictionary instanceof Map) {
                    blobs.putAll((Map<String, Object>) dictionary);
                }
                for (Iterator<Map.Entry<String, Object>> properties = body.entrySet().iterator(); properties.hasNext(); ) {
                    Map.Entry<String, Object> property = properties.next();
                    if (property.getValue() instanceof Blob) {
                        blobs.put(property.getKey(), property.getValue());
                        properties.remove();
                    }
                }
                Map<String, Object> attachments = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : blobs.entrySet()) {
                    byte[] content = entry.getValue() instanceof Blob ? ((Blob) entry.getValue()).content() : null;
                    if (content != null) {
                        Map<String, Object> attachment = new LinkedHashMap<>();
                        attachment.put("content_type", ((Blob) entry.getValue()).getContentType());
                        attachment.put("data", Base64.getEncoder().encodeToString(content));
                        attachments.put(entry.getKey(), attachment);
                    }
                }
                body.put("_attachments", attachments);
                try {
                    RequestBody json = RequestBody.create(JSON.writeValueAsBytes(body), MediaType.get("application/json"));
                    call(new Request.Builder().url(endpoint() + "/" + encode(id)).put(json));
                } catch (IOException e) {
                    throw new CouchbaseLiteException("Cannot send " + id + ": " + e.getMessage(), e, 500);
                }
                completed++;
            }
            known.put(id, document.getRevisionID());
        }
        return pushed;
    }

    /** The endpoint as an http(s) URL, without a trailing slash. */
    private String endpoint() {
        String url = config.getTarget().getURL().toString().replaceAll("/+$", "");
        return "http" + url.substring(2);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The body of a 2xx answer; any other status or no answer is an error with that code. */
    private byte[] call(Request.Builder request) throws CouchbaseLiteException {
        SessionAuthenticator authenticator = config.getAuthenticator();
        if (authenticator != null && authenticator.cookie() != null) {
            request.header("Cookie", authenticator.cookie());
        }
        Request built = request.build();
        try (Response response = HTTP.newCall(built).execute()) {
            if (!response.isSuccessful()) {
                throw new CouchbaseLiteException("The sync server answered " + response.code() + " to " + built.method() + " " + built.url(), null, response.code());
            }
            return response.body().bytes();
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot reach the sync server at " + built.url() + ": " + e.getMessage(), e, 503);
        }
    }

    private static Map<String, Object> parse(byte[] json) throws CouchbaseLiteException {
        try {
            return JSON.readValue(json, new TypeReference<Map<String, Object>>() { });
        } catch (IOException e) {
            throw new CouchbaseLiteException("The sync server's answer is not JSON: " + e.getMessage(), e, 500);
        }
    }
}
