/*
 * Applies SQL update files produced by extraction to the SQLite search databases that sit beside
 * them. updateDb pairs every .sql search file with a same-named .db file in its directory, then
 * submits one task per database to a two-thread pool. Each task runs its files' lines as update
 * commands and deletes each file once it has been applied.
 */
package rentavia.map.tile.synchronization;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import rentavia.common.DataBaseManager;
import rentavia.map.tile.model.ExtractResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SearchFileManager {
    private static final String SQL_EXT = ".sql";
    private static final Logger log = LoggerFactory.getLogger(SearchFileManager.class);

    /**
     * At most two databases are updated at once; files for the same database run in turn within
     * one task.
     */
    private ExecutorService dbUpdateExecutorService = Executors.newFixedThreadPool(2);


    Set<Future<?>> updateDb(Set<ExtractResult> extractResults) {
        Set<Future<?>> fileProcessing = new HashSet<>();

        Map<File, Set<File>> files = extractDBToSql(extractResults.stream().map(ExtractResult::getSearchFiles).flatMap(Collection::stream).collect(Collectors.toSet()));
        for (Map.Entry<File, Set<File>> entry : files.entrySet()) {
            // Exceptions are caught inside the task, so the returned futures complete normally and
            // let callers wait but not learn of failures. A failure stops that database's
            // remaining files, which stay on disk.
            fileProcessing.add(dbUpdateExecutorService.submit(() -> {
                try {
                    for (File sqlFile : entry.getValue()) {
                        // Every line of the file is one command, blank lines included.
                        List<String> commands = FileUtils.readLines(sqlFile, StandardCharsets.UTF_8);
                        int resultsUpdatedInDb = DataBaseManager.sqlLite(entry.getKey().getAbsolutePath()).update(commands.toArray(new String[0]));
                        // A count mismatch is only logged; the file is still deleted.
                        if (resultsUpdatedInDb != commands.size()) {
                            log.warn("# of successful queries {}, does not match # of queries {}", resultsUpdatedInDb, commands.size());
                        }
                        Files.delete(sqlFile.toPath());
                    }
                } catch (IOException e) {
                    log.error("Error to delete file {}", e);
                } catch (Exception e) {
                    log.error("error processing sql update", e);
                }
            }));
        }
        return Collections.unmodifiableSet(fileProcessing);
    }

    /*
     *Helper method for getting all sql files from the search files
     */
    private Collection<File> extractSql(Collection<File> files) {
        Set<File> filterFiles = new HashSet<>();

        for (File file : files) {
            // The suffix match is case-sensitive, so a file ending in .SQL is ignored.
            if (file.getName().endsWith(SQL_EXT)) {
                filterFiles.add(file);
            }
        }

        return Collections.unmodifiableSet(filterFiles);
    }

    private Map<File, Set<File>> extractDBToSql(Collection<File> files) {
        Map<File, Set<File>> fileMap = new HashMap<>();

        for (File sqlFile : extractSql(files)) {
            File dbFile = new File(FilenameUtils.getFullPath(sqlFile.getPath()), FilenameUtils.removeExtension(sqlFile.getName()) + ".db");
            // SQL files with no matching database are left out, so they are never applied or
            // deleted.
            if (dbFile.exists()) {
                if (!fileMap.containsKey(dbFile)) {
                    fileMap.put(dbFile, new HashSet<>());
                }
                fileMap.get(dbFile).add(sqlFile);
            }
        }

        return Collections.unmodifiableMap(fileMap);
    }
}
