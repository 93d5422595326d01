package rentavia.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    /**
     * True for null, "" and text of whitespace only.
     */
    public static boolean isBlank(String value) {
        return StringUtils.isBlank(value);
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * Index of the first element equal to value, or -1 when there is none or the array is null.
     */
    public static int getIndexOf(String[] values, String value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (StringUtils.equals(values[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
