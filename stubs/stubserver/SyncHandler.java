/*
 * Stand-in for the sync server that Couchbase Lite replication talks to, which can't be had here.
 * It serves the documents of a data folder to the replicator of the Couchbase Lite stand-in
 * (stubs/com/couchbase/lite) and keeps what that replicator pushes in memory.
 */
package stubserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * The sync server. Paths are relative to the context the handler is mounted on; every request
 * needs the cookie SyncGatewaySession holding a session the given check accepts, else 401.
 * <ul>
 * <li>{@code GET <db>/_changes?since=<checkpoint>&channels=a,b}: {"results": [document, ...],
 * "last_seq": checkpoint}, the documents changed since the checkpoint (all of them without one)
 * that are in one of the channels (a document without "channels" goes to every pull; no channels
 * asked: all documents). Each is its JSON with "_id" and "_attachments" {name: {content_type,
 * length, digest}}, digest being "sha1-" and the Base64 SHA-1 of the content.</li>
 * <li>{@code GET <db>/<docid>/<name>}: the attachment's bytes.</li>
 * <li>{@code PUT <db>/<docid>}: a pushed document, its JSON with "_attachments" {name:
 * {content_type, data (Base64)}}; kept in memory and served like the others from then on, until
 * its file in the data folder changes.</li>
 * </ul>
 * Data folder: {@code <dataDir>/<db>/<docid>.json} is a document's JSON, its attachments are the
 * files of {@code <dataDir>/<db>/<docid>/}, typed by the JSON's "_attachments" {name:
 * {content_type}} or else guessed from the name. A document's sequence is given when it is first
 * seen or its files change, so edits to the folder are pulled at the next poll.
 */
public final class SyncHandler implements HttpHandler {
    private static final String SESSION_COOKIE = "SyncGatewaySession";

    private final File dataDir;
    private final Predicate<String> sessionValid;
    private final ObjectMapper json = new ObjectMapper();
    /** Tells this server's checkpoints from those of an earlier one, whose sequences differ. */
    private final String epoch = Long.toString(System.currentTimeMillis(), 36);
    private long sequence;
    /** Per database, the documents served, by id. */
    private final Map<String, Map<String, Served>> databases = new HashMap<>();
    /** Per database, the fingerprint of each document's files when last read. */
    private final Map<String, Map<String, String>> fingerprints = new HashMap<>();

    private static final class Served {
        long sequence;
        boolean fromFile;
        Map<String, Object> body;
        Map<String, Attachment> attachments = new TreeMap<>();
    }

    private static final class Attachment {
        String contentType;
        byte[] content;
        String digest;
    }

