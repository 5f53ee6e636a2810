/*
 * Keeps the database settings and super users from configure, builds and loads a DbAuthStore in
 * start, and then hands out that store and an EmbeddedAuthorizer over its cache. Calls must go
 * configure, then start, then authStore or createRbacAuthorizer; before start both throw
 * IllegalStateException. The synchronized methods guard authStore. onUpdate only records the
 * cluster id that start logs.
 */
package io.confluent.rbacdb.provider;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.rbac.RbacRoles;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The cloud RBAC service's store of role bindings: a write-through cache of PostgreSQL tables. */
public class ControlPlaneDBProvider implements AutoCloseable {
  public static final String DB_URL_CONFIG = "confluent.metadata.server.db.url";
  public static final String DB_USERNAME_CONFIG = "confluent.metadata.server.db.username";
  public static final String DB_PASSWORD_CONFIG = "confluent.metadata.server.db.password";
  public static final String SUPER_USERS_CONFIG = "super.users";
  private static final Logger log = LoggerFactory.getLogger(ControlPlaneDBProvider.class);

  private volatile String clusterId;
  private String url;
  private String username;
  private String password;
  private Set<KafkaPrincipal> superUsers = Set.of();
  private DbAuthStore authStore;

  public void onUpdate(ClusterResource clusterResource) {
    clusterId = clusterResource.clusterId();
  }

  public void configure(Map<String, ?> configs) {
    // Only the URL is required. A missing username, password or super-user list passes on as null.
    Object dbUrl = configs.get(DB_URL_CONFIG);
    if (dbUrl == null) {
      throw new ConfigException(DB_URL_CONFIG + " is not set");
    }
    url = dbUrl.toString();
    username = string(configs.get(DB_USERNAME_CONFIG));
    password = string(configs.get(DB_PASSWORD_CONFIG));
    superUsers = EmbeddedAuthorizer.superUsers(string(configs.get(SUPER_USERS_CONFIG)));
  }

  private static String string(Object value) {
    return value == null ? null : value.toString();
  }

  /** Connects, creates the tables if missing and loads them; the future is complete on return. */
  public synchronized CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                                    Map<String, ?> configs) {
    // The store is built from RbacRoles' default policy with the settings from configure, so
    // configure must run first.
    DbAuthStore store = new DbAuthStore(RbacRoles.loadDefaultPolicy(true), url, username, password);
    try {
      store.load();
    } catch (RuntimeException e) {
      store.close();
      throw e;
    }
    // Published only after a successful load.
    authStore = store;
    log.info("Role bindings of cluster {} loaded from {}", clusterId, url);
    return CompletableFuture.completedFuture(null);
  }

  public synchronized AuthStore authStore() {
    if (authStore == null) {
      throw new IllegalStateException("ControlPlaneDBProvider is not started");
    }
    return authStore;
  }

  /**
   * Goes through authStore(), so this throws before start as well.
   */
  public EmbeddedAuthorizer createRbacAuthorizer() {
    return new EmbeddedAuthorizer(authStore().authCache(), superUsers);
  }

  @Override
  public synchronized void close() {
    // Before start there is nothing to close.
    if (authStore != null) {
      authStore.close();
    }
  }
}
