/*
 * Keeps role bindings, ACL rules and group memberships in PostgreSQL tables and mirrors them in an
 * in-memory DefaultAuthCache. load runs the schema script and fills the cache from all three
 * tables. Each mutator then commits its SQL before it changes the cache, so a write that throws
 * leaves the cache unchanged. One lazily opened connection with auto-commit off is shared by all
 * calls under this object's lock and is reopened once it stops being valid. close ends it for
 * good.
 */
package io.confluent.rbacdb.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.DefaultAuthCache;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The store of the cloud RBAC service: role bindings, ACLs and group memberships are rows of
 * PostgreSQL tables, loaded at start and then written there first and then to the cache.
 * Principals are "Type:name", scopes, patterns and rules JSON.
 */
public class DbAuthStore implements AuthStore, AutoCloseable {
  /**
   * Read from the classpath on each load.
   */
  static final String SCHEMA = "/rbacdb/schema.sql";
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final TypeReference<List<ResourcePattern>> RESOURCES = new TypeReference<>() {};
  /**
   * Seconds isValid may wait before the connection is taken as dead.
   */
  private static final int VALID_TIMEOUT_SECONDS = 5;

  private final DefaultAuthCache authCache;
  private final String url;
  private final String username;
  private final String password;
  /**
   * Guarded by this object's monitor: every method that reaches it holds the lock.
   */
  private Connection connection;
  /**
   * Once true, connection() refuses, so a closed store is never reopened.
   */
  private boolean closed;

  public DbAuthStore(RbacRoles rbacRoles, String url, String username, String password) {
    this.authCache = new DefaultAuthCache(rbacRoles);
    this.url = url;
    this.username = username;
    this.password = password;
  }

  @Override
  public DefaultAuthCache authCache() {
    return authCache;
  }

  /** Applies the schema, which creates the tables that are missing, and loads the tables. */
  public synchronized void load() {
    // The schema script and the three reads run in one transaction on the shared connection.
    transaction(c -> {
      try (Statement statement = c.createStatement()) {
        statement.execute(schema());
        readRoleBindings(statement);
        readAclRules(statement);
        readGroups(statement);
      }
      return null;
    });
  }

  private static String schema() throws IOException {
    try (InputStream in = DbAuthStore.class.getResourceAsStream(SCHEMA)) {
      if (in == null) {
        throw new IOException("Schema not found on the classpath: " + SCHEMA);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Override
  public synchronized void putRoleBinding(RoleBinding binding) {
    // The upsert keys on principal, role and scope, so putting a binding again replaces its
    // resources instead of adding a row. The principal is stored as its toString, such as
    // "User:alice", which SecurityUtils.parseKafkaPrincipal reads back on load.
    update("INSERT INTO role_bindings (principal, role, scope, resources) VALUES (?, ?, ?, ?)"
            + " ON CONFLICT (principal, role, scope) DO UPDATE SET resources = EXCLUDED.resources",
        binding.principal().toString(), binding.role(), toJson(binding.scope()),
        toJson(binding.resources()));
    // Reached only after the commit; if update throws, the cache keeps its old binding.
    authCache.put(binding);
  }

  @Override
  public synchronized void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    // The scope is matched by its JSON text, so the row is found only when toJson yields the same
    // string as when it was written.
    update("DELETE FROM role_bindings WHERE principal = ? AND role = ? AND scope = ?",
        principal.toString(), role, toJson(scope));
    authCache.remove(principal, role, scope);
  }

  @Override
  public synchronized void addAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    // A conflicting row is skipped by the database instead of failing, so adding a rule twice is
    // accepted.
    update("INSERT INTO acl_rules (scope, pattern, rule) VALUES (?, ?, ?) ON CONFLICT DO NOTHING",
        toJson(scope), toJson(pattern), toJson(rule));
    authCache.addAclRule(scope, pattern, rule);
  }

  @Override
  public synchronized void removeAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    update("DELETE FROM acl_rules WHERE scope = ? AND pattern = ? AND rule = ?",
        toJson(scope), toJson(pattern), toJson(rule));
    authCache.removeAclRule(scope, pattern, rule);
  }

