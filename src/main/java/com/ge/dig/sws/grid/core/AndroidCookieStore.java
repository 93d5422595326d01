package com.ge.dig.sws.grid.core;

import android.webkit.CookieManager;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Basic in memory implementation of a cookie store
 * 
 */
class AndroidCookieStore implements CookieStore {

	/** The cookies indexed by URI. The URI is reduced to an http URI of just the host. */
	private final Map<URI, List<HttpCookie>> map;

	/** The cookies in the android CookieManager converted to HttpCookies, indexed by their URI */
	private final Map<URI, List<HttpCookie>> cachedAndroidCookies;

	private CookieManager webkitCookieManager;

	AndroidCookieStore() {
		webkitCookieManager = CookieManager.getInstance();
		map = new HashMap<URI, List<HttpCookie>>();
		cachedAndroidCookies = new HashMap<URI, List<HttpCookie>>();
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		add(uri, cookie, map);
	}

	// Add an Android cookie to the cache.  The purpose of this is so that the next time the cookie
	// is requested, it won't be re-parsed, and it will return the *exact* same HttpCookie object
	private void addAndroidCookieToCache(URI uri, HttpCookie cookie) {
		add(uri, cookie, cachedAndroidCookies);
	}

	private void add(URI uri, HttpCookie cookie, Map<URI, List<HttpCookie>> cookieMap) {
		if (cookie == null) {
			throw new NullPointerException("cookie == null");
		}

		uri = cookiesUri(uri);

		List<HttpCookie> cookies = cookieMap.get(uri);
		if (cookies == null) {
			cookies = new ArrayList<HttpCookie>();
			cookieMap.put(uri, cookies);
		} else {
			// remove first, any existing cookie from this list
			cookies.remove(cookie);
		}

		// and add the newest
		cookies.add(cookie);
	}

	private URI cookiesUri(URI uri) {
		if (uri == null) {
			return null;
		}
		try {
			return new URI("http", uri.getHost(), null, null);
		} catch (URISyntaxException e) {
			return uri; // probably a 'Local Directory' file, just use the original URI
		}
	}

