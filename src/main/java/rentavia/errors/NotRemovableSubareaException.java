/*
 * Invalid-input error with code SUBAREA_NOT_REMOVABLE that names one or more subarea IDs.
 */
package rentavia.errors;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class NotRemovableSubareaException extends InvalidUserInputException {
    public NotRemovableSubareaException(String subareaId) {
        this(Collections.singletonList(subareaId));
    }

    public NotRemovableSubareaException(@Nonnull List<String> subareaIds) {
        // The IDs are joined into one argument because the pattern has only one %s; for example,
        // ["x", "y", "z"] is shown as "x, y, z".
        super(
                WellKnownErrorCode.SUBAREA_NOT_REMOVABLE,
                "Forbidden to remove home subareas or subarea with active assignment. Subarea ID(s): %s",
                Collections.singletonList(String.join(", ", subareaIds))
        );
    }
}
