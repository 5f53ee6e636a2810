/*
 * Starts a throwaway PostgreSQL server for tests. It picks the newest installed bin dir and runs
 * initdb on a new temp dir with a random superuser password. It then appends port and socket
 * settings to postgresql.conf, starts the server with pg_ctl, and creates the app role and its
 * database over JDBC as that superuser. A setup method has to run before getDbUrl gives a usable
 * URL, and teardownDb undoes it; a shutdown hook calls teardownDb too. A static flag lets a later
 * test bed in the same JVM reuse the server on port 5432 by dropping what the app user owns
 * instead of starting another.
 */
package utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.UserPrincipal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PostgreSQL server on localhost where user cc_rbac_api (password cc_rbac_api) owns database
 * cc_rbac_api: Debian's binaries on a data dir of its own, run as the postgres OS user under root.
 */
public class PostgresDbTestBed {
  public static final String DB_NAME = "cc_rbac_api";
  public static final String DB_USER = "cc_rbac_api";
  public static final String DB_PASSWORD = "cc_rbac_api";
  private static final int DEFAULT_PORT = 5432;
  private static final Path POSTGRESQL_HOME = Paths.get("/usr/lib/postgresql");
  private static final String OS_USER = "postgres";
  private static final String SUPERUSER = "postgres";
  private static final long COMMAND_TIMEOUT_SECONDS = 90;
  private static final Logger log = LoggerFactory.getLogger(PostgresDbTestBed.class);

  /** Whether a test bed of this JVM runs the server on port 5432. */
  private static volatile boolean startedOn5432;

  /**
   * Stays -1 until a setup method picks a port, so getDbUrl called earlier yields a URL with port
   * -1.
   */
  private int port = -1;
  /**
   * Null whenever this object has no server, which makes a second teardownDb, e.g. from the
   * shutdown hook after an explicit one, do nothing.
   */
  private Path baseDir;
  private Path dataDir;
  private Path binDir;

  public PostgresDbTestBed() {
  }

  /** On port 5432; the server a test bed of this JVM started there is reused and emptied. */
  public void setupDBAndForcePort5432() {
    port = DEFAULT_PORT;
    if (startedOn5432) {
      log.info("Reusing the PostgreSQL server on port {}", port);
      // DROP OWNED BY CURRENT_USER removes every object the app user owns in this database, so the
      // reused server starts each test without earlier tables while the role and database stay.
      execute(DB_NAME, DB_USER, DB_PASSWORD, "DROP OWNED BY CURRENT_USER");
      return;
    }
    // A listener on 5432 that this JVM did not start can be neither reused nor replaced, so setup
    // fails here rather than later in pg_ctl.
    if (portTaken(port)) {
      throw new IllegalStateException("Port " + port
          + " is taken by a server that this test bed did not start");
    }
    startServer();
    // Set only after startServer returns, so a failed start leaves the flag false.
    startedOn5432 = true;
  }

  /** On a free port. */
  public void setupDb() {
    port = MdsTestUtil.findUnusedPort();
    startServer();
  }

  public String getDbUrl() {
    return "jdbc:postgresql://localhost:" + port + "/" + DB_NAME;
  }

  /** Stops the server this test bed started and deletes its data dir; a reused one stays. */
  public synchronized void teardownDb() {
    if (baseDir == null) {
      return;
    }
    // pg_ctl stop is tried only while postmaster.pid exists; a failed fast stop, such as a
    // timeout, falls back to immediate mode, and the dir is deleted either way.
    if (Files.exists(dataDir.resolve("postmaster.pid")) && !stop("fast")) {
      stop("immediate");
    }
    delete(baseDir);
    baseDir = null;
    dataDir = null;
    // Clearing the flag makes the next 5432 setup start a new server instead of trying to reuse
    // the stopped one.
    if (port == DEFAULT_PORT) {
      startedOn5432 = false;
    }
  }

