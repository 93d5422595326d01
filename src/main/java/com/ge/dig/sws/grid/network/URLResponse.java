package com.ge.dig.sws.grid.network;

import com.ge.dig.sws.grid.enums.HTTPHeader;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for HTTP response information.
 */
public class URLResponse {
    /**
     * Stays null until a body is set; 304 handling and a null body set an empty array instead, so
     * body() then returns "" rather than null.
     */
    private byte[] data;
    private InputStream inputStream;
    private URLOutputStream outputStream = new URLOutputStream();
    private Map<String, List<String>> headers;
    private boolean isOpen = true;
    private String encoding = "UTF-8";
    private Integer statusCode;

    // ---------------------------------------
    // MARK: - Initialization
    // ---------------------------------------
    /**
     * Initialize a response to be returned to the browser.
     */
    public URLResponse() {
        try {
            // The input stream is built over this response's own output stream, so bytes written
            // through the body setters are what bodyInputStream() hands out.
            initialize(new URLInputStream(outputStream), 200, new HashMap<String, List<String>>());
        } catch (Exception e) {
            IxnozoSDKLogger.error(this, "Could not establish output stream for the given response.", e);
        }
    }

    /**
     * Initialize a response read from the network.
     *
     * @param inStream   The InputStream from which the response was created.
     * @param statusCode The status code of the response.
     * @param headers The Map of HTTP headers included with the response.
     */
    public URLResponse(InputStream inStream, int statusCode, Map<String, List<String>> headers) {
        // Copies the caller's map, so headers added later never reach it. A null map throws a
        // NullPointerException here.
        initialize(inStream, statusCode, new LinkedHashMap<>(headers));
    }

    private void initialize(InputStream inStream, int statusCode, Map<String, List<String>> headers) {
        this.inputStream = inStream;
        this.headers = headers;
        setStatusCode(statusCode);
        // Every response gets a Server header, and it overwrites any Server value already in the
        // map.
        addHeader(HTTPHeader.Server.getValue(), Collections.singletonList("IxnozoMobile"));
    }

    /**
     * Initialize and return a copy of the given response.
     * Copies do not allow streaming.  The response body is shared with the original in memory.
     * @param resource Response object to copy.
     */
    public URLResponse(URLResponse resource) {
        this();
        if (resource == null) {
            return;
        }

        // Assigned directly, bypassing setStatusCode, so the status-line header comes from the
        // copied headers and is not rebuilt.
        statusCode = resource.statusCode;
        // The array is shared. Writing into bodyAsData() of either object changes both, until
        // appendBody replaces it with a fresh array.
        data = resource.data;
        // getHeaders() on the source may first add Content-Type and Content-Length to the source
        // itself.
        setHeaders(resource.getHeaders());
    }

    // ---------------------------------------
    // MARK: - Accessors
    // ---------------------------------------
    public int statusCode() {
        // Unboxing throws a NullPointerException if setStatusCode(null) was called.
        return statusCode;
    }

    public String statusPhrase() {
        return getStatusString(statusCode());
    }

    public String contentType() {
        List<String> contentTypeValues = getHeaders().get(HTTPHeader.ContentType.getValue());
        if (contentTypeValues != null && contentTypeValues.size() > 0) {
            return contentTypeValues.get(0);
        }

        // Reached only when Content-Type is present with a null or empty list, because
        // getHeaders() adds the header when it is absent.
        return ContentType.Text.toString();
    }

    public String encoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
        // The status line is stored under the Null header key and replaced on every call. For
        // example, 404 gives "HTTP/1.1 404 Not Found".
        removeHeader(HTTPHeader.Null.getValue());
        addHeader(HTTPHeader.Null.getValue(), Collections.singletonList("HTTP/1.1 " + getStatusString(statusCode)));

