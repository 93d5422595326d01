package rentavia.common;

import java.util.List;

/**
 * Runs SQL against one database file. Rows come back as lists of named string columns.
 */
public abstract class DataBaseManager {

    /**
     * A manager for the SQLite file at path. The file is opened anew on every call.
     */
    public static DataBaseManager sqlLite(String path) {
        return new SqlLite(path);
    }

    /**
     * Runs each statement and returns how many of them ran without error.
     */
    public abstract int update(String... updateQueries);

    public abstract List<List<Column>> execute(String query);

    /**
     * args bind the query's '?' placeholders in order.
     */
    public abstract List<List<Column>> execute(String query, String[] args);

    /**
     * One column of a result row. The value is null for SQL NULL.
     */
    public static class Column {
        private final String name;
        private final String value;

        public Column(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
