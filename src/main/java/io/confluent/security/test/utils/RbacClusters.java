/*
 * Builds the clusters from a Config and offers helpers that write role bindings and groups
 * straight into the metadata broker's AuthStore, then hand out clients. The metadata cluster
 * starts first, then the managed cluster, whose broker is given the metadata broker's PLAINTEXT
 * port as its metadata bootstrap server. Each start brings up ZooKeeper, writes the configured
 * ACLs, starts one broker and, if that broker runs a ConfluentServerAuthorizer, blocks until the
 * authorizer reports ready. The store helpers need the metadata cluster started.
 */
package io.confluent.security.test.utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.ConfluentServerAuthorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaServer;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.Authorizer;

import scala.Option;

/**
 * A metadata cluster whose broker hosts the Metadata Service and, with a managed cluster, a
 * second Kafka cluster whose broker reads its role bindings. Users log in to the EXTERNAL
 * listener with SCRAM-SHA-256 and the password user + "-secret".
 */
public class RbacClusters {
  /**
   * Bounds each cluster start and, separately, the wait for its authorizer, so one start may take
   * up to twice this.
   */
  private static final Duration START_TIMEOUT = Duration.ofMinutes(2);
  private static final ListenerName EXTERNAL = new ListenerName("EXTERNAL");
  private static final ListenerName PLAINTEXT = new ListenerName("PLAINTEXT");

  public final EmbeddedKafkaCluster metadataCluster;
  public final EmbeddedKafkaCluster kafkaCluster;
  private final Config config;

  public RbacClusters(Config config) throws Exception {
    this(config, true);
  }

  /**
   * With startMetadataCluster false nothing starts and the caller must call startMetadataCluster;
   * no method here starts the managed cluster.
   */
  public RbacClusters(Config config, boolean startMetadataCluster) throws Exception {
    this.config = config;
    Map<String, String> scramUsers = new HashMap<>();
    List<String> users = new ArrayList<>(config.users);
    // The list is copied before the broker user is added because the default users list is
    // immutable and add would throw on it.
    users.add(config.brokerUser);
    users.forEach(user -> scramUsers.put(user, user + "-secret"));
    metadataCluster = new EmbeddedKafkaCluster(scramUsers);
    // Without a managed cluster this stays null, so kafkaClusterId and clientBuilder need
    // withManagedCluster(true).
    kafkaCluster = config.managedCluster ? new EmbeddedKafkaCluster(scramUsers) : null;
    if (startMetadataCluster) {
      try {
        startMetadataCluster(START_TIMEOUT);
        if (kafkaCluster != null) {
          Properties props = brokerProps(config.brokerOverrides);
          // Listeners use port 0, so the metadata broker's real port is known only after it has
          // started, which is why it is read here.
          props.put(ConfluentServerAuthorizer.METADATA_BOOTSTRAP_SERVERS,
              "localhost:" + metadataBroker().boundPort(PLAINTEXT));
          start(kafkaCluster, props, config.brokerAcls, START_TIMEOUT);
        }
      } catch (Exception e) {
        // Both clusters are shut down before rethrowing, so a failed constructor does not leave
        // started servers running.
        shutdown();
        throw e;
      }
    }
  }

  /** Starts the metadata cluster; a broker that fails to start gives its cause. */
  public void startMetadataCluster(Duration timeout)
      throws ExecutionException, InterruptedException, TimeoutException {
    start(metadataCluster, brokerProps(config.metadataBrokerOverrides), config.metadataBrokerAcls,
        timeout);
  }

  /** Starts ZooKeeper with the given ACLs in it, then the broker. */
  private static void start(EmbeddedKafkaCluster cluster, Properties props, List<AclBinding> zkAcls,
                            Duration timeout)
      throws ExecutionException, InterruptedException, TimeoutException {
    long ms = timeout.toMillis();
    // ZooKeeper, ACLs and broker start on another thread so get can bound the whole sequence; a
    // timeout throws TimeoutException and a failure inside surfaces as ExecutionException.
    CompletableFuture.runAsync(() -> {
      cluster.startQuorum();
      // ACLs go into ZooKeeper before the broker starts, so they are already stored when it comes
      // up; the AclAuthorizer is closed right after.
      if (!zkAcls.isEmpty()) {
        try (AclAuthorizer aclAuthorizer = new AclAuthorizer()) {
          aclAuthorizer.configure(Collections.singletonMap("zookeeper.connect", cluster.zkConnect()));
          aclAuthorizer.createAcls(null, zkAcls);
        }
      }
      // The caller's Properties are changed in place to carry this cluster's ZooKeeper address.
      props.put("zookeeper.connect", cluster.zkConnect());
      cluster.startBrokers(1, props);
    }).get(ms, TimeUnit.MILLISECONDS);
    // Only a ConfluentServerAuthorizer has a readyFuture; with another authorizer, or none, start
    // returns once the broker is up.
    Option<Authorizer> authorizer = cluster.brokers().get(0).authorizer();
    if (authorizer.isDefined() && authorizer.get() instanceof ConfluentServerAuthorizer) {
      ((ConfluentServerAuthorizer) authorizer.get()).readyFuture().get(ms, TimeUnit.MILLISECONDS);
    }
  }

