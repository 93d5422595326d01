/*
 * Declares an empty package-private interface for database callbacks.
 */
package com.ge.dig.sws.grid.core;

interface DBCallback {
}
