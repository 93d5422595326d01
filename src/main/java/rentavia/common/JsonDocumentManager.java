package rentavia.common;

import rentavia.map.tile.model.CouchbaseDocumentResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two putDocument overloads take key and JSON in opposite orders. Passing two Strings always
 * selects putDocument(String key, String json).
 */
public interface JsonDocumentManager {
    /**
     *
     * @param jsonObject json to be put in db
     * @param key document id
     * @return {@link CouchbaseDocumentResponse}
     */
    CouchbaseDocumentResponse putDocument(JSONObject jsonObject, String key);

    /**
     *
     * @param key document id
     * @param json json to be put in db
     * @return {@link CouchbaseDocumentResponse}
     * @throws JSONException when json is invalid
     */
    CouchbaseDocumentResponse putDocument(String key, String json) throws JSONException;

    /**
     *
     * @param key document id
     * @return true if document is successfully deleted, false otherwise
     */
    boolean deleteDocument(String key);

    /**
     * Get a document from the database
     *
     * @param key Id of the document to fetch
     * @return {@link CouchbaseDocumentResponse}
     */
    CouchbaseDocumentResponse getDocument(String key);
}