	private void updateMapWithAndroidCookies(URI uri ) {
		String cookieStr = webkitCookieManager.getCookie(uri.toString());
		// The Android cache only ever holds the cookies of the most recent lookup, because it is
		// emptied on every call.
		cachedAndroidCookies.clear();

		if (cookieStr != null) {
			List<HttpCookie> cookies;

			// HttpCookie.parse expects the cookies of a Set-Cookie2 header to be comma separated
			cookieStr = cookieStr.replace(";", ",");

			// E.g. "a=1; b=2" becomes "a=1, b=2" and parses into two cookies, a and b.
			try {
				cookies = HttpCookie.parse("Set-Cookie2:" + cookieStr);
			} catch (Exception e) {
				// A parse failure drops every Android cookie for this URI, but the lookup still
				// continues.
				cookies = Collections.emptyList();
				IxnozoSDKLogger.error(this, "Could not load cookies into storage for cookie string: " + cookieStr + " exception: " + e.getLocalizedMessage());
			}

			for (HttpCookie cookie : cookies) {

				// Cookie version - By specification, RFC 2965 / version 1 should be set via
				// Set-Cookie2-header. However, Android CookieManager does not support V1, so any future
				// parsing/comparison/checks might not work. --> forcing it to V0
				cookie.setVersion(0);

				// Set the domain of the cookie to the host of the URI
				cookie.setDomain(uri.getHost());

				// Set the cookie path to enable cookies for all web pages CookieManager does not
				// support setting this, but we can use it later
				cookie.setPath("/");

				// Secure - If the https is the scheme, make the cookie secure
				if ("https".equals(uri.getScheme())) {
					cookie.setSecure(true);
				}

				// Add new cookie to cache.  The purpose of this is so that the next time the cookie
				// is requested, it won't be re-parsed, and it will return the *exact* same HttpCookie object
				addAndroidCookieToCache(uri, cookie);
			}
		}
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		// Unlike add(), a null URI is rejected here.
		if (uri == null) {
			throw new NullPointerException("uri == null");
		}

		List<HttpCookie> result = new ArrayList<HttpCookie>();

		// Update and add any new cookies from the Android CookieManager
		updateMapWithAndroidCookies(uri);

		// Get the list of matched Android cookies
		List<HttpCookie> cachedCookies =  cachedAndroidCookies.get(cookiesUri(uri));

		// Get all the cookies from the SDK
		List<HttpCookie> cookies = map.get(cookiesUri(uri));

		// Get all the cookies that matched the URI from the SDK
		if (null != cookies) {

			// Reading prunes expired SDK cookies from the store as a side effect.
			for (Iterator<HttpCookie> i = cookies.iterator(); i.hasNext();) {
				HttpCookie cookie = i.next();
				if (cookie.hasExpired()) {

					i.remove(); // eagerly remove expired cookies

				} else {

					result.add(cookie);
				}
			}
		}

		// Add the android cookies to the result if they exist, and re-prioritize them
		if (null != cachedCookies) {
			//add in the android cookies the correct order (e.g. place them last if they already
			//exist in the list).
			for (HttpCookie cookie : cachedCookies) {

				//1.) try to remove the android cookie from the list if it already exists in the list
				result.remove(cookie);

				//2.) since removed, now add it back to the list (which will cause it to be last in the list)
				result.add(cookie);
			}
		}

		// see if there is a domain hit in a different hashed key, in both the SDK and the android cookies
		List<Map.Entry<URI, List<HttpCookie>>> entries = new ArrayList<Map.Entry<URI, List<HttpCookie>>>(map.entrySet());
		// Android entries are scanned after the SDK ones, so where a cookie appears in both, it
		// ends up in the later position.
		entries.addAll(cachedAndroidCookies.entrySet());
		for (Map.Entry<URI, List<HttpCookie>> e : entries) {
			URI cookieUri = e.getKey();

			if (cookiesUri(uri).equals(cookieUri)) {
				continue; // skip the exact match in the list
			}

			for (Iterator<HttpCookie> i = e.getValue().iterator(); i.hasNext();) {

				HttpCookie cookie = i.next();

				String cookieDomain = cookie.getDomain();
				String uriDomain = uri.getHost();

				if (!HttpCookie.domainMatches(cookieDomain, uriDomain)) {
					continue;
				}

				if (cookie.hasExpired()) {
					// This can also remove cookies from the Android cache lists.
					i.remove(); // eagerly remove expired cookies
				} else {
					result.remove(cookie); //try to remove it if already in the list
					result.add(cookie); //add it last, which will update its position
				}
			}
		}

		// A read-only copy is returned, so callers cannot change the store through it.
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {

		// Update and add any new cookies from the Android CookieManager for all the URI's in the map
		List<HttpCookie> androidCookies = new ArrayList<HttpCookie>();
		for (URI uri : getURIs()) {
			// Each call empties the Android cache, so the cookies of every URI visited are
			// collected for the loop below.
			updateMapWithAndroidCookies(uri);
			for (List<HttpCookie> cached : cachedAndroidCookies.values()) {
				androidCookies.addAll(cached);
			}
		}

		// Return all the cookies for all URI's in the SDK map
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (List<HttpCookie> cookies : map.values()) {

			for (Iterator<HttpCookie> i = cookies.iterator(); i.hasNext();) {

				HttpCookie cookie = i.next();
				if (cookie.hasExpired()) {

					i.remove(); // eagerly remove expired cookies

				} else if (!result.contains(cookie)) {

					result.add(cookie);
				}
			}
		}

		// Add in the android cookies
		result.addAll(androidCookies);

		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized List<URI> getURIs() {
		Set<URI> uris = new HashSet<URI>(map.keySet());
		uris.addAll(cachedAndroidCookies.keySet());

		List<URI> result = new ArrayList<URI>(uris);
		// A null key can exist because add() accepts a null URI; it is dropped from the result.
		result.remove(null);
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		if (cookie == null) {
			throw new NullPointerException("cookie == null");
		}

		// Only the SDK map is searched, so cookies that came from the webkit store are not removed
		// by this call.
		List<HttpCookie> cookies = map.get(cookiesUri(uri));
		if (cookies != null) {
			return cookies.remove(cookie);
		} else {
			return false;
		}
	}

	@Override
	public synchronized boolean removeAll() {
		// True if either map held cookies before clearing.
		boolean result = !map.isEmpty() || !cachedAndroidCookies.isEmpty();
		map.clear();

		// The webkit store is cleared as well; the null callback means its completion is not
		// awaited.
		webkitCookieManager.removeAllCookies(null);
		cachedAndroidCookies.clear();

		return result;
	}

}
