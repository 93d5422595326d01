/*
 * Value object with final fields for an error code, a message and its arguments, compared field by
 * field so two DTOs built from the same error are equal.
 */
package rentavia.errors;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class APIErrorDTO
{
    private final WellKnownErrorCode code;
    private final String message;
    private final List<String> arguments;

    /**
     * With no arguments the code is null, the message is empty and the argument list is empty.
     */
    public APIErrorDTO() {
        this(null, "", Collections.emptyList());
    }

    public APIErrorDTO(WellKnownErrorCode code, String message) {
        this(code, message, Collections.emptyList());
    }

    public APIErrorDTO(WellKnownErrorCode code, String message, List<String> arguments) {
        this.code = code;
        this.message = message;
        this.arguments = arguments;
    }

    public WellKnownErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getArguments() {
        return arguments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        APIErrorDTO dto = (APIErrorDTO) o;
        // The code is compared by reference; the message and arguments go through Objects.equals,
        // so null values in both objects also count as equal.
        return code == dto.code &&
                Objects.equals(message, dto.message) &&
                Objects.equals(arguments, dto.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message, arguments);
    }
}
