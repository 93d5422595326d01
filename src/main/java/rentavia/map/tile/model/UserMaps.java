/*
 * Holds the two subarea id lists from the "dynamic" and "static" JSON keys of a user's
 * assignments. SubareaManager uses them to decide which subareas may not be deleted.
 */
package rentavia.map.tile.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class UserMaps {

  @JsonProperty("dynamic")
  @Nonnull
  private List<String> dynamicSubareas = new ArrayList<>();

  @JsonProperty("static")
  @Nonnull
  private List<String> staticSubareas = new ArrayList<>();

  public List<String> getDynamicSubareas() {
    return dynamicSubareas;
  }

  public List<String> getStaticSubareas() {
    return staticSubareas;
  }

  public void setDynamicSubareas(@Nonnull List<String> dynamicSubareas) {
    this.dynamicSubareas = dynamicSubareas;
  }

  public void setStaticSubareas(@Nonnull List<String> staticSubareas) {
    this.staticSubareas = staticSubareas;
  }

  /**
   * True if the id is in either list, so a subarea listed in both still counts once.
   */
  public boolean hasSubarea(String subareaId) {
    return dynamicSubareas.contains(subareaId) || staticSubareas.contains(subareaId);
  }

  /**
   * Intersects the requested ids with the union of both lists through sets, which drops duplicates
   * and order. For example, a request of [a, b, a] with static [a] returns [a], and an empty
   * request returns [].
   */
  public List<String> getAlreadyDefinedSubareas(List<String> subareaIds) {
    Set<String> alreadyDefinedSubareas = new HashSet<>(subareaIds);

    alreadyDefinedSubareas.retainAll(getAllUserSubareas());

    return new ArrayList<>(alreadyDefinedSubareas);
  }

  private Set<String> getAllUserSubareas() {
    return Stream
        .concat(dynamicSubareas.stream(), staticSubareas.stream())
        .collect(Collectors.toSet());
  }
}
