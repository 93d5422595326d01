/*
 * Invalid-input error with code INPUT_PARSING_FAILED, using a generic message when none is given.
 */
package rentavia.errors;

public class InputParsingException extends InvalidUserInputException {
    public InputParsingException() {
        this("Failed to parse provided input");
    }

    public InputParsingException(String message) {
        super(WellKnownErrorCode.INPUT_PARSING_FAILED, message);
    }
}
