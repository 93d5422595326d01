/*
 * Wraps the set of subareas returned in one response; the no-argument constructor starts it empty,
 * while the other stores the given set as is.
 */
package rentavia.map.tile.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Response containing a set of subareas.
 */
public class SubareasResponse {
    private Set<ExtendedSubareaWithFilesSet> subareas;

    public SubareasResponse() {
        this.subareas = new HashSet<>();
    }

    public SubareasResponse(final Set<ExtendedSubareaWithFilesSet> subareas) {
        this.subareas = subareas;
    }

    public Set<ExtendedSubareaWithFilesSet> getSubareas() {
        return subareas;
    }

    public void setSubareas(final Set<ExtendedSubareaWithFilesSet> subareas) {
        this.subareas = subareas;
    }
}
