package io.confluent.security.authorizer;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.services.ClusterRegistryService;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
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
 * the broker's cluster scope in the same store, where ZooKeeper's ACLs may be migrated to.
 * The broker and the controller of one node share one store.
 */
public class ConfluentServerAuthorizer implements org.apache.kafka.server.authorizer.Authorizer {
  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";
  public static final String METADATA_SERVER_LISTENERS = METADATA_SERVER_PREFIX + "listeners";
  public static final String METADATA_BOOTSTRAP_SERVERS = "confluent.metadata.bootstrap.servers";
  public static final String MIGRATE_ACLS_FROM_ZK = "confluent.authorizer.migrate.acls.from.zk";
  public static final String ACL_MIGRATION_BATCH_SIZE = "confluent.authorizer.acl.migration.batch.size";
  private static final String LDAP_PROVIDER_URL = "ldap.java.naming.provider.url";
  private static final Map<String, ConfluentServerAuthorizer> BROKERS = new ConcurrentHashMap<>();

  private Map<String, ?> configs;
  private Set<KafkaPrincipal> superUsers;
  private RbacApiAppConfig metadataServerConfig;
  private JwtProvider jwtProvider;
  private String clusterId;
  private KafkaAuthStore store;
  private EmbeddedAuthorizer authorizer;
  private RbacApiApplication metadataServer;
  private LdapGroupManager groupManager;
  private ZkAclMigration aclMigration;
  private CompletableFuture<Void> ready = CompletableFuture.completedFuture(null);

  @Override
  public void configure(Map<String, ?> configs) {
    this.configs = configs;
    superUsers = Arrays.stream(superUsersConfig().split(";"))
        .map(String::trim)
        .filter(user -> !user.isEmpty())
        .map(SecurityUtils::parseKafkaPrincipal)
        .collect(Collectors.toSet());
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
        appConfigs.put(key.substring(METADATA_SERVER_PREFIX.length()), String.valueOf(value));
      } else if (key.startsWith(RbacApiAppConfig.LDAP_PREFIX)
          || key.equals(RbacApiAppConfig.SCHEMA_REGISTRY_URL)) {
        appConfigs.put(key, String.valueOf(value));
      }
    });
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

  private Map<String, Object> ldapConfigs() {
    Map<String, Object> ldapConfigs = new HashMap<>();
    configs.forEach((key, value) -> {
      if (key.startsWith(RbacApiAppConfig.LDAP_PREFIX)) {
        ldapConfigs.put(key.substring(RbacApiAppConfig.LDAP_PREFIX.length()), value);
      }
    });
    return ldapConfigs;
  }

  private boolean configured(String key) {
    Object value = configs.get(key);
    return value != null && !value.toString().trim().isEmpty();
  }

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
    clusterId = serverInfo.clusterResource().clusterId();
    if (isBroker(serverInfo)) {
      store = new KafkaAuthStore(RbacRoles.loadDefaultPolicy(false), clientConfigs(serverInfo));
      authorizer = new EmbeddedAuthorizer(store.authCache(), superUsers);
      if (metadataServerConfig != null) {
        // the Metadata Service answers by role bindings and ACLs: super users are the broker's own
        EmbeddedAuthorizer rbacAuthorizer =
            new EmbeddedAuthorizer(store.authCache(), Collections.emptySet());
        metadataServer = new RbacApiApplication(metadataServerConfig, rbacAuthorizer, store,
            jwtProvider, metadataServerConfig.userStoreCallbackHandler(),
            ConfluentAdmin.create(clientConfigs(serverInfo)));
        metadataServer.onUpdate(serverInfo.clusterResource());
      }
      BROKERS.put(clusterId, this);
      ready = store.start();
      if (Boolean.parseBoolean(config(MIGRATE_ACLS_FROM_ZK, "false"))) {
        aclMigration = new ZkAclMigration(config("zookeeper.connect", ""),
            Integer.parseInt(config(ACL_MIGRATION_BATCH_SIZE, "1000")), store,
            Scope.kafkaClusterScope(clusterId));
        ready = ready.thenRunAsync(aclMigration::start);
      }
      if (configured(LDAP_PROVIDER_URL)) {
        groupManager = new LdapGroupManager(ldapConfigs(), store.authCache());
        groupManager.start();
      }
    }
    return serverInfo.endpoints().stream()
        .collect(Collectors.toMap(e -> e, e -> CompletableFuture.completedFuture(null)));
  }

  private boolean isBroker(AuthorizerServerInfo serverInfo) {
    List<String> controllerListeners =
        Arrays.asList(config("controller.listener.names", "").split(","));
    return serverInfo.endpoints().stream()
        .anyMatch(e -> !controllerListeners.contains(e.listenerName().orElse("")));
  }

  private Map<String, Object> clientConfigs(AuthorizerServerInfo serverInfo) {
    Map<String, Object> clientConfigs = new HashMap<>();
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

  public KafkaAuthStore store() {
    return store;
  }

  /** The Metadata Service this broker hosts, if it has metadata server listeners. */
  public Optional<RbacApiApplication> metadataServer() {
    return Optional.ofNullable(metadataServer);
  }

  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext,
                                            List<org.apache.kafka.server.authorizer.Action> actions) {
    EmbeddedAuthorizer embedded = authorizer;
    if (embedded == null) {
      ConfluentServerAuthorizer broker = BROKERS.get(clusterId);
      embedded = broker != null ? broker.authorizer : new EmbeddedAuthorizer(
          new DefaultAuthCache(RbacRoles.loadDefaultPolicy(false)), superUsers);
    }
    List<Action> rbacActions = actions.stream().map(this::action).collect(Collectors.toList());
    return embedded.authorize(requestContext.principal(),
            requestContext.clientAddress().getHostAddress(), rbacActions).stream()
        .map(result -> result == AuthorizeResult.ALLOWED ? AuthorizationResult.ALLOWED
            : AuthorizationResult.DENIED)
        .collect(Collectors.toList());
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
    return store != null ? this : BROKERS.get(clusterId);
  }

  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(
      AuthorizableRequestContext requestContext, List<AclBinding> aclBindings) {
    KafkaAuthStore brokerStore = broker().store;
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
    KafkaAuthStore brokerStore = broker().store;
    return aclBindingFilters.stream().map(filter -> {
      try {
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
    return AclBindings.describe(broker().store.authCache(), Scope.kafkaClusterScope(clusterId), filter);
  }

  @Override
  public void close() {
    if (groupManager != null) {
      groupManager.close();
    }
    if (aclMigration != null) {
      aclMigration.close();
    }
    if (store != null) {
      BROKERS.remove(clusterId, this);
      store.close();
    }
  }
}
