/*
 * Reports the result of deleting one subarea: its ID, a SUCCESS or ERROR status, and an error part
 * with code, message and arguments. The error part is created in every constructor, even for
 * success, so its getters never meet a null error. merge keeps an existing error and otherwise
 * takes the newer summary.
 */
package rentavia.map.tile.model;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import rentavia.errors.APIErrorDTO;
import rentavia.errors.WellKnownErrorCode;

public class SubareaDeletionSummary {

    private String subareaId;
    private Status status;
    /**
     * Jackson writes the error's own fields at the same level as subareaId and status instead of
     * as a nested object.
     */
    @JsonUnwrapped
    private APIErrorDTO error;

    public enum Status {
        SUCCESS,
        ERROR,
    }

    public SubareaDeletionSummary(String subareaId, Status status, WellKnownErrorCode errorCode, String errorMsg) {
        this(subareaId, status, errorCode, errorMsg, Collections.emptyList());
    }

    public SubareaDeletionSummary(String subareaId) {
        // Success carries no code, an empty message and no arguments.
        this(subareaId, Status.SUCCESS, null, "", Collections.emptyList());
    }

    public SubareaDeletionSummary(String subareaId, Status status, WellKnownErrorCode errorCode, String errorMsg, List<String> arguments) {
        this.subareaId = subareaId;
        this.status = status;
        this.error = new APIErrorDTO(errorCode, errorMsg, arguments);
    }

    public String getSubareaId() {
        return subareaId;
    }

    public Status getStatus() {
        return status;
    }

    public WellKnownErrorCode getCode() {
        return error.getCode();
    }

    public String getMessage() {
        return error.getMessage();
    }

    public List<String> getArguments() {
        return error.getArguments();
    }

    /**
     * Returns a new summary built from this one if it is ERROR, else from the updated one.
     * Example: SUCCESS merged with ERROR X gives ERROR X, while ERROR A merged with anything stays
     * ERROR A.
     */
    public SubareaDeletionSummary merge(SubareaDeletionSummary updatedSubarea) {
        if (this.status.equals(Status.ERROR)) {
            return new SubareaDeletionSummary(this.getSubareaId(), this.getStatus(), this.error.getCode(), this.error.getMessage(), this.error.getArguments());
        } else {
            return new SubareaDeletionSummary(updatedSubarea.getSubareaId(), updatedSubarea.getStatus(), updatedSubarea.error.getCode(), updatedSubarea.error.getMessage(), updatedSubarea.error.getArguments());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubareaDeletionSummary that = (SubareaDeletionSummary) o;
        // Equal only when ID, status and error all match, with the error compared by its own
        // equals.
        return  !Objects.equals(subareaId, that.subareaId) || status != that.status || !Objects.equals(error, that.error) ? false : true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(subareaId, status, error);
    }
}
