/*
 * Runs the cloud RBAC service. run builds the PostgreSQL-backed provider, an optional LDAP group
 * manager, the audit log and the authorizer, wraps them in RbacApiApplication and serves it over
 * HTTP. It then blocks on a latch until close stops each piece and releases it. main wires close
 * to JVM shutdown.
 */
package io.confluent.rbacapi.app;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.DefaultAuthCache;
import io.confluent.security.auth.provider.ldap.LdapGroupManager;
import io.confluent.security.authorizer.EmbeddedAuthorizer;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.common.ClusterResource;

/**
 * The cloud RBAC service: the Metadata Service over the PostgreSQL store, audited, served on its
 * listeners until closed. Run it with a properties file: CCRbac &lt;file&gt;.
 */
public class CCRbac implements AutoCloseable {
  /**
   * The fixed cluster id given to both the database provider and the application.
   */
  public static final String CLUSTER_ID = "cc-rbac";

  /**
   * Set partway through run, so other threads see it as null until the authorizer exists.
   */
  public volatile EmbeddedAuthorizer embeddedAuthorizer;
  private final FeatureConfigurationService features;
  /**
   * run waits on this latch after the server starts, and close counts it down to let run return.
   */
  private final CountDownLatch closed = new CountDownLatch(1);
  /**
   * Volatile because getCCRbacPort reads it from other threads while run is still blocked.
   */
  private volatile KafkaHttpServerImpl httpServer;
  private ControlPlaneDBProvider dbProvider;
  private ConfluentAuditLogProvider auditLogProvider;
  private LdapGroupManager groupManager;

  public CCRbac() {
    this(new CloudFeatureConfigurationService());
  }

  public CCRbac(FeatureConfigurationService features) {
    this.features = features;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: CCRbac <properties file>");
      System.exit(1);
    }
    CCRbac ccRbac = new CCRbac();
    // The hook makes JVM shutdown close the service, which also releases run's wait.
    Runtime.getRuntime().addShutdownHook(new Thread(ccRbac::close));
    ccRbac.run(CCRbacConfig.loadFromFileAndEnvironment(args[0]));
  }

  /** Starts the service and serves until closed. */
  public void run(CCRbacConfig config) throws Exception {
    Map<String, String> configs = config.configs();
    RbacApiAppConfig appConfig = new RbacApiAppConfig(configs);
    dbProvider = new ControlPlaneDBProvider();
    // The provider gets the cluster id, then its configs, then start, in that order, before its
    // store is read.
    dbProvider.onUpdate(new ClusterResource(CLUSTER_ID));
    dbProvider.configure(configs);
    dbProvider.start(null, configs);
    AuthStore authStore = dbProvider.authStore();
    // The LDAP group manager starts only when the LDAP provider URL key is present. It requires
    // the store's cache to be a DefaultAuthCache.
    if (configs.containsKey("ldap.java.naming.provider.url")) {
      groupManager = new LdapGroupManager(appConfig.originalsWithPrefix(RbacApiAppConfig.LDAP_PREFIX),
          (DefaultAuthCache) authStore.authCache());
      groupManager.start();
    }
    auditLogProvider = new ConfluentAuditLogProvider();
    auditLogProvider.configure(configs);
    auditLogProvider.start();
    EmbeddedAuthorizer authorizer = dbProvider.createRbacAuthorizer();
    authorizer.auditLogProvider(auditLogProvider);
    embeddedAuthorizer = authorizer;

    // No admin client is passed, so the application's cluster registry gets null for it.
    RbacApiApplication application = new RbacApiApplication(appConfig, authorizer, authStore,
        appConfig.jwtProvider(), appConfig.userStoreCallbackHandler(), null, features);
    application.onUpdate(new ClusterResource(CLUSTER_ID));
    KafkaHttpServerImpl server = new KafkaHttpServerImpl(Collections.singletonList(application),
        new KafkaHttpServerConfig(configs));
    server.start();
    // Waits for start to finish and then fails run if the listeners reported an error.
    server.awaitStarted();
    if (server.getError() != null) {
      throw new IllegalStateException("Cannot serve on the listeners", server.getError());
    }
    // Assigned only after a successful start, so getCCRbacPort returns -1 until the port is bound.
    httpServer = server;
    closed.await();
  }

  /** The port of the first listener, -1 until it is bound. */
  public int getCCRbacPort() {
    KafkaHttpServerImpl server = httpServer;
    return server == null ? -1 : server.getPrimaryPort();
  }

  @Override
  public void close() {
    // Each piece is closed only if it was created, so close can run before run has finished setup.
    // The latch is counted down last, after everything is stopped.
    if (httpServer != null) {
      httpServer.stop();
    }
    if (groupManager != null) {
      groupManager.close();
    }
    if (auditLogProvider != null) {
      auditLogProvider.close();
    }
    if (dbProvider != null) {
      dbProvider.close();
    }
    closed.countDown();
  }
}