    public SyncHandler(File dataDir, Predicate<String> sessionValid) {
        this.dataDir = dataDir;
        this.sessionValid = sessionValid;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!sessionValid.test(cookie(exchange))) {
                send(exchange, 401, "application/json", "{\"error\":\"Unauthorized\",\"reason\":\"Login required\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
            List<String> parts = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
                }
            }
            if (parts.isEmpty() || parts.stream().anyMatch(part -> part.equals("..") || part.contains("/") || part.contains("\\"))) {
                send(exchange, 400, "text/plain", "Bad path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String method = exchange.getRequestMethod();
            synchronized (this) {
                Map<String, Served> documents = scan(parts.get(0));
                if (method.equals("GET") && parts.size() == 2 && parts.get(1).equals("_changes")) {
                    changes(exchange, documents);
                } else if (method.equals("GET") && parts.size() == 3) {
                    Served document = documents.get(parts.get(1));
                    Attachment attachment = document == null ? null : document.attachments.get(parts.get(2));
                    if (attachment == null) {
                        send(exchange, 404, "text/plain", "No such attachment".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, attachment.contentType, attachment.content);
                    }
                } else if (method.equals("PUT") && parts.size() == 2) {
                    documents.put(parts.get(1), pushed(exchange.getRequestBody().readAllBytes()));
                    send(exchange, 201, "application/json", json.writeValueAsBytes(Map.of("ok", true, "id", parts.get(1))));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void changes(HttpExchange exchange, Map<String, Served> documents) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String since = query.getOrDefault("since", "");
        long after = since.startsWith(epoch + "-") ? Long.parseLong(since.substring(epoch.length() + 1)) : 0;
        String channelList = query.getOrDefault("channels", "");
        List<String> channels = channelList.isEmpty() ? Collections.emptyList() : Arrays.asList(channelList.split(","));

        List<Map.Entry<String, Served>> changed = new ArrayList<>();
        for (Map.Entry<String, Served> entry : documents.entrySet()) {
            Object docChannels = entry.getValue().body.get("channels");
            boolean inChannels = channels.isEmpty() || !(docChannels instanceof List)
                    || ((List<?>) docChannels).stream().anyMatch(channels::contains);
            if (entry.getValue().sequence > after && inChannels) {
                changed.add(entry);
            }
        }
        changed.sort(Comparator.comparingLong(entry -> entry.getValue().sequence));
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map.Entry<String, Served> entry : changed) {
            Map<String, Object> document = new LinkedHashMap<>(entry.getValue().body);
            document.put("_id", entry.getKey());
            Map<String, Object> attachments = new LinkedHashMap<>();
            entry.getValue().attachments.forEach((name, attachment) -> attachments.put(name,
                    Map.of("content_type", attachment.contentType, "length", attachment.content.length, "digest", attachment.digest)));
            if (!attachments.isEmpty()) {
                document.put("_attachments", attachments);
            }
            results.add(document);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        answer.put("last_seq", epoch + "-" + sequence);
        send(exchange, 200, "application/json", json.writeValueAsBytes(answer));
    }

    /** The documents of a database, after reading the files that are new or changed. */
    @SuppressWarnings("unchecked")
    private Map<String, Served> scan(String database) throws IOException {
        Map<String, Served> documents = databases.computeIfAbsent(database, name -> new HashMap<>());
        Map<String, String> seen = fingerprints.computeIfAbsent(database, name -> new HashMap<>());
        File folder = new File(dataDir, database);
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        Set<String> ids = new HashSet<>();
        for (File file : files == null ? new File[0] : files) {
            String id = file.getName().substring(0, file.getName().length() - ".json".length());
            ids.add(id);
            File attachmentFolder = new File(folder, id);
            File[] attachmentFiles = attachmentFolder.listFiles(File::isFile);
            StringBuilder fingerprint = new StringBuilder(file.lastModified() + ":" + file.length());
            for (File attachment : attachmentFiles == null ? new File[0] : attachmentFiles) {
                fingerprint.append('/').append(attachment.getName()).append(':').append(attachment.lastModified()).append(':').append(attachment.length());
            }
            if (fingerprint.toString().equals(seen.get(id))) {
                continue;
            }
            seen.put(id, fingerprint.toString());
            Served document = new Served();
            document.fromFile = true;
            document.body = json.readValue(file, new TypeReference<Map<String, Object>>() { });
            Object described = document.body.remove("_attachments");
            document.body.remove("_id");
            document.body.remove("_rev");
            for (File attachmentFile : attachmentFiles == null ? new File[0] : attachmentFiles) {
                Object description = described instanceof Map ? ((Map<String, Object>) described).get(attachmentFile.getName()) : null;
                Object contentType = description instanceof Map ? ((Map<String, Object>) description).get("content_type") : null;
                if (contentType == null) {
                    contentType = URLConnection.guessContentTypeFromName(attachmentFile.getName());
                }
                document.attachments.put(attachmentFile.getName(), attachment(
                        contentType != null ? contentType.toString() : "application/octet-stream", Files.readAllBytes(attachmentFile.toPath())));
            }
            document.sequence = ++sequence;
            documents.put(id, document);
        }
        // A document whose file is gone is no longer served (a pushed one stays)
        seen.keySet().retainAll(ids);
        documents.entrySet().removeIf(entry -> entry.getValue().fromFile && !ids.contains(entry.getKey()));
        return documents;
    }

    @SuppressWarnings("unchecked")
    private Served pushed(byte[] body) throws IOException {
        Served document = new Served();
        document.body = json.readValue(body, new TypeReference<Map<String, Object>>() { });
        Object attachments = document.body.remove("_attachments");
        document.body.remove("_id");
        document.body.remove("_rev");
        if (attachments instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) attachments).entrySet()) {
                Map<String, Object> description = (Map<String, Object>) entry.getValue();
                document.attachments.put(entry.getKey(), attachment((String) description.get("content_type"),
                        Base64.getDecoder().decode((String) description.get("data"))));
            }
        }
        document.sequence = ++sequence;
        return document;
    }

    private static Attachment attachment(String contentType, byte[] content) {
        Attachment attachment = new Attachment();
        attachment.contentType = contentType;
        attachment.content = content;
        try {
            attachment.digest = "sha1-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return attachment;
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
