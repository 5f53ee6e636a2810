/*
 * configure must run before start: it reads the super users and, when metadata server listeners
 * are set, builds the Metadata Service config from the broker's configs. start opens the store and
 * builds the authorizer over its cache. It chains audit-log start-up and ZooKeeper ACL migration
 * onto one readiness future and registers the instance in BROKERS under the cluster id. authorize
 * and the ACL methods turn Kafka's types into cluster-scope ones. An instance that started no
 * store, such as a controller-only one, works through the instance registered for its cluster id.
 */
package io.confluent.security.authorizer;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.DefaultAuthCache;
import io.confluent.security.auth.metadata.KafkaAuthStore;
import io.confluent.security.auth.provider.ldap.LdapGroupManager;
import io.confluent.security.authorizer.acl.AclBindings;
import io.confluent.security.authorizer.acl.ZkAclMigration;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.AclDeleteResult.AclBindingDeleteResult;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

/**
 * The authorizer the brokers load (authorizer.class.name). Every broker reads the role bindings
 * of the metadata cluster's topic and authorizes with the EmbeddedAuthorizer; a broker with
 * metadata server listeners also hosts the Metadata Service, which writes that topic. With
 * ldap.* configs the groups of the users come from LDAP. Kafka's ACL requests manage the ACLs of
 * the broker's cluster scope in the same store, where ZooKeeper's ACLs may be migrated to. The
 * store may be PostgreSQL instead (access rule provider CC_CONTROL_PLANE_MDS_DB), and with audit
 * logs enabled every authorization is audited.
 * The broker and the controller of one node share one store.
 */
public class ConfluentServerAuthorizer implements org.apache.kafka.server.authorizer.Authorizer {
  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";
  public static final String METADATA_SERVER_LISTENERS = METADATA_SERVER_PREFIX + "listeners";
  public static final String METADATA_BOOTSTRAP_SERVERS = "confluent.metadata.bootstrap.servers";
  public static final String MIGRATE_ACLS_FROM_ZK = "confluent.authorizer.migrate.acls.from.zk";
  public static final String ACL_MIGRATION_BATCH_SIZE = "confluent.authorizer.acl.migration.batch.size";
  public static final String ACCESS_RULE_PROVIDERS = "confluent.authorizer.access.rule.providers";
  public static final String DB_ACCESS_RULE_PROVIDER = "CC_CONTROL_PLANE_MDS_DB";
  private static final String AUDIT_ROUTER_CONFIG = "confluent.security.event.router.config";
  private static final String AUDIT_LOGS_ENABLE = "confluent.security.event.logger.enable";
  private static final String AUDIT_TOPIC = "confluent-audit-log-events";
  private static final long AUDIT_LOG_START_TIMEOUT_MS = 30000;
  private static final String LDAP_PROVIDER_URL = "ldap.java.naming.provider.url";
  /**
   * Instances that started a store, keyed by cluster id, so an instance on the same node without a
   * store can reach them; close removes the entries.
   */
  private static final Map<String, ConfluentServerAuthorizer> BROKERS = new ConcurrentHashMap<>();

  private Map<String, ?> configs;
  private Set<KafkaPrincipal> superUsers;
  private RbacApiAppConfig metadataServerConfig;
  private JwtProvider jwtProvider;
  private String clusterId;
  private AuthStore store;
  private ControlPlaneDBProvider dbProvider;
  private ConfluentAuditLogProvider auditLogProvider;
  private EmbeddedAuthorizer authorizer;
  private EmbeddedAuthorizer fallback;
  private RbacApiApplication metadataServer;
  private LdapGroupManager groupManager;
  private ZkAclMigration aclMigration;
  /**
   * Starts out completed, so an instance that is not a broker opens every listener at once; start
   * replaces it on a broker.
   */
  private CompletableFuture<Void> ready = CompletableFuture.completedFuture(null);

