/*
 * Request payload with source and destination schemes, an interface name, an action and a
 * free-form parameter map. The map is created on first addParameter, and getParameter returns null
 * both for a missing key and for a missing map. equals and hashCode cover all five fields; the
 * four strings are dereferenced directly and must be non-null.
 */
package rentavia.mei.model;

import java.util.HashMap;
import java.util.Map;

public class MeiRequest {

    private String sourceScheme;
    private String interfaceName;
    private String action;
    private String destinationScheme;
    private Map<String, Object> parameters;

    public String getSourceScheme() {
        return sourceScheme;
    }

    public void setSourceScheme(String sourceScheme) {
        this.sourceScheme = sourceScheme;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDestinationScheme() {
        return destinationScheme;
    }

    public void setDestinationScheme(String destinationScheme) {
        this.destinationScheme = destinationScheme;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * Creates the map on first use; putting an existing key overwrites its value.
     */
    public void addParameter(String key, Object value) {
        if(parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
    }

    public Object getParameter(String key) {
        if(parameters != null){
            return parameters.get(key);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MeiRequest that = (MeiRequest) o;

        if (!sourceScheme.equals(that.sourceScheme)) return false;
        if (!interfaceName.equals(that.interfaceName)) return false;
        if (!action.equals(that.action)) return false;
        if (!destinationScheme.equals(that.destinationScheme)) return false;
        return parameters != null ? parameters.equals(that.parameters) : that.parameters == null;
    }

    @Override
    public int hashCode() {
        int result = sourceScheme.hashCode();
        result = 31 * result + interfaceName.hashCode();
        result = 31 * result + action.hashCode();
        result = 31 * result + destinationScheme.hashCode();
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }
}
