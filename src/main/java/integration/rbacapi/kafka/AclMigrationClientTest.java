/*
 * Integration test that starts an LDAP server and an RBAC setup with a metadata cluster and a
 * managed Kafka cluster, seeds both with the same eight ACLs, and sets
 * confluent.authorizer.migrate.acls.from.zk to true on each. It then checks that the metadata
 * service (read through mdsAclClient) keeps showing the same ACLs as each cluster's admin client.
 * setUp fills static fields (clusters, scopes, clients) that the single test method reads.
 * verifyAclMigration runs once per cluster; a final step writes ACLs straight to ZooKeeper with a
 * standalone AclAuthorizer and checks that both views follow.
 */
package integration.rbacapi.kafka;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.security.authorizer.AclAuthorizer;
import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.test.TestUtils;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * All state is static, so every test method in this class shares one LDAP server and one cluster
 * setup.
 */
@Test(groups = "classParallelTests")
public class AclMigrationClientTest {

  /**
   * Created as an LDAP user, given the ClusterAdmin role on both clusters, and used as the
   * principal of both admin clients.
   */
  private static final String CLUSTER_ADMIN = "clusterAdmin";

  private static final String BROKER_USER = "kafka";
  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static Scope kafkaScope;
  private static Scope mdsServerScope;

  /**
   * Holds only the metadata service bootstrap URL; no credentials are added because MDS
   * authentication is set to NONE below.
   */
  private static final Map<String, Object> restUtilsConfig = new HashMap<>();
  private static MdsAclClient mdsAclClient;
  private static AdminClient mdsAdminClient;
  private static AdminClient kafkaAdminClient;

