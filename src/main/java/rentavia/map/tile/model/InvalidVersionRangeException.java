/*
 * Checked exception carrying a message and optionally a cause; checkVersions throws it when a GIS
 * has no tile information.
 */
package rentavia.map.tile.model;

public class InvalidVersionRangeException extends Exception {
    public InvalidVersionRangeException(String message) {
        super(message);
    }

    public InvalidVersionRangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
