/*
 * Smoke-tests the role-binding, authorization, ACL and metadata REST endpoints of a metadata
 * server that runs inside a test RBAC cluster, with users and groups served by an embedded LDAP
 * server. setUp must run before any test. It fills the static fields the tests read (LDAP server,
 * cluster, real server port, Retrofit client) and blocks until a sample role-names call succeeds.
 * The role tests share one path: check a principal's starting state, grant through the client,
 * check lookups and authorize results, then revoke and check the starting state again. tearDown
 * stops LDAP, shuts the cluster down and releases the port.
 */
package integration.rbacapi.api.v1;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static utils.ApiValidationUtil.lookupRolesForPrincipal;
import static utils.ApiValidationUtil.verifyPrincipalHasNoRoles;
import static utils.ApiValidationUtil.verifySingletonAuthorizeCall;
import static utils.MdsJsonUtil.deserializeJson;
import static utils.RoleCrudUtil.kafkaPrincipalString;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ConfluentServerAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.network.KafkaAuthorizerServerInfo;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class RbacClustersSmokeTest {

  /**
   * Scope name for the role and ACL tests. Grants, lookups and authorize checks are all built with
   * Scope.kafkaClusterScope(CLUSTER), so they must all use this same value to see each other's
   * effects.
   */
  private static final String CLUSTER = "testCluster";
  /**
   * The broker's user name. setUp creates it in LDAP, passes it to the cluster config and lists it
   * in super.users.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * GROUP_1 holds Alice and GROUP_2 holds Bob. setUp records both memberships in LDAP and through
   * rbacClusters.updateUserGroup.
   */
  private static final String GROUP_1 = "testGroup1";
  private static final String GROUP_2 = "testGroup2";

  /**
   * Shared by every test in the class: assigned once in setUp and torn down in tearDown.
   */
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;

  /**
   * The port the metadata server really listens on, read back from the running cluster. Every URL
   * and the Retrofit client use it, and tearDown releases it.
   */
  private static int actualMdsPort;
  private static V1RbacRestApi rbacRestApi;

  @BeforeClass
  public static void setUp() throws Throwable {
    // Setup for consistent port usage
    String mdsPortConfig = MdsTestUtil.acquirePort(8090);

    // Launch LDAP server
    ldapServer = LdapServer.defaultServerNoUsers().start();
    // The LDAP port is only known once the server has started, so both the CRUD client and the
    // cluster config are built from actualPort().
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers("Alice", "Bob", BROKER_USER);
    // Alice goes only into GROUP_1 and Bob only into GROUP_2. verifyGroupRolesCascaseToUser relies
    // on Bob being a member of GROUP_2.
    ldapCrud.addUserToGroup("Alice", GROUP_1);
    ldapCrud.addUserToGroup("Bob", GROUP_2);

    // Build test RbacCluster
    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);
    // The anonymous user and the broker user are made super users and metadata-server
    // authentication is set to NONE. The Retrofit client below is given only a host and port, with
    // no credentials. The listener uses the acquired port string, and the schema registry URL set
    // here is the one getBrokerMetadataTest expects back.
    rbacConfig.overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS;User:" + BROKER_USER)
        .overrideMetadataBrokerConfig(
            "confluent.metadata.server.authentication.method",
            "NONE"
        )
        .overrideMetadataBrokerConfig(
            "confluent.metadata.server.listeners",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ':' + mdsPortConfig
        )
        .overrideMetadataBrokerConfig(
            "confluent.metadata.server.openapi.enable",
            "true"
        )
        .overrideMetadataBrokerConfig(
            "confluent.schema.registry.url",
            "http://localhost:8070"
        );
    // All config changes must be made before RbacClusters is constructed, because construction
    // launches the clusters with this config.
    KafkaConfigTool.turnOffAuditLogs(rbacConfig);

    // Launch MDS!
    rbacClusters = new RbacClusters(rbacConfig);
    // The port is looked up from the running cluster rather than taken from mdsPortConfig, and all
    // later calls go to this value.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Set up test groups which will be populated from mds, just like the users
    rbacClusters.updateUserGroup("Alice", GROUP_1);
    rbacClusters.updateUserGroup("Bob", GROUP_2);

    // Build RetroFit client and utils
    rbacRestApi = V1RbacRetrofitFactory.build(
      MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
      actualMdsPort);

    // Wait for RetroFit call sample call to succeed!
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() ->
            rbacRestApi.getRoleNames()
                .execute()
                .isSuccessful()
        );
  }

  /**
   * alwaysRun makes cleanup happen even when tests fail. The order stops LDAP, then the cluster,
   * then frees the port, and the port is released only after the server using it has shut down.
   */
  @AfterClass(alwaysRun = true)
  public static void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void verifySwaggerIsAvailableTest() {
    // Fetches the Swagger UI page that exists because setUp sets
    // confluent.metadata.server.openapi.enable to true. Any status other than 200 fails the test.
    Client client = ClientBuilder.newClient();
    Response response = client
        .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":"
            + actualMdsPort)
        .path("/security/openapi/swagger-ui/index.html")
        .request()
        .get();
    client.close();

    Assert.assertEquals(200, response.getStatus());
  }

  @Test
  public void getBrokerMetadataTest() throws Throwable {

    // Cluster ID APIs:

    // Look up id with RetroFit
    String metadataClusterId = rbacRestApi.getMetadataClusterId()
        .execute()
        .body();
    // The length check is only a loose sanity bound: an id longer than 10 characters passes.
    Assert.assertNotNull(metadataClusterId);
    Assert.assertTrue(metadataClusterId.length() > 10);

    // Look up id with basic rest operation and raw JSON deserialization
    ObjectMapper objectMapper = new ObjectMapper();
    String clusterIdPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort
        + "/v1/metadata/id";
    // The same id is read a second way, through a plain HTTP GET deserialized by Jackson into
    // ClusterId, so the check does not depend on the Retrofit mapping.
    ClusterId clusterId = objectMapper.readValue(new URL(clusterIdPath), ClusterId.class);
    // Verify consistent info across both ways of asking
    Assert.assertEquals(metadataClusterId, clusterId.id());
    // The reported scope must be exactly the Kafka cluster scope built from the id returned by
    // getMetadataClusterId.
    Assert
        .assertEquals(Scope.kafkaClusterScope(metadataClusterId), clusterId.scope());

    // Schema Registry URLs APIs
    String schemaRegistryPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort
        + "/v1/metadata/schemaRegistryUrls";
    String[] schemaRegistryUrls = objectMapper.readValue(new URL(schemaRegistryPath),
        String[].class);
    // Exactly one URL is expected, and it is the confluent.schema.registry.url value set in setUp.
    Assert.assertEquals(1, schemaRegistryUrls.length);
    Assert.assertEquals("http://localhost:8070", schemaRegistryUrls[0]);

    // Analytics info APIs:

    String analyticsIdPath = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort
        + "/v1/metadata/analyticsId";
    // The anonymous TypeReference subclass keeps the generic map type at runtime, so Jackson
    // builds a HashMap of String to Object instead of guessing the target type.
    Map<String, Object> analyticsId = objectMapper.readValue(new URL(analyticsIdPath),
        new TypeReference<HashMap<String, Object>>() {});

    Assert.assertEquals("free tier", analyticsId.get("audience"));
    Assert.assertNotNull(analyticsId.get("lid"));
    // The "pid" field must match the cluster id fetched at the start of this test.
    Assert.assertEquals(metadataClusterId, analyticsId.get("pid"));
  }

  @Test
  public void roleNamesSmokeTest() throws Throwable {
    Call<List<String>> call = rbacRestApi.getRoleNames();
    retrofit2.Response<List<String>> response = call.execute();
    // The status is checked before the body, so a failed call reports its code rather than a null
    // list.
    Assert.assertEquals(200, response.code());

    //Verify result
    List<String> roleNames = response.body();
    Assert.assertNotNull(roleNames);
    // A loose lower bound: any list of more than three predefined role names passes.
    Assert.assertTrue(roleNames.size() > 3);
  }

  @Test
  public void getRoleSmokeTest() throws Throwable {
    // Execute
    Call<V1Role> call = rbacRestApi.getRole("DeveloperRead");
    retrofit2.Response<V1Role> response = call.execute();
    Assert.assertEquals(200, response.code());

    // Verify result
    V1Role actualRole = response.body();
    Assert.assertNotNull(actualRole);
    // The role fetched by name must report the same name back.
    Assert.assertEquals("DeveloperRead", actualRole.name());
  }

  @Test
  public void rolesSmokeTest() throws Throwable {
    // Test get
    retrofit2.Response  response = rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(200, response.code());
  }

  @Test
  public void addRemoveRoleForUserTest() throws Throwable {

    // Setup and verify no roles
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    // Add role!
    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // The cluster-level role is bound with no resources at the CLUSTER scope. A 204 No Content
    // response means it was accepted.
    int responseCode = rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "Operator", mdsScope)
        .execute()
        .code();
    Assert.assertEquals(204, responseCode);

    // Look up roles for user
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    // A size of exactly one also shows that no other role is bound to this principal at this
    // scope.
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("Operator"));

    // Remove role
    MdsScope mdsScope1 = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    // A new MdsScope is built for the same cluster scope, so the removal is aimed at the same
    // binding that was added.
    int responseCode1 =
        rbacRestApi.removeRoleForPrincipal(testPrincipal, "Operator", mdsScope1).execute().code();
    Assert.assertEquals(204, responseCode1);

    // Verify that the removal worked properly
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
  }

  @Test
  public void verifyGroupRolesCascaseToUser() throws Throwable {

    // Establish users for test
    String testGroupPrincipal = "Group:" + GROUP_2;
    // KafkaPrincipal.USER_TYPE is "User", so this builds "User:Bob".
    String testUserPrincipal = KafkaPrincipal.USER_TYPE + ":Bob";

    // Verify blank slate as far as access
    verifyPrincipalHasNoRoles(rbacRestApi, testUserPrincipal, CLUSTER);
    verifyPrincipalHasNoRoles(rbacRestApi, testGroupPrincipal, CLUSTER);

    // Add role for group
    MdsScope mdsScope = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", mdsScope)
            .execute()
            .code();
    Assert.assertEquals(204, responseCode);

    // Verify group gets role
    List<String> groupRoles = lookupRolesForPrincipal(rbacRestApi, testGroupPrincipal, CLUSTER);
    Assert.assertNotNull(groupRoles);
    Assert.assertEquals(1, groupRoles.size());
    Assert.assertTrue(groupRoles.contains("ClusterAdmin"));

    // Verify group members get roles
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testUserPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Delete role for group
    MdsScope mdsScope1 = new MdsScope(Scope.kafkaClusterScope(CLUSTER));
    int responseCode1 =
        rbacRestApi.removeRoleForPrincipal(testGroupPrincipal, "ClusterAdmin", mdsScope1)
            .execute()
            .code();
    Assert.assertEquals(204, responseCode1);

    // Verify role removed from group
    verifyPrincipalHasNoRoles(rbacRestApi, testGroupPrincipal, CLUSTER);

    // Verify role removed from user
    verifyPrincipalHasNoRoles(rbacRestApi, testUserPrincipal, CLUSTER);
  }

  @Test
  public void addRemoveRoleResourcesForUserTest() throws Throwable {
    // Establish users for test
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicRT = new ResourceType("Topic");
    String testRole = "DeveloperRead";

    // Define entities for test
    AuthorizeRequest topicA_AuthRequest = new AuthorizeRequest(
        testPrincipal,
        Collections.singletonList(
            new Action(Scope.kafkaClusterScope(CLUSTER),
                topicRT, "TopicA", new Operation("Read"))
        )
    );
    ResourcePattern resourcePatternA = new ResourcePattern(topicRT, "TopicA", PatternType.LITERAL);
    ResourcePattern resourcePatternB = new ResourcePattern(topicRT, "TopicB", PatternType.LITERAL);
    ResourcePattern resourcePatternC = new ResourcePattern(topicRT, "TopicC", PatternType.LITERAL);
    // The resources are submitted in the order B, A, C on purpose. The lookup further down expects
    // them back sorted as A, B, C.
    List<ResourcePattern> resources =
        Arrays.asList(resourcePatternB, resourcePatternA, resourcePatternC);

    // Initial state without role:
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
    // Before any grant, a Read on TopicA at the CLUSTER scope must be DENIED.
    verifySingletonAuthorizeCall(rbacRestApi, topicA_AuthRequest, AuthorizeResult.DENIED);

    // Add role to user for some topics
    int responseCode =
        rbacRestApi.addRoleResourcesForPrincipal(testPrincipal, testRole,
            new ResourcesRequest(
                new MdsScope(Scope.kafkaClusterScope(CLUSTER)),
                resources))
            .execute()
            .code();
    Assert.assertEquals(204, responseCode);

    // Verify user has right role
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("DeveloperRead"));

    // Verify user has permissions to the topic
    verifySingletonAuthorizeCall(rbacRestApi, topicA_AuthRequest, AuthorizeResult.ALLOWED);

    // Look up list of resources for that user
    List<ResourcePattern> lookedUpResources =
        rbacRestApi.getRoleResourcesForPrincipal(
            testPrincipal, testRole, new MdsScope(Scope.kafkaClusterScope(CLUSTER))
        ).execute().body();
    Assert.assertNotNull(lookedUpResources);
    // Exactly three patterns must come back, and the checks by index need them ordered by name
    // even though they went in as B, A, C.
    Assert.assertEquals(3, lookedUpResources.size());
    Assert.assertEquals("TopicA", lookedUpResources.get(0).name());
    Assert.assertEquals("TopicB", lookedUpResources.get(1).name());
    Assert.assertEquals("TopicC", lookedUpResources.get(2).name());

    // Remove one resource
    int responseCode2 =
        rbacRestApi.removeRoleResourcesForPrinpipal(testPrincipal, testRole, new ResourcesRequest(
                new MdsScope(Scope.kafkaClusterScope(CLUSTER)),
                Collections.singletonList(resourcePatternA)
            )
        ).execute().code();
    Assert.assertEquals(204, responseCode2);

    // Verify that user can't access that resource
    verifySingletonAuthorizeCall(rbacRestApi, topicA_AuthRequest, AuthorizeResult.DENIED);

    // Delete role
    int responseCode3 = rbacRestApi
        .removeRoleForPrincipal(testPrincipal, testRole, new MdsScope(Scope.kafkaClusterScope(CLUSTER)))
        .execute().code();
    Assert.assertEquals(204, responseCode3);

    // Verify user has no roles
    List<ResourcePattern> lookedUpResources1 =
        rbacRestApi.getRoleResourcesForPrincipal(
            testPrincipal, testRole, new MdsScope(Scope.kafkaClusterScope(CLUSTER))
        ).execute().body();
    // A role with no resources must come back as an empty list, not null.
    Assert.assertNotNull(lookedUpResources1);
    Assert.assertEquals(0, lookedUpResources1.size());
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
  }

  @DataProvider
  public Object[][] topicLengthTests() {
    return new Object[][]{
        {"EmptyString",    0, 400},
        {"MinValidLength", 1, 204},
        {"MiddleLength",   101, 204},
        {"MaxValidLength", 249, 204},
        {"JustOverLimit",  250, 400},
        {"StupidBig",      999, 400}
    };
  }

  @Test(dataProvider = "topicLengthTests")
  public void topicNameLengthTest(String testName,
      int topicNameLength, int expectedHttpCode) throws Exception {

    // Setup
    String userName = uniquify("u-" + testName);
    // For example, MaxValidLength repeats "a" 249 times and expects 204. JustOverLimit repeats it
    // 250 times and expects 400. EmptyString's length of 0 gives an empty name and also expects
    // 400.
    String topicName = StringUtils.repeat("a", topicNameLength);

    // Attempt to add role
    String principalString = kafkaPrincipalString(userName);
    List<ResourcePattern> resources = Collections.singletonList(
        new ResourcePattern(
            new ResourceType("Topic"),
            topicName,
            PatternType.LITERAL));
    retrofit2.Response<Void> response = rbacRestApi.addRoleResourcesForPrincipal(
        principalString,
        "DeveloperRead",
        new ResourcesRequest(
            new MdsScope(Scope.kafkaClusterScope(CLUSTER)),
            resources)
    ).execute();
    // 204 means the binding was created and 400 means the name was rejected. The uniquified user
    // keeps rows that do create bindings from landing on the same principal.
    Assert.assertEquals(expectedHttpCode, response.code());
  }

  @Test
  public void brokerListenersOpenOnceRoleBindingsAreLoaded() {
    // A standalone authorizer, separate from rbacClusters. The existing comment explains why its
    // bootstrap points at an unused port.
    ConfluentServerAuthorizer authorizer = new ConfluentServerAuthorizer();
    // a metadata cluster that does not answer: the role bindings are never loaded
    authorizer.configure(Collections.singletonMap(ConfluentServerAuthorizer.METADATA_BOOTSTRAP_SERVERS,
        "localhost:" + MdsTestUtil.findUnusedPort()));
    Endpoint internal = new Endpoint("PLAINTEXT", SecurityProtocol.PLAINTEXT, "localhost", 9092);
    Endpoint external = new Endpoint("EXTERNAL", SecurityProtocol.SASL_PLAINTEXT, "localhost", 9093);
    try {
      // start returns a readiness stage for each listener. The internal endpoint is passed both in
      // the listener list and as the inter-broker endpoint.
      Map<Endpoint, ? extends CompletionStage<Void>> listenersReady = authorizer.start(
          new KafkaAuthorizerServerInfo(new ClusterResource(CLUSTER), 1,
              Arrays.asList(internal, external), internal, Collections.emptyList()));
      // The inter-broker listener is expected to be ready at once. The external listener must stay
      // not done, because the role bindings it waits for never load.
      Assert.assertTrue(listenersReady.get(internal).toCompletableFuture().isDone());
      Assert.assertFalse(listenersReady.get(external).toCompletableFuture().isDone());
    } finally {
      // Closing in finally releases the authorizer even when an assertion fails.
      authorizer.close();
    }
  }

  @Test
  public void clusterScopeRoleTest() throws Throwable {

    // Setup and verify no roles
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";
    // Create on a topic at the CLUSTER scope, which a cluster-scoped ClusterAdmin role should
    // allow.
    AuthorizeRequest topicCreateAuthorizeRequest = new AuthorizeRequest(
        testPrincipal,
        Collections.singletonList(
            new Action(
                Scope.kafkaClusterScope(CLUSTER),
                topicType,
                testTopicName,
                new Operation("Create"))
        )
    );
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
    // The DENIED result before the grant is what makes the later ALLOWED a real change.
    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Add role!
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", new MdsScope(
            Scope.kafkaClusterScope(CLUSTER))).execute().code();
    Assert.assertEquals(204, responseCode);

    // Look up roles for user
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, CLUSTER);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Verify that user has access now
    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.ALLOWED);

    // Remove role
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(
        testPrincipal,
        "ClusterAdmin",
        new MdsScope(Scope.kafkaClusterScope(CLUSTER)))
        .execute()
        .code();
    Assert.assertEquals(204, responseCode1);

    // Verify that the removal worked properly
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
    // After the removal, authorization must be back to DENIED, not just the role lookup empty.
    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  @Test
  public void connectClusterRoleTest() throws Throwable {

    // Setup and verify no roles
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType connectorResourceType = new ResourceType("Connector");
    String connectorName = "MySQL Connector";
    String clusterAdminRole = "ClusterAdmin";
    // A Connect cluster ConnA nested under Kafka cluster KafkaA. Both the grant and the connector
    // action use this nested scope.
    MdsScope connectorScope = ScopeBuilder.withKafka("KafkaA")
                                                           .withConnect("ConnA")
                                                           .build();
    AuthorizeRequest connectCreateAuthorizeRequest = new AuthorizeRequest(
        testPrincipal,
        Collections.singletonList(
            new Action(
                connectorScope.scope(),
                connectorResourceType,
                "MySQL Connector",
                new Operation("Create"))
        )
    );
    // The starting check uses the CLUSTER scope, while the lookup and final check below use
    // connectorScope.
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);
    verifySingletonAuthorizeCall(rbacRestApi, connectCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Add role!
    int responseCode =
        rbacRestApi.addClusterRoleForPrincipal(testPrincipal, "ClusterAdmin", connectorScope)
        .execute().code();
    Assert.assertEquals(204, responseCode);

    // Look up roles for user
    List<String> userRoles = lookupRolesForPrincipal(rbacRestApi, testPrincipal, connectorScope);
    Assert.assertNotNull(userRoles);
    Assert.assertEquals(1, userRoles.size());
    Assert.assertTrue(userRoles.contains("ClusterAdmin"));

    // Verify that user has access now
    verifySingletonAuthorizeCall(rbacRestApi, connectCreateAuthorizeRequest, AuthorizeResult.ALLOWED);
    // Verify that user does NOT have access to related kafka cluster
    Scope kafkaScope = Scope.kafkaClusterScope("KafkaA");
    AuthorizeRequest topicCreateAuthorizeRequest = new AuthorizeRequest(
        testPrincipal,
        Collections.singletonList(
            new Action(
                kafkaScope,
                new ResourceType("Topic"),
                "TestTopic",
                new Operation("Create"))
        )
    );
    verifySingletonAuthorizeCall(rbacRestApi, topicCreateAuthorizeRequest, AuthorizeResult.DENIED);

    // Remove role
    int responseCode1 = rbacRestApi.removeRoleForPrincipal(
        testPrincipal,
        "ClusterAdmin",
        connectorScope).execute().code();
    Assert.assertEquals(204, responseCode1);

    // Verify that the removal worked properly
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, connectorScope);
    verifySingletonAuthorizeCall(rbacRestApi, connectCreateAuthorizeRequest, AuthorizeResult.DENIED);
  }

  @Test
  public void clusterScopeRoleDoesNotTakeResources() throws Throwable {

    // Setup and verify no roles
    String testUser = "TestUser-" + TestIndependenceUtil.getUniqueInteger();
    String testPrincipal = "User:" + testUser;
    ResourceType topicType = new ResourceType("Topic");
    String testTopicName = "clusterRoleCreatedTopic";
    String clusterAdminRole = "ClusterAdmin";
    List<ResourcePattern> resources =
        Collections.singletonList(new ResourcePattern(topicType, testTopicName, PatternType.LITERAL));
    verifyPrincipalHasNoRoles(rbacRestApi, testPrincipal, CLUSTER);

    // Add role with resources
    Call<Void> call = rbacRestApi
        .addRoleResourcesForPrincipal(
            testPrincipal,
            clusterAdminRole,
            new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(CLUSTER)), resources)
        );
    retrofit2.Response<Void> response = call.execute();
    // A 2xx reply fails the test outright. Otherwise the code must be 400 and the error must
    // explain why.
    if (response.isSuccessful()) {
      Assert.fail("Should not have gotten a happy response.");
    } else {
      Assert.assertEquals(400, response.code());
      // The error body is read once as a string and parsed into ErrorResponse. Its message must
      // contain the cluster-scoped-role text.
      ErrorResponse errorResponse =
          deserializeJson(response.errorBody().string(), new TypeReference<ErrorResponse>() {
          });

      Assert.assertTrue(errorResponse.message.contains(
          "Cannot grant resource role bindings to a cluster scoped role"));
    }
  }

  @Test
  public void aclManagementAPITest() throws Throwable {

    // Setup specific for test
    KafkaPrincipal testPrincipal1 = new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    KafkaPrincipal testPrincipal2 = new KafkaPrincipal("User", "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope scope = Scope.kafkaClusterScope(CLUSTER);

    // Initial state without role:
    AuthorizeRequest topicReadAuthorizeRequest1 = new AuthorizeRequest(
        testPrincipal1.toString(),
        "192.168.9.1",
        Collections.singletonList(
            new Action(
                Scope.kafkaClusterScope(CLUSTER),
                new ResourceType("Topic"),
                "TopicA",
                new Operation("Read"))
        )
    );
    verifySingletonAuthorizeCall(rbacRestApi, topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // Establish creation request
    ResourcePattern topicAResource =
        new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
    AclRule readRule =
        new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));



    // Turns the resource pattern and the rule's access-control entry into a Kafka AclBinding, the
    // form that createAcls takes and the describe and delete calls return.
    org.apache.kafka.common.acl.AclBinding aclBinding1 = new org.apache.kafka.common.acl.AclBinding(ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());
    CreateAclRequest createAclRequest1 =
        new CreateAclRequest(scope, aclBinding1);

    // Add first ACL
    int responseCode = rbacRestApi.createAcls(createAclRequest1)
        .execute().code();
    Assert.assertEquals(204, responseCode);

    // Verify request works
    verifySingletonAuthorizeCall(rbacRestApi, topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // Add a new ACL
    ResourcePattern prefixResource =
        new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
    AclRule prefixReadRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
    org.apache.kafka.common.acl.AclBinding aclBinding2 = new org.apache.kafka.common.acl.AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());

    CreateAclRequest createAclRequest2 =
        new CreateAclRequest(scope, aclBinding2);
    responseCode = rbacRestApi.createAcls(createAclRequest2)
        .execute()
        .code();
    Assert.assertEquals(204, responseCode);

    // Verify that this also grants permission
    AuthorizeRequest topicReadAuthorizeRequest2 = new AuthorizeRequest(
        testPrincipal2.toString(),
        "192.168.9.1",
        Collections.singletonList(
            new Action(
                Scope.kafkaClusterScope(CLUSTER),
                new ResourceType("Topic"),
                "TopicA",
                new Operation("Read"))
        )
    );
    // Principal 2 reaches TopicA only through the prefixed ACL, because no literal TopicA rule
    // names it.
    verifySingletonAuthorizeCall(rbacRestApi, topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    // Add a third and final ACL
    ResourcePattern clusterResource =
        new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
    AclRule clusterRule =
        new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));


    org.apache.kafka.common.acl.AclBinding aclBinding3 = new org.apache.kafka.common.acl.AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
    CreateAclRequest createAclRequest3 =
        new CreateAclRequest(scope, aclBinding3);
    responseCode = rbacRestApi.createAcls(createAclRequest3)
        .execute()
        .code();
    Assert.assertEquals(204, responseCode);

    // look up all AclBindings
    Set<org.apache.kafka.common.acl.AclBinding> expectedBindings = new HashSet<>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    // Comparing as HashSets ignores the order in which describeAcls returns the bindings.
    Assert.assertEquals(expectedBindings, new HashSet<>(allBindings(rbacRestApi, scope)));

    // Delete just the first
    org.apache.kafka.common.acl.AclBindingFilter aclBindingFilter1 = aclBinding1.toFilter();
    AclFilter deleteAclRequest1 = new AclFilter(scope, aclBindingFilter1);
    List<org.apache.kafka.common.acl.AclBinding> deletedBindings1 =
      rbacRestApi.deleteAcls(deleteAclRequest1).execute().body();
    Assert.assertEquals(Collections.singleton(aclBinding1), new HashSet<>(deletedBindings1));

    // Verify that the right response was given
    Set<org.apache.kafka.common.acl.AclBinding> expectedBindings2 = new HashSet<>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<>(allBindings(rbacRestApi, scope)));

    // delete all remaining within the cluster
    org.apache.kafka.common.acl.AclBindingFilter aclBindingFilter2 = org.apache.kafka.common.acl.AclBindingFilter.ANY;
    AclFilter  deleteAclRequest2 = new AclFilter(scope,  aclBindingFilter2);
    List<org.apache.kafka.common.acl.AclBinding> deletedBindings2 =
      rbacRestApi.deleteAcls(deleteAclRequest2).execute().body();
    Assert.assertEquals(expectedBindings2, new HashSet<>(deletedBindings2));

    // Verify there are no bindings left
    Assert.assertTrue(allBindings(rbacRestApi, scope).isEmpty());
  }

  /**
   * Describes every ACL binding in the given scope by sending AclBindingFilter.ANY, and returns
   * the response body as a list.
   */
  public static List<org.apache.kafka.common.acl.AclBinding> allBindings(V1RbacRestApi rbacRestApi, Scope scope)
      throws IOException {
    org.apache.kafka.common.acl.AclBindingFilter   aclBindingFilter = org.apache.kafka.common.acl.AclBindingFilter.ANY;
    AclFilter describeAclRequest = new AclFilter(scope, aclBindingFilter);
    return rbacRestApi.describeAcls(describeAclRequest).execute().body();
  }
}
