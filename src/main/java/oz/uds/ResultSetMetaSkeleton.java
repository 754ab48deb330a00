package oz.uds;

import java.sql.JDBCType;

/**
 * Column descriptions of result sets the server builds itself.
 */
public class ResultSetMetaSkeleton {
    /** The JDBC name of a java.sql.Types code ("OTHER" for unknown codes). */
    public static String typeName(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER.getName();
        }
    }
}