  @Override
  public void configure(Map<String, ?> configs) {
    this.configs = configs;
    superUsers = EmbeddedAuthorizer.superUsers(superUsersConfig());
    // Without metadata server listeners no Metadata Service is hosted and metadataServerConfig
    // stays null, which makes the store read from the bootstrap servers instead of this cluster.
    if (!configured(METADATA_SERVER_LISTENERS)) {
      if (!configured(METADATA_BOOTSTRAP_SERVERS)) {
        throw new ConfigException(METADATA_BOOTSTRAP_SERVERS, "",
            "Brokers without metadata server listeners read role bindings from these servers");
      }
      return;
    }
    Map<String, String> appConfigs = new HashMap<>();
    configs.forEach((key, value) -> {
      if (key.startsWith(METADATA_SERVER_PREFIX)) {
        // The prefix is stripped, so confluent.metadata.server.listeners becomes listeners; LDAP
        // keys and the schema registry URL pass through unchanged.
        appConfigs.put(key.substring(METADATA_SERVER_PREFIX.length()), String.valueOf(value));
      } else if (key.startsWith(RbacApiAppConfig.LDAP_PREFIX)
          || key.equals(RbacApiAppConfig.SCHEMA_REGISTRY_URL)) {
        appConfigs.put(key, String.valueOf(value));
      }
    });
    // Put after the loop, so it replaces any value that a prefixed key mapped to the same name.
    appConfigs.put(RbacApiAppConfig.SUPER_USERS, superUsersConfig());
    metadataServerConfig = new RbacApiAppConfig(appConfigs);
    jwtProvider = metadataServerConfig.jwtProvider();
    ClusterRegistryService.parse(
        metadataServerConfig.getString(ClusterRegistryService.CLUSTER_REGISTRY_CONFIG));
  }

  private String superUsersConfig() {
    return config("super.users", "");
  }

  private String config(String key, String defaultValue) {
    Object value = configs.get(key);
    return value == null ? defaultValue : value.toString();
  }

