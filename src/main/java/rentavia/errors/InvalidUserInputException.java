/*
 * Groups the errors caused by client input under APIError. Each constructor passes its values on
 * unchanged, and the two-argument form supplies an empty argument list, so its message is
 * formatted with no substitutions.
 */
package rentavia.errors;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class InvalidUserInputException extends APIError {
    public InvalidUserInputException(WellKnownErrorCode code, @Nonnull String message) {
        super(code, message, Collections.emptyList());
    }

    public InvalidUserInputException(WellKnownErrorCode code, @Nonnull String message, @Nonnull List<String> arguments) {
        super(code, message, arguments);
    }

    public InvalidUserInputException(WellKnownErrorCode code, @Nonnull String message, @Nonnull List<String> arguments, Throwable cause) {
        super(code, message, arguments, cause);
    }
}
