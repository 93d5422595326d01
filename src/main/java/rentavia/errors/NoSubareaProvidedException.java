/*
 * Invalid-input error with the fixed code NO_SUBAREA_PROVIDED and a constant message.
 */
package rentavia.errors;

public class NoSubareaProvidedException extends InvalidUserInputException {
    public NoSubareaProvidedException() {
        super(WellKnownErrorCode.NO_SUBAREA_PROVIDED, "No subarea provided");
    }
}
