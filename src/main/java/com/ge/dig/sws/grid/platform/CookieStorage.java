package com.ge.dig.sws.grid.platform;

import java.net.HttpCookie;
import java.net.URL;
import java.util.List;

/**
 * Interface for adapters to implement methods for retrieving, adding, removing, and
 * clearing cookies.
 */
public interface CookieStorage {
    /**
     * Get a List of all cookies stored by the platform.
     *
     * @return currently stored cookies
     */
    List<HttpCookie> getCookies();

    /**
     * Get a List of all cookies for the URL.
     *
     * @param url the URL to match cookies to
     * @return currently stored cookies
     */
    List<HttpCookie> getCookiesForURL(String url);

    /**
     * Get a List of all cookies for the URL.
     *
     * @param url the URL to match cookies to
     * @return currently stored cookies
     */
    List<HttpCookie> getCookiesForURL(URL url);

    /**
     * Get a List of all cookies with the given name.
     *
     * @param name the name of cookies to return
     * @return currently stored cookies
     */
    List<HttpCookie> getCookiesByName(String name);

    /**
     * Get stored cookies as a single formatted String.  Formatted in a manner that can be sent
     * in an HTTP Cookie header.
     *
     * @param url url to match cookies to when forming the return String.  Can be null.
     * @return cookies as a single String
     */
    String getCookiesAsStringForURL(String url);

    /**
     * Get stored cookies as a single formatted String.  Formatted in a manner that can be sent
     * in an HTTP Cookie header.
     *
     * @param url url to match cookies to when forming the return String.  Can be null.
     * @return cookies as a single String
     */
    String getCookiesAsStringForURL(URL url);

    /**
     * Deletes all session cookies.
     */
    void clearSessionCookies();

    /**
     * Deletes session cookies for the given URL.
     */
    void deleteSessionCookies(String url);

    /**
     * Deletes session cookies for the given URL.
     */
    void deleteSessionCookies(URL url);
}
