package rentavia.map.tile.utility;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * A utility class to check if the map tile file is valid
 */
public class Checksum
{
	/**
	 * Calculate MD5 checksum of the map tile file
	 *
	 * @param file
	 * @return checksum
	 * @throws IOException
	 */
	public static String calculateMD5CheckSum(File file) throws IOException
	{
		if( file == null || !file.exists() )
		{
			return null;
		}

		return Files.asByteSource(file).hash(Hashing.md5()).toString().toLowerCase();
	}
}
