/*
 * Reads streams into strings, turns strings into byte streams, and copies one stream into another.
 * Every read goes through one 2 KB buffer held by the instance and reused across calls.
 */
package com.ge.dig.sws.grid.util;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class StreamUtils {
    private static final int KILOBYTE = 1024;
    private final byte[] buffer = new byte[2 * KILOBYTE];
    
    public String asString(InputStream source) {
        return asString(source, Charset.defaultCharset());
    }
    
    public String asString(InputStream source, Charset charset) {
        final StringBuilder sb = new StringBuilder();
        try {
            // A read error is logged and the text decoded so far is returned instead of thrown;
            // the source is not closed here.
            int bytesRead = source.read(buffer);
            while (bytesRead != -1) {
                sb.append(new String(buffer, 0, bytesRead, charset));
                bytesRead = source.read(buffer);
            }
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Error copying source stream to destination string.", e);
        }
        return sb.toString();
    }
    
    public InputStream asStream(String source) {
        // Encodes with the platform default charset, the same one the one-argument asString
        // decodes with.
        return new ByteArrayInputStream(source.getBytes());    
    }

    /**
     * Both streams are closed on every path, so callers must not reuse them. A copy error is
     * logged and thrown; a close error is only logged.
     */
    public void copyStream(InputStream source, OutputStream destination) throws IOException {
        try {
            int bytesRead = source.read(buffer);
            while (bytesRead != -1) {
                destination.write(buffer, 0, bytesRead);
                bytesRead = source.read(buffer);
            }
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Error copying source stream to destination output stream.", e);
            throw e;
        } finally {
            try {
                // Nesting the closes makes the destination close even when closing the source
                // throws.
                try {
                    source.close();
                } finally {
                    destination.close();
                }
            } catch (IOException e) {
                IxnozoSDKLogger.error(this, "Unable to close streams");
            }
        }
    }
}
