/*
 * Runs SQL against a SQLite file at a fixed path and opens a fresh JDBC connection on every call.
 * Each call takes a read/write lock from the shared DBFilesRegistry for that path. update holds
 * the write lock and waits without limit, while execute holds the read lock and waits at most five
 * seconds. Query rows come back as unmodifiable lists of Column name/value pairs, with every value
 * read as a string.
 */
package rentavia.common;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SqlLite extends DataBaseManager {

    private static final Logger log = LoggerFactory.getLogger(SqlLite.class);
    private static final DBFilesRegistry dbFileRegistry = DBFilesRegistry.getInstance();

    private final String path;

    SqlLite(String path) {
        this.path = path;
    }

    @Override
    public int update(String... updateQueries) {
        // The lock is looked up from the registry on each call, so whatever lock the registry
        // hands out for this path guards both writers and readers.
        final ReentrantReadWriteLock fileLock = dbFileRegistry.getFileLock(Paths.get(path));
        fileLock.writeLock().lock();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            int nChangedRows = 0;
            // Each query gets its own statement; a failing one is logged and skipped while the
            // rest still run. The count is of queries that succeeded, not of rows changed, so
            // three queries with the second failing return 2.
            for (String qury : updateQueries) {
                try (PreparedStatement pstmt = c.prepareStatement(qury)) {
                    pstmt.executeUpdate();
                    nChangedRows++;
                } catch (Exception e) {
                    log.error("query execution failure: {}", e.getMessage());
                }
            }
            return nChangedRows;
        } catch (SQLException e) {
            log.error("Cannot open database: {}", e.getMessage());
            // -1 means the connection could not be opened, distinct from 0, where every query
            // failed.
            return -1;
        } finally {
            // The lock is taken before the try, so this unlock only runs once the write lock is
            // held.
            fileLock.writeLock().unlock();
        }
    }

    @Override
    public List<List<Column>> execute(String query) {
        // A null args array means no parameters are bound.
        return execute(query, null);
    }

    @Override
    public List<List<Column>> execute(String query, String[] args) {
        final ReentrantReadWriteLock fileLock = dbFileRegistry.getFileLock(Paths.get(path));
        try {
            // On timeout an empty list is returned, which looks the same as a query with no rows.
            if (!fileLock.readLock().tryLock(5, TimeUnit.SECONDS)) {
                log.warn("failed to acquire read lock in specified time window, returning empty list");
                return Collections.emptyList();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method returns before the try, so the
            // finally block never unlocks a read lock it does not hold.
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            try (PreparedStatement pstmt = c.prepareStatement(query)) {
                /* set parameters */
                if (args != null) {
                    // JDBC parameters are 1-based, so args[0] binds to the first placeholder.
                    for (int i = 1; i <= args.length; i++) {
                        pstmt.setString(i, args[i-1]);
                    }
                }

                List<List<Column>> list = new LinkedList<>();
                try (ResultSet res = pstmt.executeQuery()) {
                    ResultSetMetaData metaData = res.getMetaData();
                    while(res.next()) {
                        List<Column> record = new ArrayList<>();
                        for (int col = 1; col <= metaData.getColumnCount(); col++) {
                            // getString is used for every column type, so numbers arrive as their
                            // string form and SQL NULL as null.
                            record.add(new Column(metaData.getColumnName(col), res.getString(col)));
                        }
                        list.add(Collections.unmodifiableList(record));
                    }
                }
                return Collections.unmodifiableList(list);
            }
        } catch (SQLException e) {
            log.error("Cannot open database: {}", e.getMessage());
            return Collections.emptyList();
        } finally {
            fileLock.readLock().unlock();
        }
    }
}
