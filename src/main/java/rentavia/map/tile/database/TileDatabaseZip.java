/*
 * Stores tiles as named entries in a single archive.zip inside a configured directory, with reads
 * and writes guarded by one read/write lock per instance. Reads open the archive and scan its
 * entries for the requested names. Every update to an existing archive builds a fresh
 * temp-archive.zip and then moves it over archive.zip: first the old entries that are not being
 * replaced are copied, then the new ones are appended. A public write takes the write lock, which
 * keeps readers of this instance from opening the archive while it is being replaced.
 */
package rentavia.map.tile.database;

import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rentavia.common.Constants;
import rentavia.common.RentaviaProperties;
import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.PathUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the directory path, the lock and a counter, so all tile data lives on disk and is
 * reread from archive.zip on every call.
 */
public class TileDatabaseZip implements TileDatabase {
    private static final Logger log = LoggerFactory.getLogger(TileDatabaseZip.class);

    private static final String ARCHIVE_FILE_NAME = "archive.zip";
    private static final String TEMP_ARCHIVE_FILE_NAME = "temp-archive.zip";

    private String directoryName;
    private ReadWriteLock readWriteLock;

    /**
     * Counter changed only by incrementReferences and decrementReferences, starting at zero;
     * nothing in this class reads it to decide anything.
     */
    private int count;

