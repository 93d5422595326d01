/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Binary content held by a document property. A new blob holds its bytes until a database saves
 * it; from then on the content is read from that database's files, so each
 * {@link #getContentStream()} gives a fresh stream.
 */
public final class Blob {
    private final String contentType;
    /** "sha1-" and the Base64 SHA-1 of the content. */
    private final String digest;
    private byte[] content;
    private Database database;

    public Blob(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content.clone();
        this.digest = digestOf(this.content);
    }

    /** Reads the content at the URL now. */
    public Blob(String contentType, URL url) throws IOException {
        this(contentType, read(url));
    }

    /** A blob of a stored document, whose content the database keeps. */
    Blob(String contentType, String digest, Database database) {
        this.contentType = contentType;
        this.digest = digest;
        this.database = database;
    }

    private static byte[] read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    static String digestOf(byte[] content) {
        try {
            return "sha1-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getContentType() {
        return contentType;
    }

    /** A new stream over the content; null when the database no longer holds it. */
    public InputStream getContentStream() {
        byte[] bytes = content();
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    String getDigest() {
        return digest;
    }

    synchronized byte[] content() {
        return content != null ? content : database.readBlob(digest);
    }

    /** Called once the database has written the content: it is read from there from now on. */
    synchronized void storedIn(Database database) {
        if (this.database == null) {
            this.database = database;
            content = null;
        }
    }
}
