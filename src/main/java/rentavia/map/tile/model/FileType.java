/*
 * Classifies a file name as tile, zip, search or other by prefix, suffix and a pattern, checked in
 * that order.
 */
package rentavia.map.tile.model;

import java.util.regex.Pattern;

public enum FileType {
    TILE, SEARCH, ZIP, OTHER;

    /**
     * Matches an underscore, digits, an underscore, more digits, then a dot or the end, anywhere
     * in the name.
     */
    static public final Pattern tileFileRegexp = Pattern.compile("\\_\\d+\\_\\d+(\\.|$)");

    public static FileType fromFileName(String fileName) {
        if (fileName != null) {
            // && binds tighter than ||, so a name is a tile if it is tile_*.zip or a non-zip
            // matching the pattern. For example, data_1_2.zip is ZIP and search_1_2.db is TILE.
            if (fileName.startsWith("tile_") && fileName.endsWith(".zip") || !fileName.endsWith(".zip") && tileFileRegexp.matcher(fileName).find()) {
                return TILE;
            }
            if (fileName.endsWith(".zip")) {
                return FileType.ZIP;
            }
            if (fileName.startsWith("search_") && (fileName.endsWith(".db") || fileName.endsWith(".sql"))) {
                return FileType.SEARCH;
            }
        }
        return FileType.OTHER;
    }
}
