/*
 * Static HTTP helpers: building URLs, opening HttpURLConnection requests with an optional JSON
 * body and an automatic bearer token, reading JSON response bodies, normalising host strings and
 * paths, and sending JSON error replies on a ServiceSession. The token comes from a shared
 * SecureStorage, which setSecureStorage can replace and which initiateConnection reads on each
 * call. Failures while building URLs, connecting or parsing are logged and returned as null rather
 * than thrown, so callers must check for null.
 */
package rentavia.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import rentavia.common.SecureStorage;
import rentavia.errors.APIErrorDTO;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {

	public static final String BEARER_TOKEN_TYPE = "Bearer";

	private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);
	private static final String SECURE_SCHEME = "https";
	private static final String INSECURE_SCHEME = "http";
	private static final String URL_SEPARATOR = "/";
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Static and shared by all callers.
	 */
	private static SecureStorage secureStorage = SecureStorage.create();
	
	private final static String PMAPI_AUTHORITY = "pmapi";

	public static URL buildPmapiUrl(boolean isHttps, String path, String query) {
		final String scheme = isHttps ? SECURE_SCHEME : INSECURE_SCHEME;
		return buildURL(scheme, PMAPI_AUTHORITY, path, query);
	}

	/**
	 * If the authority contains a path part, that part is prepended to the given path.
	 */
	public static URL buildURL(String scheme, String authority, String sPath, String sQuery) {
		try {

			// e.g. authority "host:8080/api" with path "v1/x" becomes authority "host:8080" and
			// path "/api/v1/x"; the split limit of 2 keeps later slashes in the base path.
			if (authority.contains(URL_SEPARATOR)) {
				final String[] chunks = authority.split(URL_SEPARATOR, 2);
				authority = chunks[0];
				final String basePath = chunks[1];
				sPath = joinAndNormalizePath(basePath, sPath);
			}

			// The multi-argument URI constructor quotes illegal characters, e.g. a space becomes
			// %20; a null query leaves out "?".
			final URI uri = new URI(scheme, authority, sPath, sQuery, null);
			return uri.toURL();
		} catch (URISyntaxException e) {

			log.error("String could not be parsed as a URI reference for authority: " + authority + " path: " + sPath + " query: " + sQuery, e);
			return null;
		} catch (MalformedURLException e) {

			log.error("Url is malformed for authority: " + authority + " path: " + sPath + " query: " + sQuery, e);
			return null;
		}
	}

	public static JSONObject parseResponseBodyIntoJson(HttpURLConnection con) {
		// HttpURLConnection throws IOException from getInputStream for 4xx and 5xx responses, so
		// error responses end in the null return.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {

			StringBuilder responseText = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				// A newline is added after each line, which JSON parsing ignores as whitespace.
				responseText.append(line).append("\n");
			}
			return new JSONObject(responseText.toString());
		} catch (IOException e) {
			log.error("An IO exception occurred while parsing the response of " + con.getURL().toString(), e);
		} catch (JSONException e) {
			log.error("A JSONObject could not be constructed from the response of " + con.getURL().toString(), e);
		}catch(Exception e){
			log.error("unexpected error happened during parsing response body: {}" , e.getMessage(), e);
		}
		return null;
	}

	public static HttpURLConnection initiateConnection(URL url, String method, Map<String, String> headerArgs, String requestJsonData, int timeout) {

		try {
			final HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so callers see 3xx responses themselves.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			// The same value in milliseconds is used for connect and read; 0 means no timeout.
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);

			// A non-null map from the caller is modified in place when Authorization is added
			// below.
			if (headerArgs == null) {
				headerArgs = new HashMap<>();
			}
			
			if (!url.toString().contains(PMAPI_AUTHORITY + "/") && !headerArgs.containsKey("Authorization") && StringUtils.isNotBlank(secureStorage.getJwtToken())) {
				headerArgs.put("Authorization", "Bearer " + secureStorage.getJwtToken());
			}

			for (Map.Entry<String, String> arg : headerArgs.entrySet()) {
				con.setRequestProperty(arg.getKey(), arg.getValue());
			}

			if (requestJsonData != null) {
				// setDoOutput must precede getOutputStream, otherwise writing the body throws.
				con.setDoOutput(true);
			}

			if (requestJsonData != null) {
				// Writing the body sends the request; the response is left for the caller to read
				// from the returned connection.
				try (OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
					wr.write(requestJsonData);
				}
			}
			return con;
		} catch (IOException e) {
			log.error("An IO exception occurred while calling " + url, e);
			return null;
		}
	}

	public static String stripProtocol(String hostname) {
		try {
			final String protocol = getProtocol(hostname);
			if (protocol != null) {
				final String strippedHostname = hostname.replaceFirst(protocol + ":", "");
				if (strippedHostname.startsWith("//")) {
					return strippedHostname.substring(2);
				}
				return strippedHostname;
			}
		} catch (Exception e) {
			log.debug("Could not strip protocol from hostname. This is likely ok. " + e.getMessage());
		}

		return hostname;
	}

	public static String getProtocol(String urlString) throws MalformedURLException {
		URL url = new URL(urlString);
		return url.getProtocol();
	}

	public static String normalizeHostToHttps(String host) {
		return "https://" + stripProtocol(host);
	}

	// Trims leading and trailing slashes of each part and joins them with a single leading slash.
	public static String joinAndNormalizePath(String... paths) {

		for (int i = 0; i < paths.length; ++i) {

			// Rewrites the varargs array in place; e.g. ("/api/", "v1/x") gives "/api/v1/x", while
			// an empty first part gives ("", "x") → "//x".
			paths[i] = paths[i].replaceAll("^/+|/+$", "");
		}

		return URL_SEPARATOR + String.join(URL_SEPARATOR, paths);
	}

	public static void respondWithError(ServiceSession session, int statusCode, String errorMessage) {

		final JSONObject errObject = new JSONObject();

		try {

			// If a put fails, the partly filled object is still sent with the given status.
			errObject.put("statusCode", statusCode);
			errObject.put("errorMessage", errorMessage);

		} catch (JSONException e) {

			log.error(e.getMessage(), e);
		}

		session.respondWithStatusCodeAndJSON(statusCode, errObject);
	}

	public static void respondWithError(ServiceSession session, int statusCode, APIErrorDTO errorDTO) {

		String json;
		try {

			json = mapper.writeValueAsString(errorDTO);

		} catch (JsonProcessingException e) {

			log.error(e.getMessage(), e);
			// A serialisation failure still answers with the given status and an empty JSON
			// object.
			json = "{}";
		}

		session.respondWithStatusCodeAndBody(statusCode, json);
	}


	public static void setSecureStorage(SecureStorage secureStorage) {
		// Affects every later initiateConnection call, as the field is static.
		HttpUtil.secureStorage = secureStorage;
	}

}
