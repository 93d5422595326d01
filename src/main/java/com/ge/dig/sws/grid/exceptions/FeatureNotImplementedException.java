/*
 * Unchecked exception that has no constructors, message or fields of its own.
 */
package com.ge.dig.sws.grid.exceptions;

public class FeatureNotImplementedException extends RuntimeException {
}