  @Override
  public synchronized void putGroups(KafkaPrincipal user, Set<KafkaPrincipal> groups) {
    // The delete and the inserts share one transaction, so the user's stored group set is replaced
    // whole. An empty set just removes the user's rows.
    transaction(c -> {
      execute(c, "DELETE FROM user_groups WHERE principal = ?", user.toString());
      for (KafkaPrincipal group : groups) {
        execute(c, "INSERT INTO user_groups (principal, group_principal) VALUES (?, ?)",
            user.toString(), group.toString());
      }
      return null;
    });
    // The cache is given its own copy of the groups.
    authCache.putGroups(user, new HashSet<>(groups));
  }

  private void readRoleBindings(Statement statement) throws SQLException, IOException {
    try (ResultSet rs = statement.executeQuery(
        "SELECT principal, role, scope, resources FROM role_bindings")) {
      while (rs.next()) {
        // Columns are read in the SELECT's order, and the resources JSON is read as a list of
        // patterns through RESOURCES.
        RoleBinding binding = new RoleBinding(SecurityUtils.parseKafkaPrincipal(rs.getString(1)),
            rs.getString(2), MAPPER.readValue(rs.getString(3), Scope.class),
            MAPPER.readValue(rs.getString(4), RESOURCES));
        authCache.put(binding);
      }
    }
  }

  private void readAclRules(Statement statement) throws SQLException, IOException {
    try (ResultSet rs = statement.executeQuery("SELECT scope, pattern, rule FROM acl_rules")) {
      while (rs.next()) {
        authCache.addAclRule(MAPPER.readValue(rs.getString(1), Scope.class),
            MAPPER.readValue(rs.getString(2), ResourcePattern.class),
            MAPPER.readValue(rs.getString(3), AclRule.class));
      }
    }
  }

  private void readGroups(Statement statement) throws SQLException {
    // Rows are gathered per user so each user's full set reaches the cache in a single putGroups
    // call.
    Map<KafkaPrincipal, Set<KafkaPrincipal>> groups = new HashMap<>();
    try (ResultSet rs = statement.executeQuery(
        "SELECT principal, group_principal FROM user_groups")) {
      while (rs.next()) {
        groups.computeIfAbsent(SecurityUtils.parseKafkaPrincipal(rs.getString(1)), u -> new HashSet<>())
            .add(SecurityUtils.parseKafkaPrincipal(rs.getString(2)));
      }
    }
    groups.forEach(authCache::putGroups);
  }

  private void update(String sql, String... params) {
    // Each single-statement change is committed as its own transaction.
    transaction(c -> execute(c, sql, params));
  }

  private static int execute(Connection c, String sql, String... params) throws SQLException {
    try (PreparedStatement statement = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        // JDBC parameters are 1-based, and every value is bound as a string.
        statement.setString(i + 1, params[i]);
      }
      return statement.executeUpdate();
    }
  }

  /** Runs the work in a transaction, rolled back when it fails. */
  private synchronized <T> T transaction(Work<T> work) {
    // Obtained outside the try, so a failure to connect propagates without any rollback.
    Connection c = connection();
    try {
      T result = work.run(c);
      c.commit();
      return result;
    } catch (SQLException | IOException | RuntimeException e) {
      rollback(c);
      throw e instanceof RuntimeException ? (RuntimeException) e
          : new KafkaException("PostgreSQL store failed: " + e.getMessage(), e);
    }
  }

  private Connection connection() {
    if (closed) {
      throw new IllegalStateException("The PostgreSQL store is closed");
    }
    try {
      if (connection != null && !connection.isValid(VALID_TIMEOUT_SECONDS)) {
        // the server ended the session, as a restart of the database does: connect anew
        connection.close();
        connection = null;
      }
      if (connection == null) {
        Connection opened = DriverManager.getConnection(url, username, password);
        // Auto-commit off lets transaction() commit or roll back all statements of one piece of
        // work together.
        opened.setAutoCommit(false);
        connection = opened;
      }
      return connection;
    } catch (SQLException e) {
      throw new KafkaException("Cannot connect to " + url + ": " + e.getMessage(), e);
    }
  }

  private static void rollback(Connection c) {
    try {
      c.rollback();
    } catch (SQLException e) {
      // the failure that made the rollback is the one reported
    }
  }

  private static String toJson(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new KafkaException("Cannot serialize " + value, e);
    }
  }

  @Override
  public synchronized void close() {
    // Set before the connection closes, so later calls fail in connection() instead of
    // reconnecting.
    closed = true;
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        // closed either way
      }
    }
  }

  /**
   * The work may throw the checked SQL and I/O exceptions that transaction() rolls back and wraps.
   */
  private interface Work<T> {
    T run(Connection connection) throws SQLException, IOException;
  }
}