  @BeforeClass
  public static void setUp() throws Throwable {
    // acquirePort returns a String, so it is parsed before being handed to the LDAP-v1 config
    // builder.
    int mdsTestPort = Integer.parseInt(MdsTestUtil.acquirePort(8090));
    ldapServer = LdapServer.defaultServerNoUsers()
        .start();
    int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Both users must exist in LDAP because the cluster config built next names them as broker
    // user and admin.
    ldapCrud.createUsers(BROKER_USER, CLUSTER_ADMIN);

    RbacClusters.Config rbacConfig =
        KafkaConfigTool.justLDAPv1(actualLdapPort, mdsTestPort, BROKER_USER,
            Collections.singletonList(CLUSTER_ADMIN));
    // Both clusters get a fresh copy of the same eight bindings, and verifyAclMigration asserts
    // exactly this set, so changing prepareAclBindings changes the expected state for both.
    rbacConfig.withMetadataBrokerAcls(prepareAclBindings())
        .withBrokerAcls(prepareAclBindings())
        .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS")
        .overrideMetadataBrokerConfig("confluent.metadata.server"
            + ".authentication.method", "NONE")
        .overrideMetadataBrokerConfig("confluent.authorizer"
            + ".migrate.acls.from.zk", "true")
        .overrideBrokerConfig("confluent.authorizer"
            + ".migrate.acls.from.zk", "true")
        // small batch size so the initial ACLs are migrated in several batches
        .overrideBrokerConfig("confluent.authorizer.acl.migration.batch.size", "3");
    KafkaConfigTool.turnOffAuditLogs(rbacConfig);
    rbacClusters =
        new RbacClusters(rbacConfig.withManagedCluster(true));
    // Uses the port the running metadata service actually bound, not mdsTestPort, for the client
    // URL and for releasing the port in tearDown.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    mdsServerScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
    kafkaScope = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());
    // ClusterAdmin on each cluster id lets the CLUSTER_ADMIN admin clients describe, create and
    // delete ACLs on both clusters.
    rbacClusters.assignRole("User", CLUSTER_ADMIN, "ClusterAdmin",
        rbacClusters.metadataClusterId(), Collections.emptySet());
    rbacClusters.assignRole("User", CLUSTER_ADMIN, "ClusterAdmin",
        rbacClusters.kafkaClusterId(), Collections.emptySet());
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
    mdsAclClient = new MdsAclClient();
    mdsAclClient.configure(restUtilsConfig);
    // One admin client talks to the metadata cluster and one to the managed Kafka cluster; each is
    // paired with its matching scope in the test.
    KafkaTestUtils.ClientBuilder mdsClientBuilder = rbacClusters.mdsClientBuilder(CLUSTER_ADMIN);
    mdsAdminClient = mdsClientBuilder.buildAdminClient();
    KafkaTestUtils.ClientBuilder clientBuilder = rbacClusters.clientBuilder(CLUSTER_ADMIN);
    kafkaAdminClient = clientBuilder.buildAdminClient();

  }

  @AfterClass(alwaysRun = true)
  public static void tearDown() {
    // alwaysRun makes TestNG call this even after a failed setup or test; closeQuietly logs close
    // errors instead of throwing, so the servers below still get stopped.
    Utils.closeQuietly(kafkaAdminClient, "kafkaAdminClient");
    Utils.closeQuietly(mdsAdminClient, "mdsAdminClient");
    Utils.closeQuietly(mdsAclClient, "mdsAclClient");
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Order matters: the metadata and Kafka runs each start by asserting exactly the seeded eight
   * bindings, while the ZooKeeper step reads whatever bindings are present, including the two left
   * behind on the Kafka cluster.
   */
  @Test
  public void aclMigrationTest() throws Throwable {
    verifyAclMigration(mdsAdminClient, mdsServerScope);
    verifyAclMigration(kafkaAdminClient, kafkaScope);
    verifyZKUpdatesOnMigrationEnabledBroker();
  }

  private void verifyAclMigration(AdminClient adminClient, Scope scope)
      throws Exception {
    // Results are compared as sets because describeAcls gives no ordering and the seeded list has
    // no duplicates.
    Collection<AclBinding> initialBindings = adminClient
        .describeAcls(AclBindingFilter.ANY)
        .values()
        .get();
    Assert.assertEquals(new HashSet<>(prepareAclBindings()),
        new HashSet<>(initialBindings));

    Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
    // MDS picks up changes asynchronously, so this polls until the MDS view for the scope equals
    // the expected set or the wait times out with the given message.
    TestUtils.waitForCondition(() ->  expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");

    // Five bindings on three topics; after the three deletions below, test1/user2 and test3/user5
    // remain, giving 8 + 5 - 3 = 10 bindings at the end.
    List<AclBinding> toCreate = new LinkedList<>();
    toCreate.add(createAclBinding("test1", "user1"));
    toCreate.add(createAclBinding("test1", "user2"));
    toCreate.add(createAclBinding("test2", "user4"));
    toCreate.add(createAclBinding("test3", "user5"));
    toCreate.add(createAclBinding("test3", "user6"));
    // all().get() blocks until the broker has acknowledged every creation, so the describe right
    // after sees them.
    adminClient.createAcls(toCreate).all().get();
    expectedBindings.addAll(toCreate);

    Set<AclBinding> actualBindings =
        new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY).values().get());
    Assert.assertEquals(expectedBindings, actualBindings);
    TestUtils.waitForCondition(() ->  expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");

    List<AclBinding> toDelete = new LinkedList<>();
    toDelete.add(createAclBinding("test1", "user1"));
    toDelete.add(createAclBinding("test2", "user4"));
    toDelete.add(createAclBinding("test3", "user6"));
    // toFilter turns each binding into an exact-match filter, so only these three bindings are
    // removed and no others are matched.
    adminClient.deleteAcls(
        toDelete.stream().map(AclBinding::toFilter).collect(Collectors.toList())).all().get();
    // removeAll works because createAclBinding with the same arguments builds bindings equal to
    // the ones created earlier.
    expectedBindings.removeAll(toDelete);

    actualBindings =
        new HashSet<>(adminClient.describeAcls(AclBindingFilter.ANY).values().get());
    Assert.assertEquals(expectedBindings, actualBindings);
    TestUtils.waitForCondition(() ->  expectedBindings.equals(new HashSet<>(bindingsFromMds(scope))),
        "acls are not updated");
  }


  /**
   * The scope picks which cluster's ACLs MDS returns; AclBindingFilter.ANY asks for all of them
   * within that scope.
   */
  private Collection<AclBinding> bindingsFromMds(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope,
        AclBindingFilter.ANY);
    return mdsAclClient.describeAcls(describeAclRequest);
  }

  /**
   * Builds a literal TOPIC binding that allows ALL operations from any host ("*"); equal arguments
   * give equal bindings, which the set arithmetic and filters above rely on.
   */
  private AclBinding createAclBinding(String topicName, String principalName) {
    KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, principalName);
    return new AclBinding(
        new ResourcePattern(ResourceType.TOPIC, topicName, PatternType.LITERAL),
        new AccessControlEntry(principal.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)
    );
  }

  /**
   * Returns a new list on each call: eight bindings for users dev1 to dev3, mixing literal names,
   * prefixed patterns and the literal wildcard "*", so the migration is exercised on each pattern
   * kind.
   */
  private static List<AclBinding> prepareAclBindings() {
    KafkaPrincipal dev1 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "dev1");
    KafkaPrincipal dev2 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "dev2");
    KafkaPrincipal dev3 = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "dev3");
    List<AclBinding> bindings = new LinkedList<>();
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
      new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)
    ));
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.GROUP, "app1", PatternType.LITERAL),
      new AccessControlEntry(dev1.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)
    ));
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.TOPIC, "topic1", PatternType.LITERAL),
      new AccessControlEntry(dev1.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)
    ));
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
      new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)
    ));
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.GROUP, "app2", PatternType.PREFIXED),
      new AccessControlEntry(dev2.toString(), "*", AclOperation.READ, AclPermissionType.ALLOW)
    ));
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.TOPIC, "app2", PatternType.PREFIXED),
      new AccessControlEntry(dev2.toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW)
    ));
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL),
      new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)
    ));
    bindings.add(new AclBinding(
      new ResourcePattern(ResourceType.GROUP, "*", PatternType.LITERAL),
      new AccessControlEntry(dev3.toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW)
    ));
    return bindings;
  }

  /**
   * Writes ACLs through a ZooKeeper-backed AclAuthorizer instead of an admin client, then checks
   * that MDS and the Kafka broker both reflect those writes.
   */
  private void verifyZKUpdatesOnMigrationEnabledBroker() throws Throwable {
    AclAuthorizer aclAuthorizer = null;
    try {
      Collection<AclBinding> initialBindings = kafkaAdminClient
          .describeAcls(AclBindingFilter.ANY)
          .values()
          .get();

      // Starts from the Kafka cluster's current state: 8 seeded plus the 2 left by
      // verifyAclMigration gives 10; adding 5 and deleting 3 below gives 15 and then 12.
      Set<AclBinding> expectedBindings = new HashSet<>(initialBindings);
      TestUtils.waitForCondition(() ->  expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      aclAuthorizer = new AclAuthorizer();
      Map<String, Object> authorizerConfigs = new HashMap<>();
      // Only the ZooKeeper connect string is set, pointing at the managed Kafka cluster, so the
      // authorizer reads and writes that cluster's ACL store.
      authorizerConfigs.put(KafkaConfig.ZkConnectProp(), rbacClusters.kafkaCluster.zkConnect());
      aclAuthorizer.configure(authorizerConfigs);

      List<AclBinding> toCreate = new LinkedList<>();
      toCreate.add(createAclBinding("test5", "user1"));
      toCreate.add(createAclBinding("test5", "user2"));
      toCreate.add(createAclBinding("test6", "user4"));
      toCreate.add(createAclBinding("test7", "user5"));
      toCreate.add(createAclBinding("test7", "user6"));

      // The request context is passed as null; the wait that follows is what detects when the
      // writes reach MDS.
      aclAuthorizer.createAcls(null, toCreate);
      expectedBindings.addAll(toCreate);

      TestUtils.waitForCondition(() ->  expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      // The broker view is checked after MDS has caught up, showing that the broker also picked up
      // changes it did not make itself.
      Set<AclBinding> actualBindings =
          new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);

      List<AclBinding> toDelete = new LinkedList<>();
      toDelete.add(createAclBinding("test5", "user1"));
      toDelete.add(createAclBinding("test6", "user4"));
      toDelete.add(createAclBinding("test7", "user6"));

      aclAuthorizer.deleteAcls(null,
          toDelete.stream().map(AclBinding::toFilter).collect(Collectors.toList()));
      expectedBindings.removeAll(toDelete);

      TestUtils.waitForCondition(() ->  expectedBindings.equals(new HashSet<>(bindingsFromMds(kafkaScope))),
          "acls are not updated");

      actualBindings =
          new HashSet<>(kafkaAdminClient.describeAcls(AclBindingFilter.ANY).values().get());
      Assert.assertEquals(expectedBindings, actualBindings);
    } finally {
      // Runs on success or failure; Kafka's closeQuietly skips a null, which covers a failure that
      // happens before the authorizer is built.
      Utils.closeQuietly(aclAuthorizer, "aclAuthorizer");
    }
  }

}
