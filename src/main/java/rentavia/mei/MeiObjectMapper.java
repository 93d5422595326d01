/*
 * Converts MEI messages to and from JSON while enforcing a supported range of message versions.
 * Outgoing messages are checked against the version last recorded for their destination scheme.
 * Incoming messages declare their own version and source scheme, and these are saved in mobile
 * settings before validation so that later outgoing messages to that scheme use that version.
 * Versions inside the range but different from the current one are routed to scaling helpers, each
 * of which throws UnsupportedMeiMessageException. Reads and writes that consult the stored
 * versions are synchronized on the mapper.
 */
package rentavia.mei;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import rentavia.common.MobileSetting;
import rentavia.mei.model.MeiMessage;
import rentavia.mei.model.UnsupportedMeiMessageException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeiObjectMapper {

    private static final Logger log = LoggerFactory.getLogger(MeiObjectMapper.class);
    private ObjectMapper objectMapper;
    private final Integer minVersion;
    private final Integer currentVersion;
    private final Integer maxVersion;


    /**
     * Arguments come in the order min, max, current, which differs from the order of the fields.
     */
    public MeiObjectMapper(Integer min, Integer max, Integer current) {
        objectMapper = new ObjectMapper();
        minVersion = min;
        currentVersion = current;
        maxVersion = max;
    }

    public synchronized String writeValueAsString(MeiMessage message) throws UnsupportedMeiMessageException {
        Map<String, Integer> meiSchemeVersion = MobileSetting.getMeiDestinationSchemeVersion();
        // Null when no version has been recorded for this destination, and isVersionValid rejects
        // null.
        Integer version = meiSchemeVersion.get(message.getRequest().getDestinationScheme());

        if (!isVersionValid(version)) {
            throw new UnsupportedMeiMessageException("Invalid outgoing message version: " + version);
        }

        try {
            if (version.equals(currentVersion)) {
                return objectMapper.writeValueAsString(message);
            } else if(version < currentVersion) {
                return downscaleAsString(message, version);
            } else {
                return upscaleAsString(message, version);
            }
        } catch (JsonProcessingException e) {
            log.error("Error while parsing the json to text", e);
            return null;
        }
    }

    /**
     * Parses without reading the version, checking the range or updating the stored scheme
     * versions.
     */
    public MeiMessage readValueWithoutScaling(String message) {
        try {
            return objectMapper.readValue(message, MeiMessage.class);
        } catch (IOException e) {
            log.error("Error while parsing the text to json", e);
            return null;
        }
    }

    public synchronized MeiMessage readValue(String message) throws UnsupportedMeiMessageException, IOException {
        SchemeVersion schemeVersion = getSchemeVersion(message);
        // The version is recorded before the range check, so even a rejected version becomes the
        // stored version for that scheme.
        updateDestinationSchemeVersionState(schemeVersion);

        if (!isVersionValid(schemeVersion.getVersion())) {
            throw new UnsupportedMeiMessageException("Invalid incoming message version: " + schemeVersion.getVersion());
        }

        try {
            if (schemeVersion.getVersion().equals(currentVersion)) {
                return objectMapper.readValue(message, MeiMessage.class);
            } else if (schemeVersion.getVersion() < currentVersion) {
                // This mirrors writing: an older incoming message goes to upscale and a newer one
                // goes to downscale.
                return upscale(message, schemeVersion.getVersion());
            } else {
                return downscale(message, schemeVersion.getVersion());
            }
        } catch(IOException e) {
            log.error("Error while parsing the text to json", e);
            return null;
        }
    }

    public boolean isVersionValid(Integer version) {
        // Bounds are inclusive: with min 1 and max 3, versions 1, 2 and 3 pass and null fails.
        return version != null && version >= minVersion && version <= maxVersion;
    }

    private void updateDestinationSchemeVersionState(SchemeVersion sv) {
        // The setting is written back only when the version is new or has changed for that scheme.
        if (isDestinationSchemeUpdated(sv)) {
            Map<String, Integer> meiSchemeVersion = MobileSetting.getMeiDestinationSchemeVersion();
            meiSchemeVersion.put(sv.getScheme(), sv.getVersion());
            MobileSetting.putMeiDestinationSchemeVersion(meiSchemeVersion);
        }
    }

    private boolean isDestinationSchemeUpdated(SchemeVersion schemaVersion) {
        Map<String, Integer> meiSchemeVersion = MobileSetting.getMeiDestinationSchemeVersion();
        Integer version = meiSchemeVersion.get(schemaVersion.getScheme());
        return version == null || !version.equals(schemaVersion.getVersion());
    }

    private MeiMessage downscale(String message, Integer version) throws UnsupportedMeiMessageException {
        throw new UnsupportedMeiMessageException("Not supported message version: " + version);
    }

    private MeiMessage upscale(String message, Integer version) throws UnsupportedMeiMessageException {
        throw new UnsupportedMeiMessageException("Not supported message version: " + version);
    }

    private String downscaleAsString(MeiMessage message, Integer version) throws UnsupportedMeiMessageException {
        throw new UnsupportedMeiMessageException("Not supported message version: " + version);
    }

    private String upscaleAsString(MeiMessage message, Integer version) throws UnsupportedMeiMessageException {
        throw new UnsupportedMeiMessageException("Not supported message version: " + version);
    }

    private SchemeVersion getSchemeVersion(String message) throws IOException {
        JsonNode rootNode = objectMapper.readTree(message);

        JsonNode versionNode = rootNode.path("version");
        JsonNode schemeNode = rootNode.path("request").path("sourceScheme");
        // Missing fields throw IOException out of readValue, because this runs before its try
        // block; a non-numeric version throws NumberFormatException from parseInt.
        if (versionNode.isMissingNode() || schemeNode.isMissingNode()) {
            throw new IOException("Missing version or request field in incoming message");
        }

        int version = Integer.parseInt(versionNode.asText());
        String scheme = schemeNode.asText();

        return new SchemeVersion(scheme, version);
    }

    /**
     * Pairs the source scheme of an incoming message with the version it declared.
     */
    private static class SchemeVersion {
        private String scheme;
        private Integer version;

        public SchemeVersion(String scheme, Integer version) {
            this.scheme = scheme;
            this.version = version;
        }

        public String getScheme() {
            return scheme;
        }

        public Integer getVersion() {
            return version;
        }
    }
}