  private void startServer() {
    try {
      binDir = binDir();
      baseDir = Files.createTempDirectory("postgres-test-bed");
      dataDir = baseDir.resolve("data");
      // initdb reads this password from the file through --pwfile; the same string is used once
      // below to log in as superuser.
      String superuserPassword = UUID.randomUUID().toString();
      Path passwordFile = Files.writeString(baseDir.resolve("superuser-password"), superuserPassword);
      // When root, the temp dir and password file go to the postgres OS user, because initdb and
      // pg_ctl run as that user and must write under baseDir and read the file.
      if (isRoot()) {
        chownToOsUser(baseDir, passwordFile);
      }
      // With --auth=md5 every connection, including those made by execute, needs a password;
      // --no-sync skips flushing during init, as fsync = off does later.
      run("initdb", "-D", dataDir.toString(), "-U", SUPERUSER, "--pwfile=" + passwordFile,
          "--auth=md5", "--no-locale", "-E", "UTF8", "--no-sync");
      // Appended lines come last in postgresql.conf, so they override any earlier values of the
      // same settings.
      Files.writeString(dataDir.resolve("postgresql.conf"), settings(), StandardOpenOption.APPEND);
      // -w waits up to 60 s until the server accepts connections, so execute can connect right
      // after; the server's output goes to server.log, which a failure message includes.
      run("pg_ctl", "-D", dataDir.toString(), "-l", serverLog().toString(), "-w", "-t", "60", "start");
      execute("postgres", SUPERUSER, superuserPassword,
          "CREATE ROLE " + DB_USER + " LOGIN PASSWORD '" + DB_PASSWORD + "'",
          "CREATE DATABASE " + DB_NAME + " OWNER " + DB_USER);
      log.info("PostgreSQL started on port {} in {}", port, dataDir);
      // One hook is added per started server and never removed; it stops the server if the JVM
      // exits without teardownDb.
      Runtime.getRuntime().addShutdownHook(new Thread(this::teardownDb));
    } catch (IOException | RuntimeException e) {
      // The log is read before teardownDb deletes baseDir; teardown runs even when initdb failed,
      // because baseDir is set by then.
      String serverLog = readServerLog();
      teardownDb();
      throw new IllegalStateException("PostgreSQL did not start on port " + port + ": "
          + e.getMessage() + serverLog, e);
    }
  }

  private String settings() {
    // The socket goes into the private temp dir instead of the default socket directory; with port
    // 5432 this appends a newline, then port = 5432, listen_addresses, unix_socket_directories and
    // fsync lines.
    return "\nport = " + port + "\nlisten_addresses = 'localhost'\n"
        + "unix_socket_directories = '" + baseDir + "'\nfsync = off\n";
  }

  /** The bin dir of the newest PostgreSQL version Debian installed. */
  private static Path binDir() throws IOException {
    try (Stream<Path> versions = Files.list(POSTGRESQL_HOME)) {
      // Dir names compare as numbers: 16 beats 15 and 9.6, and a non-numeric name scores -1, so it
      // wins only when no numbered dir has an executable initdb.
      return versions.filter(v -> Files.isExecutable(v.resolve("bin/initdb")))
          .max(Comparator.comparingDouble(PostgresDbTestBed::version))
          .map(v -> v.resolve("bin"))
          .orElseThrow(() -> new IOException("No initdb under " + POSTGRESQL_HOME));
    }
  }