        if (statusCode != null && this.statusCode() == 304) {
            // 304 responses carry an empty body.
            this.emptyTheBody();
        }
    }

    private void emptyTheBody() {
        data = new byte[0];
    }

    /**
     * @return An InputStream containing all response data that has been sent to this
     * in an output stream.
     */
    public InputStream bodyInputStream() {
        return inputStream;
    }

    private String getStatusString(Integer currentStatusCode) {
        // An unlisted code gives "418 ???", and a null code gives "null ???".
        String string = currentStatusCode + " ";
        int statusCode = currentStatusCode == null ? -1 : currentStatusCode;
        switch (statusCode) {
            case 200:
                string += "OK";
                break;
            case 201:
                string += "Created";
                break;
            case 302:
                string += "Found";
                break;
            case 307:
                string += "Temporary Redirect";
                break;
            case 400:
                string += "Bad Request";
                break;
            case 401:
                string += "Unauthorized";
                break;
            case 403:
                string += "Forbidden";
                break;
            case 404:
                string += "Not Found";
                break;
            case 405:
                string += "Method Not Allowed";
                break;
            case 409:
                string += "Conflict";
                break;
            case 500:
                string += "Internal Server Error";
                break;
            case 501:
                string += "Not Implemented";
                break;
            case 504:
                string += "Gateway Timeout";
                break;
            case 505:
                string += "HTTP Version Not Supported";
                break;
            default:
                string += "???";
        }
        return string;
    }

    /**
     * Set the response body as JSON.
     * Note: This will replace the existing response body.
     *
     * @param json The JSON information to write to the response body
     */
    public void setBodyAsJson(JSONObject json) {
        if (json != null) {
            this.setBodyAsString(json.toString());
        }
    }

    /**
     * Set the response body from a Map's JSON data.
     * Note: This will replace the existing response body.
     *
     * @param dictionary The Map of information to write to the response body
     */
    @SuppressWarnings("rawtypes")
    public void setBodyAsMap(Map dictionary) {
        this.setBodyAsJson(new JSONObject(dictionary));
    }

    /**
     * Set the response body from a String.
     * Note: This will replace the existing response body.
     *
     * @param string The String information to write to the response body
     */
    public void setBodyAsString(String string) {
        if (string != null) {
            // getBytes() uses the platform default charset; the encoding field is not consulted.
            this.setBodyAsString(string.getBytes());
        }
    }

    /**
     * Set the response body from a Byte Array.
     * Note: This will replace the existing response body.
     *
     * @param byteArray The byte array information to write to the response body
     */
    public void setBodyAsString(byte[] byteArray) {
        //a 304 response or null data leaves the body empty
        if (this.statusCode() == 304 || byteArray == null) {
            this.emptyTheBody();
        } else {
            this.data = byteArray;
        }

        // The stream is append-only. Replacing the body still adds these bytes after everything
        // written earlier, so the stream and data can differ.
        if (this.data != null) {
            writeDataToStream(this.data);
        }
    }

    /**
     * Returns null when both sides are null or empty, and otherwise always a new array. For
     * example, 3 bytes plus 2 bytes gives 5.
     */
    private byte[] concatByteArrays(byte[] left, byte[] right) {
        int leftNonNullLen = left == null ? 0 : left.length;
        int rightNonNullLen = right == null ? 0 : right.length;
        if (leftNonNullLen == 0 && rightNonNullLen == 0) {
            return null;
        }
        if (leftNonNullLen == 0) {
            return right.clone();
        }
        if (rightNonNullLen == 0) {
            return left.clone();
        }
        byte[] concat = new byte[leftNonNullLen + rightNonNullLen];
        System.arraycopy(left, 0, concat, 0, leftNonNullLen);
        System.arraycopy(right, 0, concat, leftNonNullLen, rightNonNullLen);
        return concat;
    }

    /**
     * Appends the passed data to any existing data in the response body.
     *
     * @param bodyData The byte array information to append to the response body
     */
    public void appendBody(byte[] bodyData) {

        // Appending nothing to a null or empty body leaves data null. The 304 rule is not applied
        // here.
        this.data = this.concatByteArrays(this.data, bodyData);

        writeDataToStream(bodyData);
    }

    private void writeDataToStream(byte[] bodyData) {
        if (bodyData == null) return;

        try {
            outputStream.write(bodyData);
            // Flushed on every write so a reader of bodyInputStream() sees the bytes without
            // waiting for close().
            outputStream.flush();
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Could not write data to stream!  Exception: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * @return The response's body, or null if no body has been set.
     */
    public String body() {
        if (data == null) {
            return null;
        }
        return new String(data);
    }

    /**
     * @return The response's body, or null if no body has been set.
     */
    public byte[] bodyAsData() {
        return data;
    }

    /**
     * @return JSONObject representation of response body, if able to be parsed.  Otherwise, returns null.
     */
    public JSONObject bodyAsJson() {
        String json = body();
        if (json == null) {
            return null;
        } else {
            try {
                return new JSONObject(json);
            } catch (JSONException exception) {
                IxnozoSDKLogger.debug(this, "Cannot parse body as JSON but this could be ok");
            }
            return null;
        }
    }

    /**
     * @return Response's HTTP headers
     */
    public Map<String, List<String>> getHeaders() {
        // Content-Type and Content-Length are added once, on the first call, and then kept. Later
        // body changes do not update them. Only a JSON object counts as JSON; an array gets Text.
        if (!containsHeader(HTTPHeader.ContentType.getValue())) {
            boolean isJson = false;
            try {
                isJson = (this.bodyAsJson() != null);
            } catch (Exception exception) {
                //swallowed
            }
            this.setContentType(isJson ? ContentType.JSON : ContentType.Text);
        }

        if (!containsHeader(HTTPHeader.ContentLength.getValue())) {
            // A null body gives "0".
            this.setContentLength(this.data);
        }
        return headers;
    }

    /**
     * @return Response headers as a <String, String> Map
     */
    public Map<String, String> getFlatHeaders() {
        Map<String, List<String>> headerLists = this.getHeaders();

        if (headerLists == null) {
            return null;
        }

        Map<String, String> headerMap = new HashMap<>(headerLists.size());
        for (String headerName : headerLists.keySet()) {
            List<String> headerValueList = headerLists.get(headerName);
            // Multiple values are joined with ",". The result is an unmodifiable snapshot, and
            // later header changes do not show in it.
            headerMap.put(headerName, ListUtil.separateListByDelimiter(headerValueList, ","));
        }

        return Collections.unmodifiableMap(headerMap);
    }

    /**
     * Add header to the response.
     *
     * @param name  Name of the header.
     * @param value List of value(String) for the header.
     */
    public void addHeader(String name, List<String> value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // Replaces any earlier values under the same name instead of merging them.
        headers.put(name, value);
    }

    /**
     * Add set of headers to the response.
     *
     * @param headers Headers in a Map format.
     */
    public void addHeaders(Map<String, List<String>> headers) {
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        // Same-name entries are overwritten. A null map throws a NullPointerException.
        this.headers.putAll(headers);
    }

    /**
     * Remove a header from the response
     *
     * @param header Name of the header to remove
     */
    void removeHeader(String header) {
        if (header != null && headers != null) {
            headers.remove(header);
        }
    }

    /**
     * Set the headers to the response.
     *
     * @param newHeaders Headers in a Map format.
     */
    public void setHeaders(Map<String, List<String>> newHeaders) {
        if (newHeaders == null) {
            headers = new LinkedHashMap<>();
        } else {
            headers = new LinkedHashMap<>(newHeaders);
        }
    }

    private boolean containsHeader(String headerName) {
        if (headers == null) {
            return false;
        }
        return headers.containsKey(headerName);
    }

    /**
     * @return JSONArray representation of response body, if able to be parsed.  Otherwise, returns an empty JSONArray.
     */
    public JSONArray bodyAsJsonArray() {
        try {
            String json = body();
            if (json != null) {
                return new JSONArray(json);
            }
        } catch (JSONException exception) {
            IxnozoSDKLogger.error(this, "Cannot parse body as JSON", exception);
        }

        return new JSONArray();
    }

    /**
     * Flush and close the response stream
     */
    public void close() {
        // Cleared first, so isOpen() reports false even if flush or close fails.
        isOpen = false;
        try {
            //might be buffered - flush the stream before closing it
            outputStream.flush();
        } catch (IOException e) {
            IxnozoSDKLogger.warning(this, "Could not flush stream!", e);
        }

        try {
            outputStream.close();
        } catch (Exception e) {
            IxnozoSDKLogger.error(this, "Failed to close response output stream.  Stream may think there is more data when the connection is closed.", e);
        }
    }

    /**
     * Whether the response is open or already closed.
     *
     * @return whether the response is open or already closed.
     */
    public boolean isOpen() {
        return isOpen;
    }

    private void setContentLength(byte[] data) {
        int datLen = data == null ? 0 : data.length;
        addHeader(HTTPHeader.ContentLength.getValue(), Collections.singletonList("" + datLen));
    }

    private void setContentType(ContentType contentType) {
        addHeader(HTTPHeader.ContentType.getValue(), Collections.singletonList(contentType.toString()));
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (!(obj instanceof URLResponse)) {
            return false;
        }
        URLResponse response = (URLResponse) obj;
        if ((this.statusCode == null && response.statusCode != null) || (this.statusCode != null && !this.statusCode.equals(response.statusCode))) {
            equal = false;
        } else if ((this.headers == null && response.headers != null) || (this.headers != null && !this.headers.equals(response.headers))) {
            equal = false;
        } else if (!Arrays.equals(this.data, response.data)) {
            equal = false;
        } else if (this.isOpen != response.isOpen) {
            equal = false;
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Matches equals: body bytes are hashed by content. Encoding and streams are left out of
        // both. The hash changes whenever the response is mutated.
        return Arrays.hashCode(new Object[] {
                this.statusCode, this.headers, Arrays.hashCode(this.data), this.isOpen
        });
    }
}
