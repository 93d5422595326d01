/*
 * Carries a list of subarea IDs, read-only here and null until the field is set.
 */
package rentavia.map.tile.model;

import java.util.List;

public class DeleteSubareasDTO {

    private List<String> subareas;

    public List<String> getSubareas() {
        return subareas;
    }
}
