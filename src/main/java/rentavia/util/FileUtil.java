/*
 * Static file helpers: locating storage directories through the main activity's context, writing
 * JSON files with a one-generation backup and reading them back with fallback, checking paths and
 * URIs, and moving or deleting files. putJsonFileWithBackup and readFromJsonFileOrBackup work on
 * the same naming scheme: each write first copies the current file to name + ".backup", so a later
 * read that fails to parse can recover the previous content and copy it back over the damaged
 * file.
 */
package rentavia.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.google.common.io.Files;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rentavia.camera.errors.CameraServiceError;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixnozo.ge.com.referenceapplication.MainActivity;

public class FileUtil {

	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	
	public static File getExternalFilesDir(String dir) {
		
		// Needs MainActivity.instance set; Android returns null here when shared storage is
		// unavailable.
		return MainActivity.instance.getApplicationContext().getExternalFilesDir(dir);
	}

	public static File getInternalFilesDir() {

		return MainActivity.instance.getApplicationContext().getFilesDir();
	}

	public static void putJsonFileWithBackup (String jsonPayload, String fullFilePath) throws IOException {

		File targetMM = new File(fullFilePath);
		File backupMM = new File(fullFilePath + ".backup");

		// Copying before the overwrite keeps the previous version as the backup; on the first
		// write no backup is made.
		if (targetMM.exists()) {
			Files.copy(targetMM, backupMM);
		}

		// fullFilePath must contain a parent directory; missing parents are created.
		if (!targetMM.getParentFile().exists() && !targetMM.getParentFile().mkdirs()) {
			throw new IOException("Error create the directory " + targetMM.getParent());
		}
		Files.write(jsonPayload.getBytes(StandardCharsets.UTF_8), targetMM);
	}

	public static <T> T readFromJsonFileOrBackup(File target, Class<T> clazz) throws IOException {

		String jsonPayload;
		byte[] fileBinary;
		final String filename = target.getName();

		// A missing target returns null without consulting the backup.
		if (!target.exists())
			return null;

		try {
			fileBinary = Files.toByteArray(target);
			jsonPayload = new String(fileBinary, StandardCharsets.UTF_8);
			return JsonUtil.fromJsonWithoutEscapes(jsonPayload, clazz);
		} catch (JsonSyntaxException parsingErr) {
			log.warn("Unable to read from file: "+filename+", attempting to read from its backup");
			return readFromBackupOfJsonFile(new File(PathUtil.joinPath(target.getParent(), filename + ".backup")), target, clazz);
		}
	}

	private static <T> T readFromBackupOfJsonFile(File source, File target, Class<T> clazz) throws IOException {
		
		String jsonPayload;
		byte[] fileBinary;
		final String backupFilename = source.getName();
		
		try {
			fileBinary = Files.toByteArray(source);
			jsonPayload = new String(fileBinary, StandardCharsets.UTF_8);
			T obj = JsonUtil.fromJsonWithoutEscapes(jsonPayload, clazz);
			// Restores the parsed backup over the target so the next read succeeds directly; a
			// missing backup surfaces as an IOException from reading it.
			Files.copy(source, target);
			return obj;
		} catch (JsonSyntaxException parsingErr) {
			throw new IOException(String.format("Unable to read from backup file: %1s, this is an unrecoverable error", backupFilename), parsingErr);
		}
	}


	/**
	 * Checks to see if the provided path contains a segment of two or more dots followed by a
	 * path separator (e.g. "../"), which could indicate a path traversal attack.
	 */
	public static void guardFilePathTraversalAttack(String filePath) {
		if (StringUtil.isNotBlank(filePath)) {
			// Matches two or more dots followed by one or more "/" or "\", e.g. "a/../b" and
			// "..\x" throw, while "v..2" passes; blank paths are not checked.
			Pattern pattern = Pattern.compile("(\\.{2,}[\\\\/]+)");
			Matcher m = pattern.matcher(filePath);
			if (m.find()) {
				throw new SecurityException("Path traversal attempt in: " + filePath);
			}
		}
	}

	public static void guardFileForImageType(ContentResolver resolver, Uri uri) throws CameraServiceError {
		final String  mimeType = getMimeType(resolver, uri);

		if (mimeType == null){
			throw new CameraServiceError("Invalid File. Expected mime type!");
		}

		String[] splitMimeType = mimeType.split("/");

		// Only the part before "/" is compared, so "image/png" passes and "application/pdf"
		// throws.
		if (splitMimeType == null || splitMimeType.length <= 0 || !splitMimeType[0].equals("image")) {
			throw new CameraServiceError("Invalid File. Expected image type!");
		}

	}

	public static String getMimeType(ContentResolver resolver, Uri uri){

		if (uri == null){
			return null;
		}

		// content URIs are asked directly; any other scheme is rebuilt as a file URI from its
		// path.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return resolver.getType(uri);
		} else {
			return resolver.getType(Uri.fromFile(new File(uri.getPath())));
		}
	}

	public static void deleteRecursively(String parentDir) throws IOException {
		// Deletes the directory with all its contents; a directory that does not exist is left as
		// is.
		FileUtils.deleteDirectory(new File(parentDir));
	}

	public static void moveTo(String from, String to) throws IOException, SecurityException {

		moveTo(Paths.get(from), Paths.get(to), true);
	}

	/**
	 * @param atomic When true, attempt to use an atomic move; if it is not supported, fall back
	 *               to a non-atomic move.
	 */
	private static void moveTo(Path from, Path to, boolean atomic) throws IOException, SecurityException {

		try {
			if (atomic) {
				// ATOMIC_MOVE fails with AtomicMoveNotSupportedException, for example across file
				// stores; the retry uses the non-atomic branch, which cannot throw it again, so
				// recursion stops after one level.
				java.nio.file.Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
			} else {
				java.nio.file.Files.move(from, to);
			}
		} catch (AtomicMoveNotSupportedException e) {

			log.warn("atomic move not supported, trying in non-atomic mode");
			moveTo(from, to, false);
		}
	}

	public static void closeHandler(ParcelFileDescriptor pfd) {
		if (pfd == null) {
			return;
		}

		try {
			pfd.close();
		} catch (IOException e) {
			// Close failures are only logged, so callers can use this in cleanup code without
			// handling exceptions.
			log.error("Could not close file descriptor");
		}
	}
}
