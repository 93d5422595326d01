/*
 * Stores, reads and deletes JSON documents over HTTP under the /cdb/~/ path, building each
 * connection with PmapiConnectionBuilder. Put and delete first call getDocument to learn the
 * current revision, then send it as a rev= query so the write targets that revision. Every call
 * opens its own connection and disconnects it in a finally block. I/O errors are logged and
 * reported as a null response from get and put, or as false from delete. The secure flag and the
 * timeout are fixed for each instance.
 */
package rentavia.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import rentavia.map.tile.model.CouchbaseDocumentResponse;
import rentavia.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages JSON documents managed in Couchbase - stores, retrieves and deletes documents.
 */
public class CbDocumentManager implements JsonDocumentManager {
    private static final Logger log = LoggerFactory.getLogger(CbDocumentManager.class);
    /**
     * The entity name is appended to this prefix as is, with no escaping, so any caller-side
     * encoding must happen before the name is passed in.
     */
    private static final String COUCHBASE_LITE_SERVICE_ENDPOINT = "/cdb/~/";
    /**
     * Anchored at both ends, so the whole name must consist of letters, digits and the listed
     * symbols; the + means an empty name never matches.
     */
    private static final String SYNC_GATEWAY_ALLOWED_NAME_PATTERN = "^[a-zA-Z0-9-+.@%]+$";
    /**
     * This is an instance field, so the property is read once per constructed manager. For
     * example, a 45-second property gives 45000, and a failed lookup gives 30000.
     */
    private final int URL_TIMEOUT_MS = getCouchbaseUrlTimeoutMs();
    /**
     * Passed to setSecure on every request; the no-argument constructor leaves it false.
     */
    private boolean isCouchbaseSecure = false;

    public CbDocumentManager() {
    }

    public CbDocumentManager(boolean isCouchbaseSecure) {
        this.isCouchbaseSecure = isCouchbaseSecure;
    }

    /**
     * Retrieves couchbase url timeout property, defaults to 30 seconds if it has not been given. Else, returns the
     * given timeout value. Outputs the default value, in seconds, if the value is invalid or missing.
     */
    private static int getCouchbaseUrlTimeoutMs() {
        // This value is kept only when the property lookup throws; the fetched value is cast to
        // int, which truncates any fraction.
        int timeoutSecs = 30;

        try {
            timeoutSecs = (int)RentaviaProperties.instance().getCouchbaseUrlTimeoutSecs();
        } catch (Exception e) {
            log.error("Could not find property couchbase_url_timeout_secs, defaulting to " + timeoutSecs + " seconds");
        }

        return timeoutSecs * 1000; // HttpURLConnection expects the value to be in milliseconds, rather than seconds
    }

    @Override
    public CouchbaseDocumentResponse putDocument(String client, String entity) throws JSONException {
        // Parses the string first, so malformed JSON throws JSONException before any request is
        // sent.
        return putDocument(new JSONObject(client), entity);
    }

    @Override
    public CouchbaseDocumentResponse putDocument(JSONObject client, String entity) {
        CouchbaseDocumentResponse couchbaseDocumentResponse = null;

        HttpURLConnection connection = null;

        try {
            // If this read fails or returns no body, revision stays null and setQuery receives
            // null, so the PUT goes out without a revision.
            CouchbaseDocumentResponse cbResponse = getDocument(entity);
            int responseCode;
            JSONObject responseBody;
            String revision = null;

            if (cbResponse!= null && cbResponse.getBody() != null) {
                String rev = cbResponse.getCurrentRevision();
                if (rev != null) {
                    revision = "rev=" + rev;
                }
            }

            connection = PmapiConnectionBuilder.create()
                    .setSecure(isCouchbaseSecure)
                    .setPath(COUCHBASE_LITE_SERVICE_ENDPOINT + entity)
                    .setQuery(revision)
                    .setMethod("PUT")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .setBody(client.toString())
                    .setUrlTimeoutMs(URL_TIMEOUT_MS)
                    .build();

            // build() can return null; the result then stays null, exactly as it does after an I/O
            // error.
            if (connection != null) {
                responseCode = connection.getResponseCode();
                responseBody = HttpUtil.parseResponseBodyIntoJson(connection);
                couchbaseDocumentResponse = new CouchbaseDocumentResponse(responseCode, responseBody);
            }
        } catch (IOException e) {
            log.error("There was an i/o error while putting back " + entity, e);
        } finally {
            // Runs on every path, including after an exception, so no connection is left open.
            closeConnection(connection);
        }

        // Any status code, including errors, still yields a response object; null means only that
        // no connection was made or an I/O error occurred.
        return couchbaseDocumentResponse;
    }


    @Override
    public CouchbaseDocumentResponse getDocument(String entity) {
        CouchbaseDocumentResponse couchbaseDocumentResponse = null;

        HttpURLConnection connection = null;

        try {
            connection = PmapiConnectionBuilder.create()
                    .setSecure(isCouchbaseSecure)
                    .setPath(COUCHBASE_LITE_SERVICE_ENDPOINT + entity)
                    .setMethod("GET")
                    .setUrlTimeoutMs(URL_TIMEOUT_MS)
                    .build();
            if (connection != null) {
                int responseCode = connection.getResponseCode();
                JSONObject responseBody = HttpUtil.parseResponseBodyIntoJson(connection);
                // A not-found status still produces a response; put and delete look at getBody to
                // decide whether a document exists.
                couchbaseDocumentResponse = new CouchbaseDocumentResponse(responseCode, responseBody);
            }
        } catch (IOException e) {
            log.error("There was an i/o error while getting " + entity, e);
        } finally {
            closeConnection(connection);
        }

        return couchbaseDocumentResponse;
    }

    @Override
    public boolean deleteDocument(String entity){
        HttpURLConnection connection = null;
        boolean deleted = false;

        try{
            // When the read gives a null response or a null body, no DELETE is sent and the method
            // returns false without logging anything.
            CouchbaseDocumentResponse cbResponse = getDocument(entity);
            if (cbResponse!= null && cbResponse.getBody() != null) {
                String revision = cbResponse.getCurrentRevision();
                // A body without a revision leaves the query null, and the DELETE is still
                // attempted.
                if (revision != null) {
                    revision = "rev=" + revision;
                }

                connection = PmapiConnectionBuilder.create()
                        .setSecure(isCouchbaseSecure)
                        .setPath(COUCHBASE_LITE_SERVICE_ENDPOINT + entity)
                        .setMethod("DELETE")
                        .setQuery(revision)
                        .setUrlTimeoutMs(URL_TIMEOUT_MS)
                        .build();
                if (connection != null) {
                    int responseCode = connection.getResponseCode();
                    // Only 200 counts as success; any other code, such as 404 or 409, is logged
                    // and the method returns false.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        deleted = true;
                    }

                    if (!deleted) {
                        log.error("Failed to delete document " + entity + ". Status code: " + responseCode);
                    }
                }
            }
        }catch (IOException e){
            log.error("There was an i/o error while getting " + entity, e);
        }finally {
            closeConnection(connection);
        }
        return deleted;
    }

    /**
     * Null-safe because the builder may have failed or returned null before a connection existed.
     */
    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Returns the name unchanged if Sync Gateway allows it, otherwise its unpadded URL-safe Base64 form.
     */
    public static String encodeName(@Nonnull String name) {
        // For example, "doc1" matches and comes back unchanged, while "doc 1" contains a space and
        // is returned as Base64 of its UTF-8 bytes with the trailing = padding removed.
        return !Pattern.matches(SYNC_GATEWAY_ALLOWED_NAME_PATTERN, name)
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8))
                : name;
    }
}