    /**
     * Creates the directory and any missing parents, and fails only when the directory is absent
     * and mkdirs reports failure.
     */
    private void recreateDirStructure() throws IOException {
        final File directory = new File(directoryName);
        if(!directory.exists() && !directory.mkdirs()) {
            throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0008.toString(directory.getAbsolutePath()));
        }
    }

    /**
     * The directory is created eagerly so later writes can assume it exists, although the archive
     * itself is created only on the first write.
     */
    public TileDatabaseZip(final String directoryName) throws IOException {
        this.directoryName = directoryName;
        recreateDirStructure();
        this.readWriteLock = new ReentrantReadWriteLock();
        this.count = 0;
    }

    /**
     * Returns null when archive.zip does not exist or has no entry with exactly this name.
     */
    @Override
    public byte[] read(final String fileName) throws IOException {
        getReadWriteLock().readLock().lock();

        try {
            return readEntryFromZipFile(fileName);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    /**
     * Unlike the single-name read, this never throws: archive errors are logged and whatever was
     * read before the error is returned.
     */
    @Override
    public Map<String,byte[]> read(final Set<String> fileNames) {
        getReadWriteLock().readLock().lock();

        try {
            return readEntriesFromZipFile(fileNames);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public File write(final String fileName, final InputStream source) throws IOException {
        getReadWriteLock().writeLock().lock();

        try {
            return writeEntryToZipFile(source, fileName);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * The returned list always holds exactly one element, the archive file, and cannot be
     * modified.
     */
    @Override
    public Collection<File> write(final boolean updateFile, final ZipInputStream source) throws IOException {
        final List<File> fileList = new ArrayList<>();

        getReadWriteLock().writeLock().lock();
        try {
            final File sourceFile = writeZipStreamToZipFile(updateFile, source);
            fileList.add(sourceFile);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        return Collections.unmodifiableList(fileList);
    }

    /**
     * Returns the value after the change, so the first call on a new instance returns 1.
     */
    public int incrementReferences() {
        return ++count;
    }

    /**
     * Can go below zero, because nothing checks the value before decrementing it.
     */
    public int decrementReferences() {
        return --count;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    /**
     * Scans entries in archive order and stops at the first name that matches exactly, reading
     * that entry fully into memory through a buffer of the configured size.
     */
    private byte[] readEntryFromZipFile(final String fileName) throws IOException {
        final File archiveFile = new File(PathUtil.joinPath(directoryName, ARCHIVE_FILE_NAME));
        byte[] result = null;
        if (archiveFile.exists()) {
            try (final ZipFile archiveZipFile = new ZipFile(archiveFile)) {
                final Enumeration<? extends ZipEntry> archiveEntries = archiveZipFile.entries();

                while(archiveEntries.hasMoreElements()) {
                    final ZipEntry archiveZipEntry = archiveEntries.nextElement();
                    final String archiveEntryName = archiveZipEntry.getName();
                    if(archiveEntryName.equals(fileName)) {
                        try (final InputStream archiveEntryInputStream = archiveZipFile.getInputStream(archiveZipEntry);
                             final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                            IOUtils.copy(archiveEntryInputStream, byteArrayOutputStream, RentaviaProperties.instance().getByteBufferSizeInBytes());
                            byteArrayOutputStream.flush();
                            result = byteArrayOutputStream.toByteArray();
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stops scanning once it has found as many matches as there are names requested, so it does
     * not read the rest of the archive. For example, with {"a","b"} and entries a, x, b, y, it
     * stops after b. Names not in the archive are simply missing from the map, and an empty set
     * gives an empty map.
     */
    private Map<String, byte[]> readEntriesFromZipFile(final Set<String> fileNames) {
        final Map<String, byte[]> result = new HashMap<>();
        final int requestSize = fileNames.size();

        final File archiveFile = new File(PathUtil.joinPath(directoryName, ARCHIVE_FILE_NAME));

        try {
            if (archiveFile.exists()) {
                try (final ZipFile archiveZipFile = new ZipFile(archiveFile)) {
                    final Enumeration<? extends ZipEntry> archiveEntries = archiveZipFile.entries();
                    int currentSize = 0;

                    while(currentSize < requestSize && archiveEntries.hasMoreElements()) {
                        final ZipEntry archiveZipEntry = archiveEntries.nextElement();

                        final String archiveEntryName = archiveZipEntry.getName();
                        if(fileNames.contains(archiveEntryName)) {
                            try (final InputStream archiveEntryInputStream = archiveZipFile.getInputStream(archiveZipEntry);
                                 final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                                IOUtils.copy(archiveEntryInputStream, byteArrayOutputStream, RentaviaProperties.instance().getByteBufferSizeInBytes());
                                byteArrayOutputStream.flush();
                                final byte[] data = byteArrayOutputStream.toByteArray();
                                result.put(archiveZipEntry.getName(), data);
                                ++currentSize;
                            }
                        }
                    }
                }
            }
        } catch (final IOException e) {
            log.error("Could not extract tiles from tile database: " + archiveFile.getAbsolutePath(), e);
        }

        return result;
    }

    /**
     * Rewrites the whole archive to add or replace a single entry. The entry is appended last,
     * after every old entry except the one with the same name.
     */
    private File writeEntryToZipFile(final InputStream source, final String fileName) throws IOException{
        final File archiveFile = new File(PathUtil.joinPath(directoryName, ARCHIVE_FILE_NAME));
        // The temp file has a fixed name in the same directory, so two writes running at once
        // would overwrite each other's output; the write lock held by the callers prevents this.
        final File tempArchiveFile = MapTileUtility.getInstance().createDirsAndFile(directoryName, TEMP_ARCHIVE_FILE_NAME);

        try(final ZipOutputStream zipOutputStream = new ZipOutputStream(
                new BufferedOutputStream(
                        new FileOutputStream(tempArchiveFile, false),
                        RentaviaProperties.instance().getByteBufferSizeInBytes()))) {
            final Map<String, byte[]> ignoreList = new HashMap<>();
            // Only the key is used, as the set of names to skip, so the value can be null.
            ignoreList.put(fileName, null);
            copyFileToZipOutputStream(archiveFile, zipOutputStream, ignoreList);
            copyEntryToZipOutputStream(source, fileName, zipOutputStream);
        }
        // Runs only after the try block has closed the stream, so the zip central directory is
        // complete before the temp file replaces archive.zip.
        Files.move(tempArchiveFile, archiveFile);
        return archiveFile;
    }

    /**
     * When updateFile is false, a merge is refused if an archive already exists. With no existing
     * archive, updateFile is ignored and the stream is written as the new archive.
     */
    private File writeZipStreamToZipFile(final boolean updateFile, final ZipInputStream source) throws IOException{
        final File archiveFile = new File(PathUtil.joinPath(directoryName, ARCHIVE_FILE_NAME));

        if(archiveFile.exists()) {
            final File tempArchiveFile = MapTileUtility.getInstance().createDirsAndFile(directoryName, TEMP_ARCHIVE_FILE_NAME);
            try(final ZipOutputStream zipOutputStream = new ZipOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(tempArchiveFile, false),
                            RentaviaProperties.instance().getByteBufferSizeInBytes()))) {
                // This check runs after the temp file has already been opened for writing, so
                // archive.zip itself is left untouched when the merge is refused.
                if(!updateFile) {
                    throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0013.toString(archiveFile.getAbsolutePath()));
                }
                // The incoming entries serve two purposes: their names decide which old entries to
                // skip, and their bytes are written after the old entries. The effect is that
                // incoming entries win over old entries with the same name.
                final Map<String, byte[]> ignoreList = getMapFromZipInputStream(source);
                copyFileToZipOutputStream(archiveFile, zipOutputStream, ignoreList);
                copyMapToZipOutputStream(ignoreList, zipOutputStream);
            }

            Files.move(tempArchiveFile, archiveFile);
        }
        else {
            // Recreates the directory in case it was removed since construction. createNewFile
            // returns false if a file has appeared in the meantime, and that case is reported as
            // an error.
            recreateDirStructure();
            final boolean archiveFileCreated = archiveFile.createNewFile();
            if(!archiveFileCreated) {
                throw new IOException(Constants.MapSynchronizationService.Error.TILESYNC_0010.toString(archiveFile.getAbsolutePath()));
            }
            // The source stream is copied byte for byte, with no per-entry processing, into the
            // new archive file.
            try (final OutputStream outputStream = new FileOutputStream(archiveFile)) {
                IOUtils.copy(source, outputStream, RentaviaProperties.instance().getByteBufferSizeInBytes());
            }
        }

        return archiveFile;
    }

    /**
     * Loads every entry of the stream into memory, keyed by entry name. If a name appears more
     * than once, the later entry replaces the earlier one in the map.
     */
    private Map<String, byte[]> getMapFromZipInputStream(final ZipInputStream source) throws IOException {
        final Map<String, byte[]> result = new HashMap<>();

        final ZipInputStream zipInputStream = new ZipInputStream(source);
        for(ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
            try (final ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                IOUtils.copy(zipInputStream, data, RentaviaProperties.instance().getByteBufferSizeInBytes());
                data.flush();
                result.put(zipEntry.getName(), data.toByteArray());
            }
            zipInputStream.closeEntry();
        }
        return result;
    }

    // Copies every entry of the existing archive except those whose names are keys of ignoreList.
    private void copyFileToZipOutputStream(final File sourceFile, final ZipOutputStream destinationZipOutputStream, final Map<String, byte[]> ignoreList) throws IOException {
        // An I/O error while copying an entry is wrapped in UncheckedIOException inside the loop,
        // then unwrapped and rethrown as the original IOException by the outer catch.
        try {
            if (sourceFile.exists()) {
                try (final ZipFile sourceZipFile = new ZipFile(sourceFile)) {
                    final Enumeration<? extends ZipEntry> entries = sourceZipFile.entries();
                    while (entries.hasMoreElements()) {
                        try {
                            final ZipEntry sourceZipEntry = entries.nextElement();
                            if(ignoreList.containsKey(sourceZipEntry.getName())) {
                                continue;
                            }
                            destinationZipOutputStream.putNextEntry(new ZipEntry(sourceZipEntry.getName()));
                            try (final InputStream sourceZipEntryInputStream = sourceZipFile.getInputStream(sourceZipEntry)) {
                                IOUtils.copy(
                                        sourceZipEntryInputStream,
                                        destinationZipOutputStream,
                                        RentaviaProperties.instance().getByteBufferSizeInBytes());
                            }
                            destinationZipOutputStream.closeEntry();
                        } catch (final IOException e) {
                            throw new UncheckedIOException("Unable to retrieve entry from file: " + sourceFile.getAbsolutePath(), e);
                        }
                    }
                }
            }
        } catch (final UncheckedIOException e) {
            // Rethrows the IOException from inside the loop, so a failure on any one entry aborts
            // the whole rewrite.
            throw e.getCause();
        } catch (final IOException e) {
            // Reached only when opening the old archive fails. The error is logged, and the caller
            // goes on writing the new entries into an archive that contains none of the old ones.
            log.error("Unable to open zip file, it may be corrupt", e);
        }
    }

    /**
     * The caller is responsible for the source stream: this method reads it to the end but never
     * closes it.
     */
    private void copyEntryToZipOutputStream(final InputStream sourceStream, final String sourceFileName, final ZipOutputStream destinationZipOutputStream) throws IOException {
        destinationZipOutputStream.putNextEntry(new ZipEntry(sourceFileName));
        IOUtils.copy(sourceStream, destinationZipOutputStream, RentaviaProperties.instance().getByteBufferSizeInBytes());
        destinationZipOutputStream.closeEntry();
    }

    /**
     * Entries are written in HashMap iteration order, so their order in the resulting archive is
     * not defined.
     */
    private void copyMapToZipOutputStream(final Map<String, byte[]> sourceMap, final ZipOutputStream destinationZipOutputStream) throws IOException {
        for(Map.Entry<String, byte[]> mapEntry : sourceMap.entrySet()) {
            destinationZipOutputStream.putNextEntry(new ZipEntry(mapEntry.getKey()));
            try (final ByteArrayInputStream entryInputStream = new ByteArrayInputStream(mapEntry.getValue())) {
                IOUtils.copy(entryInputStream, destinationZipOutputStream, RentaviaProperties.instance().getByteBufferSizeInBytes());
                destinationZipOutputStream.closeEntry();
            }
        }
    }

    private ReadWriteLock getReadWriteLock() {
        return this.readWriteLock;
    }
}
