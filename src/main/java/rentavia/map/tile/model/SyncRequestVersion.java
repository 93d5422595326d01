/*
 * Holds a supported version range parsed from text such as "2-5", together with a short name and a
 * display name, and checks a configured version against it. The constructor parses the range and
 * throws InvalidVersionRangeException on bad input. checkConfiguredVersionInRange then records the
 * configured version, compares it with the inclusive bounds, and logs an error when it falls
 * outside them.
 */
package rentavia.map.tile.model;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncRequestVersion {
    private static final Logger log = LoggerFactory.getLogger(SyncRequestVersion.class);
    private long configuredVersion;
    private long max;
    private long min;
    private String shortName;
    private String prettyName;

    public SyncRequestVersion(String shortName, String prettyName, String range) throws InvalidVersionRangeException {
        this.shortName = shortName;
        this.prettyName = prettyName;
        parseVersionData(range);
    }

    /**
     * Parses the version range string.
     */
    private void parseVersionData(String rangeString) throws InvalidVersionRangeException {
        if (rangeString == null) {
            String errorMsg = "Version range cannot be null";
            log.error(errorMsg);
            throw new InvalidVersionRangeException(errorMsg);
        }
        // Splits on a hyphen with any whitespace around it, so "2 - 5" gives min 2 and max 5. A
        // negative bound adds a part, as "-1-3" splits into three parts. "5-" leaves one part
        // because trailing empty strings are dropped. Both cases are rejected.
        String[] split = rangeString.split("\\s*-\\s*");
        if (split.length != 2) {
            String errorMsg = "Invalid version range: " + rangeString;
            log.error(errorMsg);
            throw new InvalidVersionRangeException(errorMsg);
        }
        try {
            // Long.valueOf also rejects an empty or non-numeric part, which is rethrown with the
            // cause attached.
            min = Long.valueOf(split[0]);
            max = Long.valueOf(split[1]);
        } catch (NumberFormatException exception) {
            String errorMsg = "Invalid version range: " + rangeString + ", Error: " + exception.getMessage();
            log.error(errorMsg);
            throw new InvalidVersionRangeException(errorMsg, exception);
        }
        // Equal bounds such as "3-3" are allowed and accept only that one version.
        if (max < min) {
            String errorMsg = "Invalid version range, max value must be greater than or equal to min" + getRangeString();
            log.error(errorMsg);
            throw new InvalidVersionRangeException(errorMsg);
        }
    }

    /**
     * Check range of configured version.<br/>
     * Store version and logs error if the version is unsupported
     */
    public CompareResult checkConfiguredVersionInRange(long configured) {
        // The version is stored even when it is out of range, so getConfiguredVersion and toMap
        // report it either way.
        configuredVersion = configured;
        CompareResult result = verify(configured);
        if (result != CompareResult.WITHIN_RANGE) {
            log.error("Unsupported {} in tile_information: {}, supported range: {}", getPrettyName(), configured, getRangeString());
        }
        return result;
    }

    /**
     * Check if the given version is within the allowed range.
     */
    private CompareResult verify(long current) {
        // Both bounds are inclusive: with range 2-5, 1 is BELOW_RANGE, 6 is ABOVE_RANGE, and 2 or
        // 5 are WITHIN_RANGE.
        if (current < min) {
            return CompareResult.BELOW_RANGE;
        }
        if (current > max) {
            return CompareResult.ABOVE_RANGE;
        }
        return CompareResult.WITHIN_RANGE;
    }

    /**
     * Get maximum version supported
     */
    public long getMax() {
        return max;
    }

    /**
     * Get minimum version supported
     */
    public long getMin() {
        return min;
    }

    /**
     * Get the abbreviated name identifying what kind of version is this
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Get configured version
     */
    public long getConfiguredVersion() {
        return configuredVersion;
    }

    /**
     * Set configured version
     */
    public void setConfiguredVersion(long configured) {
        this.configuredVersion = configured;
    }

    /**
     * Get description of configured version
     */
    public String getPrettyName() {
        return prettyName;
    }

    /**
     * Get string representation of supported version range
     */
    public String getRangeString() {
        // Built from the parsed numbers, so "2 - 5" is shown as "2-5".
        return min + "-" + max;
    }

    /**
     * Includes the bounds, the short name and the configured version, but not the display name.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("max", max);
        map.put("min", min);
        map.put("shortName", shortName);
        map.put("configuredVersion", configuredVersion);
        return map;
    }

    public enum CompareResult {
        WITHIN_RANGE,
        BELOW_RANGE,
        ABOVE_RANGE
    }
}
