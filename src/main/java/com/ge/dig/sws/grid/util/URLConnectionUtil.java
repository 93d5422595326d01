package com.ge.dig.sws.grid.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for reading HttpURLConnection results.
 */
public final class URLConnectionUtil {

    private URLConnectionUtil() {
    }

    /**
     * Reads the whole response body as UTF-8 and closes the stream. Sends the request if it has
     * not been sent yet; an error status throws as getInputStream() does.
     */
    public static String connectionResponseToString(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
