/*
 * Stand-in for the tile synchronization server, which can't be had here. It serves the two
 * endpoints the app's tile sync calls, under /service/tiles/ with an optional GIS segment
 * (/service/tiles/[<gis>/]subareas and .../files), from a data folder laid out as
 *   <dataDir>/<gis>/<subareaId>/<seq>/...
 * where each numbered seq folder holds what changed at that seq: plain files (search_*.sql, one
 * statement a line) and folders whose files become one nested zip each (tile_<x>_<y>/ holds the
 * tiles the app stores under that tile database). A sync file covers the seqs after the client's
 * seq up to the newest one and is built from these files on each request: its name is
 * <gis>.<subareaId>.<fromSeq>-<toSeq>.zip, a .sql seen in several seqs is joined in seq order, a
 * later file replaces an earlier one, and a full file (from seq 0) adds an empty .db beside each
 * .sql (a zero-length file is an empty SQLite database, which the .sql then fills). Sizes, MD5s,
 * seqs and extracted sizes are computed from the files. Without a GIS segment a subarea is looked
 * up in the GIS folders in name order.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TileHandler implements HttpHandler {
    private static final Pattern SYNC_FILE = Pattern.compile("([^./\\\\]+)\\.([^./\\\\]+)\\.(\\d{1,18})-(\\d{1,18})\\.zip");
    /** Entry time of every generated zip, so the same files always give the same bytes. */
    private static final long ENTRY_TIME = 1577836800000L;

    private final File dataDir;

    /** @param dataDir the tile data folder, e.g. stubs/data/tiles */
    public TileHandler(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath()
                .substring(exchange.getHttpContext().getPath().length()).split("/");
        String gis = path.length == 2 ? path[0] : null;
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "");
        } else if (path.length > 2 || gis != null && !validName(gis)) {
            StubServer.send(exchange, 404, "text/plain", "");
        } else if (path[path.length - 1].equals("subareas")) {
            subareas(exchange, gis);
        } else if (path[path.length - 1].equals("files")) {
            files(exchange);
        } else {
            StubServer.send(exchange, 404, "text/plain", "");
        }
    }

    /** ids and seqs are parallel lists; ids the server doesn't hold are left out. */
    private void subareas(HttpExchange exchange, String gis) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String ids = query.get("ids");
        String[] seqs = query.getOrDefault("seqs", "").split(",");
        if (ids == null || ids.isEmpty()) {
            StubServer.send(exchange, 400, "text/plain", "ids missing");
            return;
        }
        StringBuilder json = new StringBuilder("{\"subareas\":[");
        Set<String> done = new LinkedHashSet<>();
        String[] idList = ids.split(",");
        for (int i = 0; i < idList.length; i++) {
            long clientSeq;
            try {
                clientSeq = i < seqs.length && !seqs[i].isEmpty() ? Long.parseLong(seqs[i]) : 0;
            } catch (NumberFormatException e) {
                StubServer.send(exchange, 400, "text/plain", "bad seq " + seqs[i]);
                return;
            }
            File subarea = findSubarea(gis, idList[i]);
            if (subarea != null && done.add(idList[i])) {
                json.append(done.size() > 1 ? "," : "").append(subareaJson(subarea, clientSeq));
            }
        }
        StubServer.send(exchange, 200, "application/json", json.append("]}").toString());
    }

    /**
     * Full from seq 0 (or a seq the server is behind), delta after it; a subarea already at the
     * newest seq is a delta without files. A sync file that can't be built is still listed, with
     * size 0, no checksum and the reason in statusMessage; the files endpoint then marks it .error.
     */
    private String subareaJson(File subarea, long clientSeq) {
        TreeSet<Long> seqs = seqs(subarea);
        long max = seqs.last();
        long from = clientSeq > 0 && clientSeq <= max ? clientSeq : 0;
        String name = subarea.getParentFile().getName() + "." + subarea.getName() + "." + from + "-" + max + ".zip";
        String message = from == max ? "up to date at seq " + max
                : (from == 0 ? "full" : "delta from seq " + from) + " to seq " + max;
        String files = "";
        long extractedSize = 0;
        try {
            extractedSize = new Content(subarea, 0, max).size();
            if (from < max) {
                byte[] bytes = new Content(subarea, from, max).zip();
                files = fileJson(name, bytes.length, md5(bytes));
            }
        } catch (IOException e) {
            message = "sync file " + name + " can't be built: " + e;
            files = fileJson(name, 0, "");
        }
        return "{\"subareaId\":\"" + esc(subarea.getName()) + "\",\"statusCode\":\"" + (from == 0 ? "full" : "delta")
                + "\",\"statusMessage\":\"" + esc(message) + "\",\"seq\":" + max + ",\"extractedSize\":" + extractedSize
                + ",\"timeStamp\":" + lastModified(subarea, max) + ",\"files\":[" + files + "]}";
    }

    private static String fileJson(String name, long size, String checksum) {
        return "{\"filename\":\"" + esc(name) + "\",\"downloadSize\":" + size + ",\"checksum\":\"" + checksum + "\"}";
    }

    /** One zip under a fresh name holding each requested sync file, or <name>.error with the reason. */
    private void files(HttpExchange exchange) throws IOException {
        String names = StubServer.query(exchange).get("filenames");
        if (names == null) {
            StubServer.send(exchange, 400, "text/plain", "filenames missing");
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(body)) {
            for (String name : new LinkedHashSet<>(Arrays.asList(names.split(",")))) {
                if (name.isEmpty()) {
                    continue;
                }
                try {
                    byte[] bytes = syncFile(name);
                    put(zip, name, bytes);
                } catch (IOException | RuntimeException e) {
                    put(zip, name + ".error", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename=\"sync-" + UUID.randomUUID() + ".zip\"");
        StubServer.send(exchange, 200, "application/zip", body.toByteArray());
    }

    private byte[] syncFile(String name) throws IOException {
        Matcher m = SYNC_FILE.matcher(name);
        if (!m.matches()) {
            throw new FileNotFoundException("no such sync file " + name);
        }
        File subarea = new File(new File(dataDir, m.group(1)), m.group(2));
        long from = Long.parseLong(m.group(3));
        long to = Long.parseLong(m.group(4));
        if (from >= to || !seqs(subarea).contains(to)) {
            throw new FileNotFoundException("no such sync file " + name);
        }
        return new Content(subarea, from, to).zip();
    }

    private File findSubarea(String gis, String id) {
        if (!validName(id)) {
            return null;
        }
        File[] gisDirs = gis != null ? new File[] {new File(dataDir, gis)} : sorted(dataDir);
        for (File gisDir : gisDirs) {
            File subarea = new File(gisDir, id);
            if (gisDir.isDirectory() && !seqs(subarea).isEmpty()) {
                return subarea;
            }
        }
        return null;
    }

    private static boolean validName(String name) {
        return !name.isEmpty() && !name.contains(".") && !name.contains("/") && !name.contains("\\");
    }

    private static TreeSet<Long> seqs(File subarea) {
        TreeSet<Long> seqs = new TreeSet<>();
        for (File child : sorted(subarea)) {
            if (child.isDirectory() && child.getName().matches("\\d{1,18}") && Long.parseLong(child.getName()) > 0) {
                seqs.add(Long.parseLong(child.getName()));
            }
        }
        return seqs;
    }

    /** Time the subarea's data up to seq was last changed. */
    private static long lastModified(File subarea, long seq) {
        long time = 0;
        for (long s : seqs(subarea).headSet(seq, true)) {
            time = Math.max(time, lastModifiedIn(new File(subarea, Long.toString(s))));
        }
        return time;
    }

    private static long lastModifiedIn(File file) {
        long time = file.lastModified();
        for (File child : sorted(file)) {
            time = Math.max(time, lastModifiedIn(child));
        }
        return time;
    }

    /** Children without hidden files, in name order; none for a file or a missing folder. */
    private static File[] sorted(File dir) {
        File[] children = dir.listFiles(f -> !f.getName().startsWith("."));
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        return children;
    }

    /** What a sync file covering the seqs after from up to to holds. */
    private static final class Content {
        final Map<String, byte[]> files = new TreeMap<>();
        final Map<String, Map<String, byte[]>> folders = new TreeMap<>();

        Content(File subarea, long from, long to) throws IOException {
            for (long seq : seqs(subarea).subSet(from, false, to, true)) {
                for (File child : sorted(new File(subarea, Long.toString(seq)))) {
                    String name = child.getName();
                    if (child.isDirectory()) {
                        Map<String, byte[]> folder = folders.computeIfAbsent(name, k -> new TreeMap<>());
                        for (File file : sorted(child)) {
                            folder.put(file.getName(), Files.readAllBytes(file.toPath()));
                        }
                    } else if (name.endsWith(".sql") && files.containsKey(name)) {
                        files.put(name, joinLines(files.get(name), Files.readAllBytes(child.toPath())));
                    } else {
                        files.put(name, Files.readAllBytes(child.toPath()));
                    }
                }
            }
            if (from == 0) {
                for (String name : files.keySet().toArray(new String[0])) {
                    if (name.endsWith(".sql")) {
                        files.putIfAbsent(name.substring(0, name.length() - 4) + ".db", new byte[0]);
                    }
                }
            }
        }

        /** Bytes of the plain files the client extracts. */
        long size() {
            long size = files.values().stream().mapToLong(b -> b.length).sum();
            for (Map<String, byte[]> folder : folders.values()) {
                size += folder.values().stream().mapToLong(b -> b.length).sum();
            }
            return size;
        }

        byte[] zip() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    put(zip, file.getKey(), file.getValue());
                }
                for (Map.Entry<String, Map<String, byte[]>> folder : folders.entrySet()) {
                    ByteArrayOutputStream inner = new ByteArrayOutputStream();
                    try (ZipOutputStream innerZip = new ZipOutputStream(inner)) {
                        for (Map.Entry<String, byte[]> file : folder.getValue().entrySet()) {
                            put(innerZip, file.getKey(), file.getValue());
                        }
                    }
                    put(zip, folder.getKey() + ".zip", inner.toByteArray());
                }
            }
            return out.toByteArray();
        }
    }

    private static byte[] joinLines(byte[] first, byte[] second) {
        boolean newline = first.length == 0 || first[first.length - 1] == '\n';
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, first.length);
        if (!newline) {
            out.write('\n');
        }
        out.write(second, 0, second.length);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ENTRY_TIME);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
