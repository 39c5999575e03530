package com.valvalia.pm.vmm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import com.valvalia.pm.vmm.service.techpack.impl.TechPackManagerImpl;

/**
 * A copy of examples/ in a temporary directory, on its own in-memory database unless given another,
 * for the tests: runs the targets of its build.xml as Ant does and reads back rows.
 */
public class ExampleSite {
    /**
     * Numbers the in-memory databases, so each site gets one of its own.
     */
    private static int sites = 0;

    public final File dir;
    public final String url;

    public ExampleSite() throws IOException {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so rows
        // survive between connect() calls; MODE=Oracle turns on H2's Oracle compatibility.
        this("jdbc:h2:mem:site" + (++sites) + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
    }

    /** A site on the database of the given URL. */
    public ExampleSite(String url) throws IOException {
        dir = Files.createTempDirectory("vmm-example").toFile();
        copy(new File("examples").toPath(), dir.toPath());
        this.url = url;
        // A JVM-wide property, set again by every site.
        System.setProperty("vmm.ddimporter", new File("stubs/bin/dd_importer").getAbsolutePath());
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk gives a directory before its contents, so the target directory exists
            // before files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Resolved through the string form, so the two paths need not share a file system.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The tech-pack root of the copy. */
    public File tpRoot() {
        return new File(dir, "wmc/admin/techpacks");
    }

    /** A TechPackManagerImpl on this site's database and tech-pack root. */
    public TechPackManagerImpl manager() {
        TechPackManagerImpl manager = new TechPackManagerImpl();
        manager.setDatabaseConnectionUrl(url);
        manager.setTechPacksLocation(tpRoot().getPath());
        return manager;
    }

    /** Runs a target of the copy's build.xml on this site's database. */
    public Project ant(String target) {
        return ant(target, null);
    }

    /** Runs a target as ant() does and returns what its tasks logged at info level. */
    public String antLog(String target) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(out, true));
        // Errors go into the same buffer, so the returned text holds both streams.
        logger.setErrorPrintStream(new PrintStream(out, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        ant(target, logger);
        return out.toString();
    }

    private Project ant(String target, BuildListener listener) {
        Project project = new Project();
        if (listener != null) {
            project.addBuildListener(listener);
        }
        // A user property, set before the build file is read, so build.xml cannot override the
        // connection.
        project.setUserProperty("dbconnection", url);
        project.init();
        // Maven's basedir system property would otherwise take the place of the build file's
        project.setBasedir(dir.getAbsolutePath());
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));
        project.executeTarget(target);
        return project;
    }

    public Connection connect() throws SQLException {
        OracleDataSource source = new OracleDataSource();
        source.setURL(url);
        return source.getConnection();
    }

    /** The first column of every row of a query. */
    public List<Object> column(String sql, Object... params) throws SQLException {
        List<Object> values = new ArrayList<Object>();
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getObject(1));
                }
            }
        }
        return values;
    }

    public int count(String sql, Object... params) throws SQLException {
        // The first column of the first row; the query must return at least one row.
        return ((Number) column(sql, params).get(0)).intValue();
    }
}
