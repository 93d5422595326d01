/*
 * Invalid-input error with code NO_SUCH_SUBAREA that names one or more subarea IDs.
 */
package rentavia.errors;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class NoSuchSubareaException extends InvalidUserInputException {
    public NoSuchSubareaException(String subareaId) {
        this(Collections.singletonList(subareaId));
    }

    public NoSuchSubareaException(@Nonnull List<String> subareaIds) {
        // All IDs are joined into a single argument for the single %s, so ["a", "b"] is shown as
        // "a, b".
        super(
                WellKnownErrorCode.NO_SUCH_SUBAREA,
                "Subarea(s) with such ID(s) not found. Subarea ID(s): %s",
                Collections.singletonList(String.join(", ", subareaIds))
        );
    }
}