  private boolean configured(String key) {
    Object value = configs.get(key);
    // Blank values count as absent, so a key set to spaces behaves like a missing one.
    return value != null && !value.toString().trim().isEmpty();
  }

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
    clusterId = serverInfo.clusterResource().clusterId();
    // An instance with only controller listeners skips all of this: it keeps no store and opens
    // every listener at once.
    if (isBroker(serverInfo)) {
      CompletableFuture<Void> storeReady = startStore(serverInfo);
      authorizer = new EmbeddedAuthorizer(store.authCache(), superUsers);
      if (Boolean.parseBoolean(config(AUDIT_LOGS_ENABLE, "false"))) {
        startAuditLog(serverInfo);
        // Chained asynchronously, so readiness waits up to 30 s for the event logger, but a logger
        // that never becomes ready does not fail it.
        storeReady = storeReady.thenRunAsync(this::awaitAuditLog);
      }
      if (metadataServerConfig != null) {
        // the Metadata Service answers by role bindings and ACLs: super users are the broker's own
        EmbeddedAuthorizer rbacAuthorizer =
            new EmbeddedAuthorizer(store.authCache(), Collections.emptySet());
        // The Metadata Service's own authorizations go through the same audit provider, which is
        // null when audit logs are off.
        rbacAuthorizer.auditLogProvider(auditLogProvider);
        metadataServer = new RbacApiApplication(metadataServerConfig, rbacAuthorizer, store,
            jwtProvider, metadataServerConfig.userStoreCallbackHandler(), null);
        metadataServer.onUpdate(serverInfo.clusterResource());
      }
      // Registered before ready completes, so a controller on the same node uses this authorizer
      // even while the store is still loading.
      BROKERS.put(clusterId, this);
      ready = storeReady;
      if (Boolean.parseBoolean(config(MIGRATE_ACLS_FROM_ZK, "false"))) {
        aclMigration = new ZkAclMigration(config("zookeeper.connect", ""),
            Integer.parseInt(config(ACL_MIGRATION_BATCH_SIZE, "1000")), store,
            Scope.kafkaClusterScope(clusterId));
        // Migration starts only after the store, and the audit log if enabled, are ready;
        // listeners other than the early ones also wait for it.
        ready = ready.thenRunAsync(aclMigration::start);
      }
      if (configured(LDAP_PROVIDER_URL)) {
        Map<String, Object> ldapConfigs = new AbstractConfig(new ConfigDef(), configs, false)
            .originalsWithPrefix(RbacApiAppConfig.LDAP_PREFIX);
        // The cast requires the store's cache to be a DefaultAuthCache, or start fails with a
        // ClassCastException.
        groupManager = new LdapGroupManager(ldapConfigs, (DefaultAuthCache) store.authCache());
        groupManager.start();
      }
    }
    // the store is read through the inter-broker listener; the others open once it is ready
    Set<String> earlyListeners = new HashSet<>(serverInfo.earlyStartListeners());
    serverInfo.interBrokerEndpoint().listenerName().ifPresent(earlyListeners::add);
    // Example: with endpoints EXTERNAL, INTERNAL as the inter-broker listener and CONTROLLER as an
    // early-start listener, INTERNAL and CONTROLLER get completed futures and EXTERNAL gets ready.
    return serverInfo.endpoints().stream().collect(Collectors.toMap(e -> e,
        e -> earlyListeners.contains(e.listenerName().orElse(""))
            ? CompletableFuture.completedFuture(null) : ready));
  }

  /** Audit logs to the router config's cluster; without one, to this cluster's default topic. */
  private void startAuditLog(AuthorizerServerInfo serverInfo) {
    // A copy, so adding the default router config leaves configs unchanged.
    Map<String, Object> auditConfigs = new HashMap<>(configs);
    if (!configured(AUDIT_ROUTER_CONFIG)) {
      Endpoint endpoint = serverInfo.interBrokerEndpoint();
      // The default sends both allowed and denied events to one topic on this cluster, reached
      // through the inter-broker endpoint; for example host b1 and port 9092 give the bootstrap
      // server b1:9092.
      auditConfigs.put(AUDIT_ROUTER_CONFIG, "{\"destinations\":{\"bootstrap_servers\":[\""
          + endpoint.host() + ":" + endpoint.port() + "\"],\"topics\":{\"" + AUDIT_TOPIC + "\":{}}},"
          + "\"default_topics\":{\"allowed\":\"" + AUDIT_TOPIC + "\",\"denied\":\"" + AUDIT_TOPIC + "\"}}");
    }
    auditLogProvider = new ConfluentAuditLogProvider();
    auditLogProvider.configure(auditConfigs);
    auditLogProvider.start();
    // authorizer must already exist, which is why start creates it before calling this.
    authorizer.auditLogProvider(auditLogProvider);
  }

  private void awaitAuditLog() {
    long deadline = System.currentTimeMillis() + AUDIT_LOG_START_TIMEOUT_MS;
    // Polls every 50 ms and returns quietly at the deadline, so a slow logger never fails
    // readiness.
    while (!auditLogProvider.isEventLoggerReady() && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops waiting; the readiness future still completes
        // normally.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** The PostgreSQL store where the access rule providers name it, else the metadata topic. */
  private CompletableFuture<Void> startStore(AuthorizerServerInfo serverInfo) {
    // A substring match, so a list such as X,CC_CONTROL_PLANE_MDS_DB selects the database store.
    if (config(ACCESS_RULE_PROVIDERS, "").contains(DB_ACCESS_RULE_PROVIDER)) {
      dbProvider = new ControlPlaneDBProvider();
      dbProvider.onUpdate(serverInfo.clusterResource());
      dbProvider.configure(configs);
      dbProvider.start(null, configs);
      store = dbProvider.authStore();
      // The database store counts as ready at once.
      return CompletableFuture.completedFuture(null);
    }
    // An API flavor starting with CC loads the cloud role policy; any other flavor, or none, loads
    // the non-cloud policy.
    boolean cloud = config(METADATA_SERVER_PREFIX + RbacApiAppConfig.API_FLAVOR, "").startsWith("CC");
    KafkaAuthStore kafkaStore =
        new KafkaAuthStore(RbacRoles.loadDefaultPolicy(cloud), clientConfigs(serverInfo));
    store = kafkaStore;
    // start chains the rest of readiness onto this future.
    return kafkaStore.start();
  }

  private boolean isBroker(AuthorizerServerInfo serverInfo) {
    List<String> controllerListeners =
        Arrays.asList(config("controller.listener.names", "").split(","));
    // True if any endpoint's listener is not named in controller.listener.names; with CONTROLLER
    // configured, endpoints PLAINTEXT and CONTROLLER make a broker, while CONTROLLER alone does
    // not.
    return serverInfo.endpoints().stream()
        .anyMatch(e -> !controllerListeners.contains(e.listenerName().orElse("")));
  }

  private Map<String, Object> clientConfigs(AuthorizerServerInfo serverInfo) {
    Map<String, Object> clientConfigs = new HashMap<>();
    // With a hosted Metadata Service the store reads from this cluster through the inter-broker
    // endpoint; otherwise it reads from confluent.metadata.bootstrap.servers, which configure
    // required.
    if (metadataServerConfig != null) {
      Endpoint endpoint = serverInfo.interBrokerEndpoint();
      clientConfigs.put("bootstrap.servers", endpoint.host() + ":" + endpoint.port());
    } else {
      clientConfigs.put("bootstrap.servers", configs.get(METADATA_BOOTSTRAP_SERVERS));
    }
    return clientConfigs;
  }

  /** Completes once what the metadata cluster held at start-up is read and ACLs are migrated. */
  public CompletableFuture<Void> readyFuture() {
    return ready;
  }

  public AuthStore store() {
    return store;
  }

  public ConfluentAuditLogProvider auditLogProvider() {
    return auditLogProvider;
  }

  /** The Metadata Service this broker hosts, if it has metadata server listeners. */
  public Optional<RbacApiApplication> metadataServer() {
    return Optional.ofNullable(metadataServer);
  }

  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext,
                                            List<org.apache.kafka.server.authorizer.Action> actions) {
    // Read once into a local, so the null check and the call see the same value.
    EmbeddedAuthorizer embedded = authorizer;
    if (embedded == null) {
      // An instance with no authorizer of its own borrows the authorizer of the instance
      // registered for its cluster id, and uses the fallback until that instance exists.
      ConfluentServerAuthorizer broker = BROKERS.get(clusterId);
      embedded = broker != null ? broker.authorizer : fallback();
    }
    // Every action is placed in this cluster's scope, and each result is mapped one for one to
    // Kafka's type.
    List<Action> rbacActions = actions.stream().map(this::action).collect(Collectors.toList());
    return embedded.authorize(requestContext.principal(),
            requestContext.clientAddress().getHostAddress(), rbacActions).stream()
        .map(result -> result == AuthorizeResult.ALLOWED ? AuthorizationResult.ALLOWED
            : AuthorizationResult.DENIED)
        .collect(Collectors.toList());
  }

  /** Until the broker of this node has started, only super users are allowed. */
  private synchronized EmbeddedAuthorizer fallback() {
    // Built lazily under the instance lock, so concurrent first calls share one fallback.
    if (fallback == null) {
      fallback = new EmbeddedAuthorizer(new DefaultAuthCache(RbacRoles.loadDefaultPolicy(false)),
          superUsers);
    }
    return fallback;
  }

  private Action action(org.apache.kafka.server.authorizer.Action action) {
    org.apache.kafka.common.resource.ResourcePattern resource = action.resourcePattern();
    return new Action(Scope.kafkaClusterScope(clusterId),
        new ResourcePattern(ResourceType.fromKafka(resource.resourceType()), resource.name(),
            resource.patternType()),
        Operation.fromKafka(action.operation()));
  }

  /** The broker of this node, which holds the store; the controller asks it. */
  private ConfluentServerAuthorizer broker() {
    // store is set only by start on a broker, so an instance without one uses the registered
    // instance of the same cluster id.
    return store != null ? this : BROKERS.get(clusterId);
  }

  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(
      AuthorizableRequestContext requestContext, List<AclBinding> aclBindings) {
    AuthStore brokerStore = broker().store;
    // Each binding is stored on its own and its future is already complete; an ApiException fails
    // only that binding, while any other exception escapes the whole call.
    return aclBindings.stream().map(binding -> {
      try {
        AclBindings.create(brokerStore, Scope.kafkaClusterScope(clusterId), binding);
        return CompletableFuture.completedFuture(AclCreateResult.SUCCESS);
      } catch (ApiException e) {
        return CompletableFuture.completedFuture(new AclCreateResult(e));
      }
    }).collect(Collectors.toList());
  }

  @Override
  public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(
      AuthorizableRequestContext requestContext, List<AclBindingFilter> aclBindingFilters) {
    AuthStore brokerStore = broker().store;
    return aclBindingFilters.stream().map(filter -> {
      try {
        // Each filter yields the bindings it deleted, each wrapped as a successful per-binding
        // result.
        List<AclBindingDeleteResult> deleted =
            AclBindings.delete(brokerStore, Scope.kafkaClusterScope(clusterId), filter).stream()
                .map(AclBindingDeleteResult::new).collect(Collectors.toList());
        return CompletableFuture.completedFuture(new AclDeleteResult(deleted));
      } catch (ApiException e) {
        return CompletableFuture.completedFuture(new AclDeleteResult(e));
      }
    }).collect(Collectors.toList());
  }

  @Override
  public Iterable<AclBinding> acls(AclBindingFilter filter) {
    // Lists only the ACLs of this cluster's scope, read from the store's cache.
    return AclBindings.describe(broker().store.authCache(), Scope.kafkaClusterScope(clusterId), filter);
  }

  @Override
  public void close() {
    // The group manager, the migration and the audit log are closed before the store they use.
    if (groupManager != null) {
      groupManager.close();
    }
    if (aclMigration != null) {
      aclMigration.close();
    }
    if (auditLogProvider != null) {
      auditLogProvider.close();
    }
    if (store instanceof KafkaAuthStore) {
      ((KafkaAuthStore) store).close();
    }
    if (dbProvider != null) {
      dbProvider.close();
    }
    if (clusterId != null) {
      // Removes the entry only if it still maps to this instance, so closing an instance that
      // never registered leaves the broker's entry in place.
      BROKERS.remove(clusterId, this);
    }
  }
}
