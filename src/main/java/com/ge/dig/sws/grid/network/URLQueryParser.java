package com.ge.dig.sws.grid.network;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLQueryParser {

	// The URI minus any query string.
	private URI uri;
	/**
	 * Insertion order is kept, and url() emits keys in that order. A repeated key overwrites its
	 * value but keeps its first position.
	 */
	Map<String, String> queryMap = new LinkedHashMap<>();

	public URLQueryParser(URI uri) {
		// A null URI leaves no base and no parameters. url() then builds from "" and returns null
		// because it is not a valid URL.
		if (uri == null) return;

		// 1. Calculate the base URI (scheme + "://" + host + path)
		String host = uri.getRawAuthority();
		String hostName = (host != null ? host : "");

		String uriString = uri.getScheme() + "://" + hostName + uri.getPath();

		// 2. Make the uriString a pure URI (no query string or fragment).
		try {
			this.uri = new URI(uriString);
		} catch (Exception e) {
			// Really shouldn't happen. Not a valid URL?
			// In this case; we can't figure out the base so just use the entire
			// URI as the base.
			this.uri = uri;
		}

		// 3. Load the query string, as provided, into the map:
		parseQueryStringIntoMap(uri.getRawQuery());

	}

	public URLQueryParser(URL url) throws URISyntaxException {
		// A null URL produces the same empty parser as a null URI.
		this(url == null ? null : url.toURI());
	}

	public URLQueryParser(String urlString) throws URISyntaxException {
		this(new URI(urlString));
	}

	public Map<String, String> queryParametersAsMap() {
		// This is a read-only view that reflects parameters added later.
		return Collections.unmodifiableMap(queryMap);
	}

	public String getValueForParameter(String parameter) {
		return queryMap.get(parameter);
	}

	public URL url() {
		// 1. Start with base URI
		StringBuilder queryBuf = new StringBuilder(urlString());

		// 2. Get a map of parameters
		Map map = new LinkedHashMap(queryMap);

		// 3. Create a string array of keys from this map, in insertion order.
		String[] sortedKeys = (String[]) map.keySet().toArray(new String[map.size()]);

		// 4. Add the query string to the base URI string:
		if (sortedKeys.length > 0) queryBuf.append("?");
		for (int i = 0; i < sortedKeys.length; i++) {
			String value = (String) map.get(sortedKeys[i]);
			queryBuf.append(sortedKeys[i]);
			// Null or empty values emit only the key without "=". Keys are appended as stored,
			// while values are UTF-8 form-encoded, so a space becomes "+".
			if ((value != null) && (value.length() > 0)) {
				queryBuf.append("=");
				try {
					String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
					queryBuf.append(encoded);
				} catch (java.io.UnsupportedEncodingException ignore) {
				}
			}
			if (i != sortedKeys.length - 1) queryBuf.append("&");
		}

		// 5. Return new URL made from the new String.
		try {
			return new URL(queryBuf.toString());
		} catch (MalformedURLException ignore) {
			// Callers get null rather than an exception when the rebuilt string is not a valid
			// URL.
			return null;
		}
	}

	public URI uri() throws URISyntaxException {
		URL url = url();
		if (url == null) throw new URISyntaxException(urlString(), "Not a valid URL");
		return url.toURI();
	}

	@Override
	public String toString() {
		return queryMap.toString();
	}

	public void addQueryParameter(String key, String value) {
		// The pair is joined and re-parsed, so the value is URL-decoded: "a%20b" is stored as "a
		// b" and "+" as a space. A null value is stored as "".
		addQueryPartToMap(key + "=" + (value == null ? "" : value));
	}

	private void parseQueryStringIntoMap(String queryString) {
		if (queryString == null) return;
		// Split the string.
		String[] parts = queryString.split("&");
		findIndividualQueryParts(parts);
	}

	private void findIndividualQueryParts(String[] queryParts) {
		if (queryParts == null) return;
		// For each part, find the key/value pair.
		for (String part : queryParts) addQueryPartToMap(part);
	}

	private void addQueryPartToMap(String part) {
		// Parts without "=", such as "flag", are skipped entirely.
		if (part == null || !part.contains("=")) return;
		// split drops trailing empty strings, so "k=" yields one element and stores "". Only the
		// text between the first and second "=" is kept: "k=a=b" stores "a".
		String[] kv = part.split("=");
		if (kv.length > 0) {
			try {
				queryMap.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "",
						StandardCharsets.UTF_8.name()));
			} catch (UnsupportedEncodingException ignore) {
			}
		}
	}

	private String urlString() {
		return (uri != null ? uri.toString() : "");
	}

}