  private static double version(Path versionDir) {
    try {
      return Double.parseDouble(versionDir.getFileName().toString());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static boolean isRoot() {
    // Root is judged by the user.name system property, not by the process's effective uid.
    return "root".equals(System.getProperty("user.name"));
  }

  private static void chownToOsUser(Path... paths) throws IOException {
    UserPrincipal owner = FileSystems.getDefault().getUserPrincipalLookupService()
        .lookupPrincipalByName(OS_USER);
    for (Path path : paths) {
      Files.setOwner(path, owner);
    }
  }

  /** Runs a PostgreSQL program, as the postgres OS user when root, within a bounded time. */
  private void run(String program, String... args) throws IOException {
    List<String> command = new ArrayList<>();
    if (isRoot()) {
      // runuser needs root, which is why it is prefixed only then; -- ends its options so the
      // program's own arguments pass through.
      command.addAll(List.of("runuser", "-u", OS_USER, "--"));
    }
    command.add(binDir.resolve(program).toString());
    command.addAll(List.of(args));
    // redirectOutput(File) truncates command.log on each run, so a failure message holds only that
    // program's combined stdout and stderr.
    Path output = baseDir.resolve("command.log");
    Process process = new ProcessBuilder(command).directory(baseDir.toFile())
        .redirectErrorStream(true).redirectOutput(output.toFile()).start();
    // A program still running after 90 s, or a wait that was interrupted, is killed and reported
    // as a timeout.
    if (!waitFor(process)) {
      process.destroyForcibly();
      throw new IOException(program + " did not finish in " + COMMAND_TIMEOUT_SECONDS + " s");
    }
    if (process.exitValue() != 0) {
      throw new IOException(program + " failed: " + Files.readString(output));
    }
  }

  private static boolean waitFor(Process process) {
    try {
      return process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers up the stack still see the interruption.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private boolean stop(String mode) {
    try {
      // Returns false instead of throwing, so teardownDb can fall back to immediate mode and still
      // delete the dir.
      run("pg_ctl", "-D", dataDir.toString(), "-m", mode, "-w", "-t", "60", "stop");
      return true;
    } catch (IOException e) {
      log.warn("Stopping PostgreSQL ({}) failed: {}", mode, e.getMessage());
      return false;
    }
  }

  private Path serverLog() {
    return baseDir.resolve("server.log");
  }

  private String readServerLog() {
    try {
      // The leading newline puts the log on its own lines after the failure text; with no baseDir
      // or an unreadable log nothing is added.
      return baseDir == null ? "" : "\n" + Files.readString(serverLog());
    } catch (IOException e) {
      return "";
    }
  }

  private static boolean portTaken(int port) {
    try (Socket socket = new Socket()) {
      // A connection accepted within 2000 ms means something listens; refusal or timeout counts as
      // free.
      socket.connect(new InetSocketAddress("localhost", port), 2000);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private void execute(String database, String user, String password, String... statements) {
    try (Connection connection = connect(database, user, password);
         Statement statement = connection.createStatement()) {
      // Statements run in order on one autocommit connection, so the role exists before CREATE
      // DATABASE names it owner, and CREATE DATABASE runs outside a transaction block as
      // PostgreSQL requires.
      for (String sql : statements) {
        statement.execute(sql);
      }
    } catch (SQLException e) {
      throw new IllegalStateException("PostgreSQL on port " + port + ": " + e.getMessage(), e);
    }
  }

  private Connection connect(String database, String user, String password) throws SQLException {
    Properties properties = new Properties();
    properties.setProperty("user", user);
    properties.setProperty("password", password);
    properties.setProperty("connectTimeout", "5");
    properties.setProperty("loginTimeout", "10");
    properties.setProperty("socketTimeout", "60");
    // The pgjdbc timeouts are in seconds, so a hung server fails a call within about a minute
    // instead of blocking a test.
    return DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/" + database,
        properties);
  }

  private static void delete(Path dir) {
    try (Stream<Path> paths = Files.walk(dir)) {
      // Reverse order puts children before their parent (a/b/c, then a/b, then a), so each
      // directory is already empty when it is deleted.
      for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
        Files.deleteIfExists(path);
      }
    } catch (IOException e) {
      // The first failed delete ends the walk and leaves the rest of the dir on disk, but
      // teardownDb still clears its fields.
      log.warn("Could not delete {}: {}", dir, e.getMessage());
    }
  }
}
