package com.ge.dig.sws.grid.network;

import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the URL, method, headers and body of one request. The headers map is kept as given and not
 * copied.
 */
public class URLRequest {
	private URL url;
	private Map<String, List<String>> headers;
	private String body;
	private RequestMethod method;

	/**
	 * The default constructor.
	 *
	 * @param url
	 *            The URL for the request.
	 * @param method
	 *            The HTTP request method.
	 * @param headers
	 *            A map of headers and values associated with the header.
	 * @param body
	 *            (optional)Any data that needs to be sent for the given method.
	 */
	public URLRequest(URL url, RequestMethod method, Map<String, List<String>> headers, String body) {
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.method = method;
	}

	/**
	 * Constructor that takes string-based method.
	 *
	 * @param urlString
	 * @param method
	 * @param headers
	 * @param body
	 * @throws MalformedURLException
	 */
	public URLRequest(String urlString, String method, Map<String, List<String>> headers, String body) throws MalformedURLException {
		// The URL is parsed before the method, so a malformed URL throws MalformedURLException
		// before the method string is looked at.
		this(new URL(urlString), RequestMethod.fromString(method), headers, body);
	}

	/**
	 * A convenience constructor (one of multiple) that sets the body to null.
	 * <p> The method can be any of the methods in RequestMethod
	 *
	 * @param urlString
	 * @param method
	 * @param headers
	 * @throws MalformedURLException
	 */
	public URLRequest(String urlString, String method, Map<String, List<String>> headers) throws MalformedURLException {
		this(urlString, method, headers, null);
	}

	/**
	 * Another convenience constructor (one of multiple) that sets the Map of key/list-of-value pairs to null and the
	 * body to null.
	 * <p> The method can be any of the methods in RequestMethod
	 *
	 * @param urlString
	 * @param method
	 * @throws MalformedURLException
	 */
	public URLRequest(String urlString, String method) throws MalformedURLException {
		this(urlString, method, null);
	}

	/**
	 * Is a convenience constructor (also one of multiple) that creates a request with no headers and no body.
	 * Uses enum for method.
	 *
	 * @param urlString
	 *            A URL encoded as a String
	 * @param method
	 *            One of the {@link RequestMethod} methods
	 * @throws MalformedURLException
	 */
	public URLRequest(String urlString, RequestMethod method) throws MalformedURLException {
		this(new URL(urlString), method, null, null);
	}

	/**
	 * Is a convenience constructor (one of several) that can be used to create GET requests.
	 *
	 * @param urlString
	 *            A URL encoded as a String
	 * @throws MalformedURLException
	 */
	public URLRequest(String urlString) throws MalformedURLException {
		// Uses GET with no headers and no body.
		this(urlString, RequestMethod.GET);
	}

	/**
	 * Is a convenience constructor (also one of several) that can be used to create GET requests.
	 *
	 * @param url
	 *            A URL object
	 */
	public URLRequest(URL url) {
		this(url, RequestMethod.GET, null, null);
	}

	/**
	 * @return The modifier used by the URI for this request, as an enum, such as "GET", "POST", "HEAD", "PUT",
	 *         "DELETE"
	 */
	public RequestMethod method() {
		return method;
	}

	/**
	 * Set the RequestMethod for this urlRequest
	 *
	 * @param method
	 */
	public void setMethod(RequestMethod method) {
		// The method takes part in equals and hashCode, so it should not be changed while the
		// request is a key in a hash-based collection.
		this.method = method;
	}

	/**
	 * @return The original, complete URL that is requested for the request.
	 *         <p>
	 */
	public URL url() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(URL url) {
		// The URL takes part in equals and hashCode, so the same rule applies here.
		this.url = url;
	}

