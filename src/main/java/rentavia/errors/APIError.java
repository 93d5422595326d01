/*
 * Checked exception that carries an error code and the arguments used to format its message;
 * getAPIErrorDTO copies the code, the formatted message and the raw arguments into a transferable
 * value.
 */
package rentavia.errors;

import java.util.List;

import javax.annotation.Nonnull;

public class APIError extends Exception
{
    private WellKnownErrorCode code;
    private List<String> arguments;

    public APIError(WellKnownErrorCode code, @Nonnull String message, @Nonnull List<String> arguments)
    {
        this(code, message, arguments, null);
    }

    public APIError(WellKnownErrorCode code, @Nonnull String message, @Nonnull List<String> arguments, Throwable cause)
    {
        // The message is a String.format pattern, so each %s takes the next argument in list
        // order.
        super(String.format(message, arguments.toArray(new Object[0])), cause);
        this.code = code;
        this.arguments = arguments;
    }

    public APIErrorDTO getAPIErrorDTO()
    {
        return new APIErrorDTO(code, getMessage(), arguments);
    }
}
