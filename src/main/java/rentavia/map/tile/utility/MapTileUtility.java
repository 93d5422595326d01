/*
 * Resolves where synced map tile files live on disk and creates them there. Paths are built from
 * the data directory, then the configured sync folder, then a GIS name and a subarea id. Tiles go
 * one level further, into two two-character folders taken from the tile file name. File creation
 * canonicalizes the target and refuses anything that resolves outside the sync folder, before any
 * directory is made. A single shared instance also hands out one shared tile database manager.
 */
package rentavia.map.tile.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rentavia.common.Constants;
import rentavia.common.MEDataDirectory;
import rentavia.common.RentaviaProperties;
import rentavia.map.tile.database.TileDatabaseManager;
import rentavia.map.tile.database.TileDatabaseManagerImpl;
import rentavia.util.PathUtil;

public class MapTileUtility
{
	/**
	 * Only the first dot matters: getDirectoryName cuts the tile name at its first occurrence, so
	 * a.b.map keeps only a.
	 */
	private static final String FILE_EXTENSION = ".";

	private static final TileDatabaseManager TILE_DATABASE_MANAGER = new TileDatabaseManagerImpl();

	private static final MapTileUtility INSTANCE = new MapTileUtility();

	private MapTileUtility()
	{
	}

	public static MapTileUtility getInstance()
	{
		return INSTANCE;
	}

	public String getParentDirectoryPath()
	{
		return PathUtil.joinPath(MEDataDirectory.INSTANCE.getDataDir().getAbsolutePath(), RentaviaProperties.instance().getSyncFilesDirectory());
	}

	public String getParentDirectoryPath(String gis)
	{
		return PathUtil.joinPath(getParentDirectoryPath(), gis);
	}

	public String getPathToSubarea(String gis, String subareaId)
	{
		return PathUtil.joinPath(getParentDirectoryPath(gis), subareaId);
	}

	public TileDatabaseManager getTileDatabaseManager()
	{
		return TILE_DATABASE_MANAGER;
	}

	public void buildDirectory(File dir) throws IOException
	{
		// Short-circuit: mkdirs runs only when the directory is absent, and a false result from it
		// means creation failed.
		boolean isExistedOrCreated = dir.exists() || dir.mkdirs();

		if( !isExistedOrCreated )
		{
			throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0008.toString(dir));
		}
	}

	public File createDirsAndFile(String directoryAbsolutePath, String filename) throws IOException
	{
		String filePathRaw = PathUtil.joinPath(directoryAbsolutePath, filename);

		// Normalizing before building directories means a path rejected with SecurityException
		// leaves no directories behind.
		File file = new File(normalizePath(filePathRaw));

		if( directoryAbsolutePath != null )
		{
			// create directories if they don't exist
			buildDirectory(new File(directoryAbsolutePath));
		}

		// An existing file is deleted and recreated, so a returned file has always just been
		// created empty; false with no file present means creation failed.
		if( !file.createNewFile() )
		{
			if( !file.exists() )
			{
				throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0010.toString(file.getAbsolutePath()));
			}

			if( !file.delete() )
			{
				throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0009.toString(file.getAbsolutePath()));
			}

			if( !file.createNewFile() )
			{
				throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0010.toString(file.getAbsolutePath()));
			}
		}

		return file;
	}

	private String normalizePath(String pathRawString) throws IOException
	{
		Path path = Paths.get(pathRawString);
		File canonicalFile = path.toFile();
		String canonicalPath = canonicalFile.getCanonicalPath();

		String tileSyncPathString = getParentDirectoryPath();
		Path tileSyncPath = Paths.get(tileSyncPathString);

		File tileSyncFile = tileSyncPath.toFile();
		String tileSyncAbsolutePath = tileSyncFile.getCanonicalPath();

		// Path.startsWith compares whole name elements, so with a sync root of /data/sync,
		// /data/sync/a/t.map passes while /data/sync2/t.map and /data/sync/../x (canonical
		// /data/x) both fail.
		if( !Paths.get(canonicalPath).startsWith(Paths.get(tileSyncAbsolutePath)) )
		{
			throw new SecurityException(String.format("Incorrect path %s", pathRawString));
		}

		return canonicalPath;
	}

	public String getDirectoryName(String gis, String subareaId, String mapTileFile)
	{
		String mapTileFileWithoutExtension = mapTileFile;

		int extensionStartIndex = mapTileFile.indexOf(FILE_EXTENSION);

		if( extensionStartIndex != -1 )
		{
			mapTileFileWithoutExtension = mapTileFile.substring(0, extensionStartIndex);
		}

		List<String> tileSubDirectories = new ArrayList<>(Arrays.asList(mapTileFileWithoutExtension.split("_")));
		String minLat, minLong;

		// Example: tile_12345_678.map loses its extension and splits into tile, 12345 and 678,
		// giving minLat 78 and minLong 45; tile_5_7 gives 07 and 05 after zero padding.
		if( tileSubDirectories.size() >= 2 )
		{
			// get the lat number from the filename
			String maxLat = tileSubDirectories.remove(tileSubDirectories.size() - 1);

			minLat = maxLat.substring(Math.max(maxLat.length() - 2, 0));

			// make sure it has 2 digits
			while( minLat.length() < 2 )
			{
				minLat = "0" + minLat;
			}

			// make sure it has 2 digits
			String maxLong = tileSubDirectories.remove(tileSubDirectories.size() - 1);
			minLong = maxLong.substring(Math.max(maxLong.length() - 2, 0));

			while( minLong.length() < 2 )
			{
				minLong = "0" + minLong;
			}
		}
		else
		{
			// if the filename doesn't have the coordinates in its format, split it in half
			int halfLng = mapTileFileWithoutExtension.length() / 2;

			minLat = mapTileFileWithoutExtension.substring(0, halfLng);

			minLong = mapTileFileWithoutExtension.substring(halfLng);
		}

		// The longitude folder comes before the latitude folder, giving parent/gis/subarea/45/78
		// for the example above.
		return PathUtil.joinPath(getParentDirectoryPath(gis), subareaId, minLong, minLat);
	}
}