	/**
	 * Get the list of request header values that were set for the key.
	 *
	 * @param headerKey
	 *            A string representation of the header entity.
	 * @return A list of values for the request of the header, or {@code null} if the key is {@code null},
	 *         there are no headers, or the key was not set in the request.
	 */
	public List<String> headerValue(String headerKey) {
		if (headerKey == null) return null;

		Map<String, List<String>> headerMap = this.headers;

		// The lookup uses the caller's map, so key matching, including letter case, follows that
		// map's own rules.
		return (headerMap != null ? headerMap.get(headerKey) : null);

	}

	/**
	 * @return the headers
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	/**
	 * Creates and returns a JSONObject from the body string. If the string is not JSON, a new empty JSONObject is
	 * returned.
	 *
	 * @return The JSON object of the body string, or a new empty JSONObject that is not linked to the instance.
	 */
	public JSONObject bodyAsJsonObject() {
		// This never returns null. Both a null body and one that is not a JSON object, such as
		// "[1]", give a new empty object.
		if (body == null) return new JSONObject();

		JSONObject answer = null;
		try {
			answer = new JSONObject(body);
		} catch (JSONException e) {
			// do nothing as we will return an empty object
		}

		if (answer == null) answer = new JSONObject();
		return answer;

	}

	/**
	 * Creates and returns a JSONArray from the body string. If the string is not JSON, a new empty JSONArray is
	 * returned.
	 *
	 * @return The JSONArray of the body string, or a new empty JSONArray that is not linked to the instance.
	 */
	public JSONArray bodyAsJsonArray() {
		// This never returns null. Both a null body and one that is not a JSON array, such as
		// "{}", give a new empty array.
		if (body == null) return new JSONArray();

		JSONArray answer = null;
		try {
			answer = new JSONArray(body);
		} catch (JSONException e) {
			// do nothing as we will return an empty object
		}

		if (answer == null) answer = new JSONArray();
		return answer;

	}
	
	/**
	 * 
	 * @return the string value of body, if any.
	 */
	public String rawBody() {
		return body;
	}

	/**
	 * @return true, if the URL, headers, body and method are all equal.
	 */
	@Override
	public boolean equals(Object object) {
		// Check to see if the object to compare has the same class
		if ( !(object instanceof URLRequest)) {
			return false;
		}

		// Cast to the appropriate type
		URLRequest otherRequest = (URLRequest) object;

		// Compare the URLs as URIs, avoiding URL.equals, which resolves host names.
		try {
			// If any of the values of the URI are not set for one URL, but are set for the other, then fail
			URI currentRequestURI = this.url.toURI();
			// A null URL on either side throws here and is handled in the catch below, which falls
			// back to comparing the URL fields.
			URI objectRequestURI = otherRequest.url.toURI();
			if ((currentRequestURI == null && objectRequestURI != null) || (currentRequestURI != null && !currentRequestURI.equals(objectRequestURI))) return false;
		} catch (Exception e) {
			// Reached when either URL is null or not a valid URI, and a warning is logged on every
			// such comparison.
			IxnozoSDKLogger.warning(this, "could not compare URIs - ", e);
			// Can't generate URIs, compare the URLs
			if ((url == null && otherRequest.url != null) || (url != null && !url.equals(otherRequest.url))) return false;
		}

		// Compare each of the fields that are not null and see if any is different
		if ((headers == null && otherRequest.headers != null) || (headers != null && !headers.equals(otherRequest.headers))) {
			return false;
		} else if ((body == null && otherRequest.body != null) || (body != null && !body.equals(otherRequest.body))) {
			return false;
		} else if ((method == null && otherRequest.method != null) || (method != null && !method.equals(otherRequest.method))) {
			return false;
		} else return true;
	}

	@Override
	public int hashCode() {
		try {
			// Hashing the URI keeps the hash consistent with equals, which compares URIs. When the
			// URL is not a valid URI, both fall back to the URL itself.
			return Arrays.hashCode(new Object[]{url != null ? url.toURI() : null, headers, body, method});
		} catch (URISyntaxException e) {
			// If we can't generate a URI object from this URL, we use just the URL itself.
			return Arrays.hashCode(new Object[]{url, headers, body, method});
		}
	}
}