  private Properties brokerProps(Map<String, String> overrides) {
    Properties props = new Properties();
    props.put("listeners", "PLAINTEXT://localhost:0,EXTERNAL://localhost:0,CONTROLLER://localhost:0");
    // Only EXTERNAL asks for credentials; PLAINTEXT clients arrive as ANONYMOUS, which super.users
    // below lets do anything.
    props.put("listener.security.protocol.map",
        "PLAINTEXT:PLAINTEXT,EXTERNAL:SASL_PLAINTEXT,CONTROLLER:PLAINTEXT");
    props.put("listener.name.external.sasl.enabled.mechanisms", "SCRAM-SHA-256");
    props.put("listener.name.external.scram-sha-256.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required;");
    props.put("authorizer.class.name", ConfluentServerAuthorizer.class.getName());
    props.put("super.users", "User:" + config.brokerUser + ";User:ANONYMOUS");
    // Overrides go in last, so they replace any default above, including the authorizer and super
    // users.
    props.putAll(overrides);
    return props;
  }

  private AuthStore store() {
    // Assumes the metadata broker runs a ConfluentServerAuthorizer; overriding its
    // authorizer.class.name makes this cast fail.
    return ((ConfluentServerAuthorizer) metadataBroker().authorizer().get()).store();
  }

  private KafkaServer metadataBroker() {
    return metadataCluster.brokers().get(0);
  }

  public String metadataClusterId() {
    return metadataBroker().clusterId();
  }

  public String kafkaClusterId() {
    return kafkaCluster.brokers().get(0).clusterId();
  }

  public void assignRole(String principalType, String name, String roleName, String kafkaClusterId,
                         Set<ResourcePattern> resources) {
    assignRole(principalType, name, roleName, Scope.kafkaClusterScope(kafkaClusterId), resources);
  }

  /** Binds the role through the Metadata Service's store, adding to the binding's resources. */
  public void assignRole(String principalType, String name, String roleName, Scope scope,
                         Set<ResourcePattern> resources) {
    KafkaPrincipal principal = new KafkaPrincipal(principalType, name);
    AuthStore store = store();
    Set<ResourcePattern> allResources = new HashSet<>(resources);
    // Resources are merged only for a resource binding: bindings at this exact scope for the same
    // principal and role lend their patterns, so assigning topic B after topic A gives a binding
    // holding both A and B. With an empty set the new binding has no resources and so covers the
    // whole scope.
    if (!resources.isEmpty()) {
      store.authCache().rbacRoleBindings(Collections.singleton(scope)).stream()
          .filter(b -> b.principal().equals(principal) && b.role().equals(roleName))
          .forEach(b -> allResources.addAll(b.resources()));
    }
    store.putRoleBinding(new RoleBinding(principal, roleName, scope, allResources));
  }

  /** Adds the user to the group in the store, beside what LDAP tells. */
  public void updateUserGroup(String user, String group) {
    KafkaPrincipal userPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user);
    AuthStore store = store();
    // The current groups are copied and the new group added, so putGroups receives the full
    // membership, old groups plus the new one.
    Set<KafkaPrincipal> groups = new HashSet<>(store.authCache().groups(userPrincipal));
    groups.add(new KafkaPrincipal("Group", group));
    store.putGroups(userPrincipal, groups);
  }

  public KafkaTestUtils.ClientBuilder mdsClientBuilder(String user) {
    return clientBuilder(metadataBroker(), user);
  }

  public KafkaTestUtils.ClientBuilder clientBuilder(String user) {
    return clientBuilder(kafkaCluster.brokers().get(0), user);
  }

  private static KafkaTestUtils.ClientBuilder clientBuilder(KafkaServer broker, String user) {
    // Clients use the EXTERNAL port, so they authenticate with SCRAM rather than arriving as the
    // ANONYMOUS super user.
    return new KafkaTestUtils.ClientBuilder("localhost:" + broker.boundPort(EXTERNAL), user,
        user + "-secret");
  }

  public void shutdown() {
    // The managed cluster is stopped first, then the metadata cluster its broker reads from.
    if (kafkaCluster != null) {
      kafkaCluster.shutdown();
    }
    metadataCluster.shutdown();
  }

  public static class Config {
    private final Map<String, String> metadataBrokerOverrides = new HashMap<>();
    private final Map<String, String> brokerOverrides = new HashMap<>();
    /**
     * Default broker user; brokerProps always puts it in super.users unless an override replaces
     * that setting.
     */
    private String brokerUser = "kafka";
    private List<String> users = Collections.emptyList();
    private boolean managedCluster;
    private List<AclBinding> metadataBrokerAcls = Collections.emptyList();
    private List<AclBinding> brokerAcls = Collections.emptyList();

    /** The broker's own user, a super user, and the other users of the clusters. */
    public Config users(String brokerUser, List<String> otherUsers) {
      this.brokerUser = brokerUser;
      this.users = otherUsers;
      return this;
    }

    public Config overrideMetadataBrokerConfig(String key, String value) {
      metadataBrokerOverrides.put(key, value);
      return this;
    }

    public Config overrideBrokerConfig(String key, String value) {
      brokerOverrides.put(key, value);
      return this;
    }

    /** ACLs in the metadata cluster's ZooKeeper before its broker starts. */
    public Config withMetadataBrokerAcls(List<AclBinding> acls) {
      this.metadataBrokerAcls = acls;
      return this;
    }

    /** ACLs in the managed cluster's ZooKeeper before its broker starts. */
    public Config withBrokerAcls(List<AclBinding> acls) {
      this.brokerAcls = acls;
      return this;
    }

    /** With a managed cluster, a second Kafka cluster uses the metadata cluster's role bindings. */
    public Config withManagedCluster(boolean managedCluster) {
      this.managedCluster = managedCluster;
      return this;
    }
  }
}
