/*
 * Part of the Oracle database stand-in: the product's PL/SQL package
 * vmm_tp_tablespace_check_pkg. Every tablespace in dba_tablespaces lives on the disk that holds
 * the database, so each reports that disk's free space.
 */
package dbstandin;

import java.io.File;
import java.sql.SQLException;

public class VmmTpTablespaceCheckPkg {

    /** return_tablespace_sizes(OUT cursor): rows of tablespace name, percentage free (int). */
    public static void return_tablespace_sizes(Call c) throws SQLException {
        File disk = databaseDirectory(c);
        long total = disk.getTotalSpace();
        int percentFree = total == 0 ? 0 : (int) (disk.getUsableSpace() * 100 / total);
        c.setOut(1, PkgSupport.cursor(c.conn,
            "SELECT tablespace_name, CAST(? AS INTEGER) percent_free FROM dba_tablespaces ORDER BY tablespace_name",
            Integer.valueOf(percentFree)));
    }

    /** The directory of the database files (the server's baseDir), or the working directory. */
    private static File databaseDirectory(Call c) throws SQLException {
        String path = PkgSupport.queryString(c.conn, "SELECT DATABASE_PATH() FROM dual");
        if (path != null) {
            File dir = new File(path).getAbsoluteFile().getParentFile();
            if (dir != null && dir.isDirectory()) {
                return dir;
            }
        }
        return new File(System.getProperty("user.dir"));
    }
}
