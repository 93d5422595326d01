/*
 * Checked exception for messages the mapper cannot handle; IntentMeInterface treats it as a
 * version mismatch when receiving.
 */
package rentavia.mei.model;

public class UnsupportedMeiMessageException extends Exception {
    public UnsupportedMeiMessageException() {
    }

    public UnsupportedMeiMessageException(String description) {
        super(description);
    }
}
