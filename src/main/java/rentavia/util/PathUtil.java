/*
 * Joins file-system path parts with File.separator, adding it only when the left part lacks it and
 * treating null parts as empty, e.g. joinPath("a/", "b") gives "a/b".
 */
package rentavia.util;

import java.io.File;

public class PathUtil {

	public static String joinPath(String basePath, String subPath) {

		if (basePath == null) {
			basePath = "";
		}

		if (subPath == null) {
			subPath = "";
		}

		return basePath + (basePath.endsWith(File.separator) ? "" : File.separator) + subPath;
	}

	public static String joinPath(String basePath, String... subPaths) {

		String joinedPath = basePath;

		// Folds left; with no subPaths basePath is returned unchanged, even if null.
		for (String subPath : subPaths) {

			joinedPath = joinPath(joinedPath, subPath);
		}

		return joinedPath;
	}
}
