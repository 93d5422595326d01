/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A local document store kept in the folder {@code <directory>/<name>.cblite2}: {@code docs/}
 * holds a file per document (its revision and properties as JSON), {@code blobs/} a file per
 * blob content, named by digest, and {@code check} tells whether and with which key the store is
 * encrypted. With a key every one of these files is AES/GCM ciphertext.
 */
public final class Database {
    /** The library's log. */
    public static final Log log = new Log();

    private static final String EXTENSION = ".cblite2";
    private static final byte[] PLAIN_CHECK = "plain".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEY_CHECK = "key check".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 12;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Databases open on each store folder: a change made through one is told to all. Also the lock of every file access. */
    private static final Map<File, List<Database>> OPEN = new HashMap<>();
    /**
     * Change listeners are run on this one daemon thread here. On Android, Couchbase Lite delivers
     * database and document change listeners on the main thread unless an executor is given.
     */
    private static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Database change notifier");
        thread.setDaemon(true);
        return thread;
    });

    private final String name;
    private final DatabaseConfiguration config;
    private final File store;
    private final List<ListenerToken> listeners = new CopyOnWriteArrayList<>();
    private volatile SecretKeySpec key;
    private volatile boolean open = true;

    /**
     * Opens the database, creating it when it does not exist. Fails (code 401) when the store is
     * encrypted and the configuration has no key or another one, or when it is not encrypted and
     * the configuration has a key.
     */
    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        this.name = name;
        this.config = new DatabaseConfiguration(config);
        store = storeFolder(name, new File(this.config.getDirectory()));
        key = config.getEncryptionKey() == null ? null : config.getEncryptionKey().key;
        synchronized (OPEN) {
            File check = new File(store, "check");
            try {
                if (check.isFile()) {
                    verifyKey(Files.readAllBytes(check.toPath()));
                } else {
                    Files.createDirectories(new File(store, "docs").toPath());
                    Files.createDirectories(new File(store, "blobs").toPath());
                    write(check, key == null ? PLAIN_CHECK : seal(key, KEY_CHECK));
                }
            } catch (IOException e) {
                throw new CouchbaseLiteException("Cannot open database " + name + ": " + e.getMessage(), e, 500);
            }
            OPEN.computeIfAbsent(store, folder -> new ArrayList<>()).add(this);
        }
        log.log(LogLevel.INFO, LogDomain.DATABASE, "Opened " + store + (key != null ? " (encrypted)" : ""));
    }

    public static boolean exists(String name, File directory) {
        return new File(storeFolder(name, directory), "check").isFile();
    }

    private static File storeFolder(String name, File directory) {
        return new File(directory, name + EXTENSION).getAbsoluteFile().toPath().normalize().toFile();
    }

    private void verifyKey(byte[] check) throws CouchbaseLiteException {
        boolean plain = Arrays.equals(check, PLAIN_CHECK);
        String problem = null;
        if (key == null && !plain) {
            problem = "is encrypted and no key was given";
        } else if (key != null && plain) {
            problem = "is not encrypted";
        } else if (key != null) {
            try {
                unseal(key, check);
            } catch (GeneralSecurityException e) {
                problem = "is encrypted with another key";
            }
        }
        if (problem != null) {
            throw new CouchbaseLiteException("Database " + name + " " + problem, null, 401);
        }
    }

    public String getName() {
        return name;
    }

    public DatabaseConfiguration getConfig() {
        return new DatabaseConfiguration(config);
    }

    /** The stored document, null when there is none. */
    public Document getDocument(String id) {
        synchronized (OPEN) {
            checkOpen();
            File file = docFile(id);
            if (!file.isFile()) {
                return null;
            }
            Map<String, Object> stored = readStored(file);
            return new Document(id, (String) stored.get("rev"), fromJson(stored.get("body")));
        }
    }

    /** Ids of all documents, sorted. */
    public List<String> getDocumentIDs() {
        synchronized (OPEN) {
            checkOpen();
            List<String> ids = new ArrayList<>();
            String[] names = new File(store, "docs").list();
            for (String fileName : names == null ? new String[0] : names) {
                ids.add(URLDecoder.decode(fileName, StandardCharsets.UTF_8));
            }
            Collections.sort(ids);
            return ids;
        }
    }

    /** Saves whatever revision is stored. */
    public void save(MutableDocument document) throws CouchbaseLiteException {
        save(document, ConcurrencyControl.LAST_WRITE_WINS);
    }

    /**
     * Saves the document with its blobs and gives it a new revision id. With FAIL_ON_CONFLICT,
     * saves nothing and answers false when the stored revision is not the one the document was
     * read at (for a new document: when one with its id exists).
     */
    public boolean save(MutableDocument document, ConcurrencyControl concurrencyControl) throws CouchbaseLiteException {
        List<Blob> blobs = new ArrayList<>();
        synchronized (OPEN) {
            checkOpen();
            File file = docFile(document.getId());
            String current = file.isFile() ? (String) readStored(file).get("rev") : null;
            if (concurrencyControl == ConcurrencyControl.FAIL_ON_CONFLICT && !Objects.equals(current, document.revisionId)) {
                return false;
            }
            Object body = toJson(document.data, blobs);
            int generation = current == null ? 1 : Integer.parseInt(current.substring(0, current.indexOf('-'))) + 1;
            String revision = generation + "-" + UUID.randomUUID().toString().replace("-", "");
            try {
                for (Blob blob : blobs) {
                    File blobFile = blobFile(blob.getDigest());
                    if (!blobFile.isFile()) {
                        byte[] content = blob.content();
                        if (content == null) {
                            throw new CouchbaseLiteException("The content of a blob of " + document.getId() + " is missing", null, 404);
                        }
                        write(blobFile, seal(key, content));
                    }
                }
                Map<String, Object> stored = new LinkedHashMap<>();
                stored.put("rev", revision);
                stored.put("body", body);
                write(file, seal(key, JSON.writeValueAsBytes(stored)));
            } catch (IOException e) {
                throw new CouchbaseLiteException("Cannot save " + document.getId() + ": " + e.getMessage(), e, 500);
            }
            document.revisionId = revision;
        }
        for (Blob blob : blobs) {
            blob.storedIn(this);
        }
        log.log(LogLevel.VERBOSE, LogDomain.DATABASE, "Saved " + document.getId() + " in " + name);
        notifyChange(document.getId());
        return true;
    }

    /** Deletes the document; fails (code 404) when it is not stored. */
    public void delete(Document document) throws CouchbaseLiteException {
        synchronized (OPEN) {
            checkOpen();
            File file = docFile(document.getId());
            // Deleting removes the document's file here, so no tombstone revision is kept. In
            // Couchbase Lite, a delete stores a deleted revision that replication can carry to the
            // server.
            if (!file.delete()) {
                throw new CouchbaseLiteException("No document " + document.getId() + " in " + name, null, 404);
            }
        }
        notifyChange(document.getId());
    }

    public void close() throws CouchbaseLiteException {
        synchronized (OPEN) {
            if (open) {
                open = false;
                OPEN.get(store).remove(this);
                listeners.clear();
            }
        }
        log.log(LogLevel.INFO, LogDomain.DATABASE, "Closed " + store);
    }

    boolean isOpen() {
        return open;
    }

    /** Rewrites every file of the store under the new key; null decrypts it. */
    public void changeEncryptionKey(EncryptionKey newKey) throws CouchbaseLiteException {
        SecretKeySpec next = newKey == null ? null : newKey.key;
        synchronized (OPEN) {
            checkOpen();
            File rekeyed = new File(store.getPath() + ".rekey");
            File old = new File(store.getPath() + ".old");
            try {
                FileUtils.deleteDirectory(rekeyed);
                for (String folder : new String[] {"docs", "blobs"}) {
                    Files.createDirectories(new File(rekeyed, folder).toPath());
                    File[] files = new File(store, folder).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        write(new File(rekeyed, folder + "/" + file.getName()), seal(next, unseal(key, Files.readAllBytes(file.toPath()))));
                    }
                }
                write(new File(rekeyed, "check"), next == null ? PLAIN_CHECK : seal(next, KEY_CHECK));
                FileUtils.deleteDirectory(old);
                Files.move(store.toPath(), old.toPath());
                Files.move(rekeyed.toPath(), store.toPath());
                FileUtils.deleteDirectory(old);
            } catch (IOException | GeneralSecurityException e) {
                throw new CouchbaseLiteException("Cannot change the key of " + name + ": " + e.getMessage(), e, 500);
            }
            for (Database database : OPEN.get(store)) {
                database.key = next;
            }
        }
        log.log(LogLevel.INFO, LogDomain.DATABASE, (next == null ? "Decrypted " : "Encrypted ") + store);
    }

    public ListenerToken addChangeListener(DatabaseChangeListener listener) {
        ListenerToken token = new ListenerToken(null, listener);
        listeners.add(token);
        return token;
    }

    public ListenerToken addDocumentChangeListener(String id, DocumentChangeListener listener) {
        ListenerToken token = new ListenerToken(id, listener);
        listeners.add(token);
        return token;
    }

    public void removeChangeListener(ListenerToken token) {
        listeners.remove(token);
    }

    /** Tells the listeners of every database open on this store, on the notifier thread. */
    private void notifyChange(String id) {
        List<Database> databases;
        synchronized (OPEN) {
            databases = new ArrayList<>(OPEN.get(store));
        }
        NOTIFIER.execute(() -> {
            for (Database database : databases) {
                for (ListenerToken token : database.listeners) {
                    try {
                        if (token.documentId == null) {
                            ((DatabaseChangeListener) token.listener).changed(new DatabaseChange(Collections.singletonList(id)));
                        } else if (token.documentId.equals(id)) {
                            ((DocumentChangeListener) token.listener).changed(new DocumentChange(database, id));
                        }
                    } catch (RuntimeException e) {
                        log.log(LogLevel.ERROR, LogDomain.DATABASE, "A change listener failed: " + e);
                    }
                }
            }
        });
    }

    /** The content of a blob this store holds, null when it holds none with that digest. */
    byte[] readBlob(String digest) {
        synchronized (OPEN) {
            File file = blobFile(digest);
            try {
                return file.isFile() ? unseal(key, Files.readAllBytes(file.toPath())) : null;
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Cannot read a blob of " + name, e);
            }
        }
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("Database " + name + " is closed");
        }
    }

    private File docFile(String id) {
        // '.' too is encoded, so no id gives "." or ".."
        return new File(store, "docs/" + URLEncoder.encode(id, StandardCharsets.UTF_8).replace(".", "%2E"));
    }

    private File blobFile(String digest) {
        return new File(store, "blobs/" + digest.substring(digest.indexOf('-') + 1).replace('/', '_').replace('+', '-'));
    }

    private Map<String, Object> readStored(File file) {
        try {
            return JSON.readValue(unseal(key, Files.readAllBytes(file.toPath())), new TypeReference<Map<String, Object>>() { });
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot read " + file.getName() + " of " + name, e);
        }
    }

    /** Properties as stored: each blob becomes its description, and is added to the list. */
    private static Object toJson(Object value, List<Blob> blobs) {
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            blobs.add(blob);
            Map<String, Object> description = new LinkedHashMap<>();
            description.put("@type", "blob");
            description.put("content_type", blob.getContentType());
            description.put("digest", blob.getDigest());
            return description;
        }
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> result.put(String.valueOf(k), toJson(v, blobs)));
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            ((List<?>) value).forEach(item -> result.add(toJson(item, blobs)));
            return result;
        }
        return value;
    }

    /** The reverse of {@link #toJson}: blob descriptions become blobs read from this store. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fromJson(Object body) {
        return (Map<String, Object>) restoreBlobs(body);
    }

    private Object restoreBlobs(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if ("blob".equals(map.get("@type"))) {
                return new Blob((String) map.get("content_type"), (String) map.get("digest"), this);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(String.valueOf(k), restoreBlobs(v)));
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            ((List<?>) value).forEach(item -> result.add(restoreBlobs(item)));
            return result;
        }
        return value;
    }

    /** Replaces the file in one step, so a reader sees the old content or the new. */
    private void write(File file, byte[] content) throws IOException {
        Path temp = Files.createTempFile(store.toPath(), "write", ".tmp");
        Files.write(temp, content);
        Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static byte[] seal(SecretKeySpec key, byte[] plain) {
        if (key == null) {
            return plain;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] unseal(SecretKeySpec key, byte[] sealed) throws GeneralSecurityException {
        if (key == null) {
            return sealed;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, IV_LENGTH));
        return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
    }
}
