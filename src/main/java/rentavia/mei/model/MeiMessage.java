/*
 * Message model holding a version, a request and a list of additional data items, mapped to and
 * from JSON by Jackson. The JsonIgnore accessors read or write entries in the request's parameter
 * map without becoming JSON properties. They return null when there is no request and cast the
 * stored value to the type asked for, so a value of another type raises ClassCastException.
 */
package rentavia.mei.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import rentavia.mei.MeiRequestHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeiMessage {
    private static final Logger log = LoggerFactory.getLogger(MeiRequestHandler.class);

    private Integer version;
    private MeiRequest request;
    private List<AdditionalData> additionalData;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public MeiRequest getRequest() {
        return request;
    }

    public void setRequest(MeiRequest request) {
        this.request = request;
    }

    public List<AdditionalData> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(List<AdditionalData> additionalData) {
        this.additionalData = additionalData;
    }

    @JsonIgnore
    public String getUserId() {
        if (request != null && request.getParameters() != null) {
            return (String) request.getParameter("userId");
        }
        return null;
    }

    @JsonIgnore
    public String getStringParameter(String key) {
        if (request != null) {
            return (String) request.getParameter(key);
        }
        return null;
    }

    @JsonIgnore
    public Boolean getBooleanParameter(String key) {
        if (request != null) {
            return (Boolean) request.getParameter(key);
        }
        return null;
    }

    @JsonIgnore
    public Integer getIntegerParameter(String key) {
        if (request != null) {
            return (Integer) request.getParameter(key);
        }
        return null;
    }

    @JsonIgnore
    public void setRequestParameter(String key, Object value) {
        if (request != null) {
            request.addParameter(key, value);
        }
    }

    @JsonIgnore
    public Map getMapParameter(String key) {
        if (request != null) {
            return (Map) request.getParameter(key);
        }

        return null;
    }

    @JsonIgnore
    public MeiMessage getCopy() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(mapper.writeValueAsString(this), this.getClass());
        } catch (IOException e) {
            log.error("Error while creating a copy of mei message ", e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MeiMessage that = (MeiMessage) o;

        if (!version.equals(that.version)) return false;
        if (!request.equals(that.request)) return false;
        return additionalData != null ? additionalData.equals(that.additionalData) : that.additionalData == null;
    }

    @Override
    public int hashCode() {
        int result = version.hashCode();
        result = 31 * result + request.hashCode();
        result = 31 * result + (additionalData != null ? additionalData.hashCode() : 0);
        return result;
    }
}
