package com.ge.dig.sws.grid.util;

import java.util.List;

public class ListUtil {

    /**
     * Method to convert the list into strings with the given delimiter between list items.
     * 
     * @param list
     *            Requires {@link List} of {@link String}, cannot be null.
     * @param delimiter
     *            Requires {@link String}, cannot be null.
     * @return a {@link String} with the delimiter encapsulated the list items.
     */
    public static String separateListByDelimiter(final List<String> list, String delimiter) {
        // A null or empty list gives null, not an empty string.
        if (null == list || list.size() == 0) {
            return null;
        }
        StringBuilder output = new StringBuilder();
        for (String item : list) {
            output.append(item);
            output.append(delimiter);
        }
        // Removes the single trailing delimiter, e.g. [a, b] with "," builds "a,b," and keeps
        // "a,b".
        output.setLength(output.length() - String.valueOf(delimiter).length());
        return output.toString();
    }
}
