/*
 * Turns strings into URLs and pulls the body out of a raw response stream. toURL rethrows a
 * malformed string as an unchecked RuntimeException that carries the input, and StaticMethods
 * forwards to one shared NetUtil instance.
 */
package com.ge.dig.sws.grid.util;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class NetUtil {

    public URL toURL(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Tried to make a URL from an invalid URL string [" + urlString + "]", e);
        }
    }
    
    /**
     * Skips everything up to the first empty line (two consecutive '\n')
     * and returns the rest of the stream as a string.
     */
    public String getBody(InputStream inputStream) {
        try {
            int prevChar = -1;
            // Bytes are consumed one at a time, so after the loop the stream sits just past the
            // second newline. An IOException is logged and whatever remains is still read. If no
            // blank line occurs, the whole stream is consumed and the result is an empty string.
            int theChar = inputStream.read();
            while (theChar != -1) {
                if (prevChar == 10 && theChar == 10) {
                    break;
                }
                prevChar = theChar;
                theChar = inputStream.read();
            }
        } catch (IOException e) {
            IxnozoSDKLogger.error(this.getClass().getName(), e.getLocalizedMessage());
        }
        return new StreamUtils().asString(inputStream);
    }

    /**
     * Static access to {@link NetUtil#toURL(String)}.
     */
    public static class StaticMethods {
        static NetUtil netUtil = new NetUtil();

        public static URL toURL(String urlString) {
            return netUtil.toURL(urlString);
        }
    }

}
