/*
 * Second branch of APIError beside InvalidUserInputException, so callers can catch the two kinds
 * separately. The constructors pass their values on unchanged, and the two-argument form supplies
 * an empty argument list.
 */
package rentavia.errors;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class ServerErrorException extends APIError {
    public ServerErrorException(WellKnownErrorCode code, @Nonnull String message) {
        super(code, message, Collections.emptyList());
    }

    public ServerErrorException(WellKnownErrorCode code, @Nonnull String message, @Nonnull List<String> arguments) {
        super(code, message, arguments);
    }

    public ServerErrorException(WellKnownErrorCode code, @Nonnull String message, @Nonnull List<String> arguments, Throwable cause) {
        super(code, message, arguments, cause);
    }
}
