/*
 * Integration tests that start RBAC-enabled clusters and use the metadata service's REST API to
 * check what a principal holding ResourceOwner may and may not grant. setUp must run first. It
 * creates one REST client per user and waits for the service to answer. It then has the broker
 * super user make an admin principal UserAdmin on the Kafka and KSQL cluster scopes, and has that
 * admin give the root resource owner ResourceOwner over fixed topic, group and cluster patterns.
 * Each test issues grants or authorize calls and checks status codes, error text or per-action
 * results, whose indexes line up with ROOT_KAFKA_ACTIONS.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Test methods in this group may run in parallel, so tests that grant to the same principal only
 * add role bindings and never remove them.
 */
@Test(groups = "classParallelTests")
public class ResourceOwnerTest {

  //Root User Info
  private static final String BROKER_SUPER_USER = "kafka";
  /**
   * Owns the running brokers and metadata service; created in setUp and shut down in tearDown.
   */
  private RbacClusters rbacClusters;
  /**
   * Port the metadata service actually bound to, looked up after startup and released again in
   * tearDown.
   */
  private int actualMdsPort;
  private String kafkaClusterId;
  /**
   * One REST client per user, keyed by user name and built with the user name as both login and
   * password.
   */
  private final Map<String, V1RbacRestApi> retrofitClients = new HashMap<>();

  //Root User Def
  private static final String ROOT_USER_ADMIN = "root_user-admin";
  /**
   * Principal given ResourceOwner over ROOT_KAFKA_PATTERNS and ROOT_KSQL_PATTERNS in setUp; most
   * tests grant as this user.
   */
  private static final String ROOT_RESOURCE_OWNER = "root_resource_owner";
  private static final String CHILD_RESOURCE_OWNER = "child_resource_owner";
  private static final String CLONE_DEVELOPER = "clone_developer";
  private static final String CLONE_RESOURCE_OWNER = "clone_resource_owner";
  private static final String CLONE_CLONE_RESOURCE_OWNER = "clone_of_clone_resource_owner";
  private static final ResourceType topicRT = new ResourceType("Topic");
  private static final ResourceType groupRT = new ResourceType("Group");
  private static final ResourceType clusterRT = new ResourceType("Cluster");
  private static final Operation readOp = new Operation("Read");
  private static final Operation describeConfigsOp = new Operation("DescribeConfigs");

  /**
   * Static but assigned in the per-instance setUp, so it is null until setUp has run.
   */
  private static MdsScope kafkaClusterScope;
  private static MdsScope ksqlClusterScope;

  /**
   * Built in setUp because each Action needs kafkaClusterScope, which exists only after the
   * cluster id is known.
   */
  private static List<Action> ROOT_KAFKA_ACTIONS;

  /**
   * Patterns granted to the root resource owner. Prefixed "ramen-" covers "ramen-shoyu", while
   * literal "gyoza-pork" covers only that exact topic name.
   */
  private static final List<ResourcePattern> ROOT_KAFKA_PATTERNS = Arrays.asList(
      new ResourcePattern("Topic", "ramen-", PatternType.PREFIXED),
      new ResourcePattern("Topic", "sushi-", PatternType.PREFIXED),
      new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL),
      new ResourcePattern("Group", "*", PatternType.LITERAL),
      new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL));

  /**
   * Single KSQL cluster resource granted to the root resource owner in the KSQL scope.
   */
  private static List<ResourcePattern> ROOT_KSQL_PATTERNS =
       Collections.singletonList(new ResourcePattern(
        "KsqlCluster", "ksql-cluster", PatternType.LITERAL));


  @BeforeClass
  public void setUp() throws Exception {
    // Every principal used by a test must be listed here so that the cluster config hashes its
    // credentials and a REST client exists for it.
    List<String> users = Arrays.asList(BROKER_SUPER_USER, ROOT_USER_ADMIN, ROOT_RESOURCE_OWNER,
        CHILD_RESOURCE_OWNER, CLONE_RESOURCE_OWNER, CLONE_DEVELOPER, CLONE_CLONE_RESOURCE_OWNER);
    RbacClusters.Config config = KafkaConfigTool.justHash(BROKER_SUPER_USER, users);
    rbacClusters = new RbacClusters(config);

    // Port and cluster id come from the running clusters, so the scopes below can only be built
    // after startup.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    kafkaClusterId = rbacClusters.metadataClusterId();
    kafkaClusterScope = new MdsScope(Scope.kafkaClusterScope(kafkaClusterId));
    // KSQL scope nested under the Kafka cluster id; grants in it are separate from grants in
    // kafkaClusterScope.
    ksqlClusterScope = ScopeBuilder.withKafka(kafkaClusterId).withKSQL("ksqlId").build();
    // Expected results per index: 0 matches prefix "ramen-", 1 matches prefix "sushi-", 2 matches
    // literal "gyoza-pork", 3 matches the literal wildcard group, 4 matches the cluster pattern.
    // Index 5 "bentobox-salmon" matches no pattern, and index 6 "gyoza-veggie" differs from the
    // literal "gyoza-pork", so both should be denied.
    ROOT_KAFKA_ACTIONS = Arrays.asList(
        new Action(kafkaClusterScope.scope(),
            topicRT, "ramen-shoyu", readOp),
        new Action(kafkaClusterScope.scope(),
            topicRT, "sushi-nigiri-tuna", readOp),
        new Action(kafkaClusterScope.scope(),
            topicRT, "gyoza-pork", readOp),
        new Action(kafkaClusterScope.scope(),
            groupRT, "SushiConsumer", readOp
        ),
        new Action(kafkaClusterScope.scope(),
            clusterRT, "kafka-cluster", describeConfigsOp),
        new Action(kafkaClusterScope.scope(),
            topicRT, "bentobox-salmon", readOp),
        new Action(kafkaClusterScope.scope(),
            topicRT, "gyoza-veggie", readOp));


    // Credentials equal the user name, matching how KafkaConfigTool.justHash was given the same
    // list.
    for (final String user : users) {
      retrofitClients.put(user,
          V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
              actualMdsPort,
              user,
              user
          ));
    }
    // The service may refuse connections while starting, so ConnectException is ignored and role
    // names are polled for up to 30 seconds before any grant is attempted.
    Awaitility
        .given()
        .ignoreException(ConnectException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .until(() ->
            retrofitClients.get(ROOT_USER_ADMIN).getRoleNames().execute().isSuccessful());

    //1. Setup root_user-admin to be UserAdmin on "kafka-Cluster" and "ksql-cluster"
    V1RbacRestApi suApiClient = retrofitClients.get(BROKER_SUPER_USER);
    // Only the super user can bootstrap: the admin principal needs UserAdmin before it may hand
    // out ResourceOwner in steps 2 and 3.
    Response response = suApiClient.addClusterRoleForPrincipal(
        "User:" + ROOT_USER_ADMIN,
        "UserAdmin",
        kafkaClusterScope)
        .execute();
    Assert.assertTrue(response.isSuccessful());

    response = suApiClient.addClusterRoleForPrincipal(
        "User:" + ROOT_USER_ADMIN,
        "UserAdmin",
        ksqlClusterScope)
        .execute();
    Assert.assertTrue(response.isSuccessful());

    //2. Make root_resource_owner a ResourceOwner of the kafka patterns
    int responseCode = retrofitClients.get(ROOT_USER_ADMIN)
        .addRoleResourcesForPrincipal(
            "User:" + ROOT_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(kafkaClusterScope, ROOT_KAFKA_PATTERNS)
        )
        .execute()
        .code();

    // 204 No Content is the success status for a resource role grant.
    Assert.assertEquals("Should have setup the " + ROOT_RESOURCE_OWNER,
        204, responseCode);

    //3. Make root_resource_owner a ResourceOwner of the ksql cluster
    responseCode = retrofitClients.get(ROOT_USER_ADMIN)
        .addRoleResourcesForPrincipal(
            "User:" + ROOT_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(ksqlClusterScope, ROOT_KSQL_PATTERNS)
        )
        .execute()
        .code();

    Assert.assertEquals("Should have setup the " + ROOT_RESOURCE_OWNER,
        204, responseCode);
  }

  @AfterClass
  public void tearDown() {
    // Shut down the clusters before releasing the port, so the port is not handed out again while
    // it is still bound.
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void verifySwaggerIsNOTNormallyAvailable() {
    // Plain JAX-RS client without credentials; it is closed before the assertion, once the status
    // has been read.
    Client client = ClientBuilder.newClient();
    final WebTarget target = client
        .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path("/security/openapi/swagger-ui/index.html");
    javax.ws.rs.core.Response response = target.request().get();
    client.close();
    // 404 means the Swagger UI path is not served at all, rather than refusing access with 401 or
    // 403.
    Assert.assertEquals(404, response.getStatus());
  }


  @Test
  public void sanityTest_RetroFitBasicAuth() throws IOException {
    // A fresh client, rather than the cached one, checks that basic auth with the admin's
    // credentials works end to end.
    final V1RbacRestApi restApi = V1RbacRetrofitFactory.build(MdsTestUtil
        .DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        ROOT_USER_ADMIN,
        ROOT_USER_ADMIN);

    Response response = restApi.getRoles().execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(200, response.code());
  }

  @Test
  public void sanityTest_ResourceOwnerAuthorization() throws Throwable {
    // The root resource owner asks about its own permissions, using the seven actions whose
    // expected outcomes are laid out in ROOT_KAFKA_ACTIONS.
    AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest(
        "User:" + ROOT_RESOURCE_OWNER,
        ROOT_KAFKA_ACTIONS);

    Response<List<AuthorizeResult>> response =
        retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(rootResourceOwnerAuthRequest).execute();

    Assert.assertEquals(HttpServletResponse.SC_OK, response.code());

    List<AuthorizeResult> results =  response.body();
    // One result per requested action, in request order, so each index maps to the same index in
    // ROOT_KAFKA_ACTIONS.
    Assert.assertEquals(7, results.size());
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(2));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(3));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(4));
    // Indexes 5 and 6 show that unmatched topics stay denied even next to a matching prefix or
    // literal.
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(5));
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(6));
  }

  /**
   * Each cluster-scoped role becomes a separate run of the tests that use it; parallel = true lets
   * those runs overlap.
   */
  @DataProvider(parallel = true)
  public static Object[][] clusterRoles() {
    return new Object[][] {
        { "SystemAdmin" },
        { "UserAdmin" },
        { "ClusterAdmin" },
        { "Operator" },
        { "SecurityAdmin" }
    };
  }

  /**
   * First confirms the owner really holds the cluster resource, so the 403 below comes from the
   * role being cluster-scoped and not from missing access.
   */
  @Test(dataProvider = "clusterRoles")
  public void resourceOwner_withClusterResource_CannotGrantClusterScopeRole_againstKafka(
      String clusterRole)
      throws Throwable {
    //RO Root has legit access:  (kafka-cluster, Describe Config)
    AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest(
        "User:" + ROOT_RESOURCE_OWNER,
        Collections.singletonList(new Action(
            kafkaClusterScope.scope(),
            new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
            new Operation("DescribeConfigs"))));

    Response<List<AuthorizeResult>> response =
        retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(rootResourceOwnerAuthRequest).execute();
    Assert.assertEquals(HttpServletResponse.SC_OK, response.code());
    Assert.assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

    //But other Roles should not allow it
    Response response1 = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addClusterRoleForPrincipal(
            "User:Chuck",
            clusterRole,
            kafkaClusterScope)
        .execute();
    // A cluster-wide role would exceed a resource-level ownership, so the grant must be forbidden,
    // not just fail validation.
    Assert.assertFalse(response1.isSuccessful());
    Assert.assertEquals(HttpServletResponse.SC_FORBIDDEN, response1.code());
    Assert.assertTrue(response1.errorBody().string().contains("not permitted"));
  }

  /**
   * Same check as the Kafka variant, but in the nested KSQL scope, using the Contribute operation
   * on the KSQL cluster resource.
   */
  @Test(dataProvider = "clusterRoles")
  public void resourceOwner_withClusterResource_CannotGrantClusterScopeRole_againstKsql(
      String clusterRole)
      throws Throwable {
    //RO Root has legit access:  (<ksqlClusterResource>, Contribute)
    AuthorizeRequest rootResourceOwnerAuthRequest = new AuthorizeRequest(
        "User:" + ROOT_RESOURCE_OWNER,
        Collections.singletonList(new Action(
            ksqlClusterScope.scope(),
            new ResourcePattern("KsqlCluster", "ksql-cluster", PatternType.LITERAL),
            new Operation("Contribute"))));

    Response<List<AuthorizeResult>> response =
        retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(rootResourceOwnerAuthRequest).execute();
    Assert.assertEquals(HttpServletResponse.SC_OK, response.code());
    Assert.assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

    //But other Roles should not allow it
    Response response1 = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addClusterRoleForPrincipal(
            "User:Chuck", clusterRole, ksqlClusterScope)
        .execute();
    // 403 with "not permitted" in the body, matching the Kafka-scope case.
    Assert.assertFalse(response1.isSuccessful());
    Assert.assertEquals(HttpServletResponse.SC_FORBIDDEN, response1.code());
    Assert.assertTrue(response1.errorBody().string().contains("not permitted"));

  }


  /**
   * Here the cluster role is sent through the resource-binding endpoint instead of the
   * cluster-binding one.
   */
  @Test(dataProvider = "clusterRoles")
  public void resourceOwnerCannotGrantClusterScopeRole_withResources_againstKafka(
      String clusterRole) throws Throwable {

    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal(
            "User:Chuck",
            clusterRole,
            new ResourcesRequest(
                kafkaClusterScope,
                Collections.singletonList(
                    new ResourcePattern(
                        "Cluster",
                        "kafka-cluster",
                        PatternType.LITERAL)))
        )
        .execute();

    // The request is rejected as malformed (400) rather than forbidden. The body may name either
    // the cluster-scope mismatch or an unknown role, so both texts are accepted.
    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(HttpServletResponse.SC_BAD_REQUEST, response.code());
    String erorrBody = response.errorBody().string();
    Assert.assertTrue(erorrBody.contains("Cannot grant resource role bindings to a cluster scoped role")
      || erorrBody.contains("No role"));

  }

  /**
   * KSQL counterpart of the check above, using the KSQL cluster pattern in the nested scope.
   */
  @Test(dataProvider = "clusterRoles")
  public void resourceOwnerCannotGrantClusterScopeRole_withResources_againstKsql(
      String clusterRole) throws Throwable {
    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal(
            "User:Chuck",
            clusterRole,
            new ResourcesRequest(
                ksqlClusterScope,
                Collections.singletonList(
                    new ResourcePattern(
                        "KsqlCluster",
                        "ksql-cluster",
                        PatternType.LITERAL)))
        )
        .execute();

    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(HttpServletResponse.SC_BAD_REQUEST, response.code());
    String erorrBody = response.errorBody().string();
    Assert.assertTrue(erorrBody.contains("Cannot grant resource role bindings to a cluster scoped role")
    || erorrBody.contains("No role"));
  }



  /**
   * Each row pairs a label with a pattern that reaches past the root owner's grants. Literal "*"
   * covers every topic; prefix "sushi" also covers "sushiX", which "sushi-" does not. Prefix
   * "gyoza-pork" covers "gyoza-pork-extra", and "gyoza-veggie" was never granted.
   */
  @DataProvider(parallel = true)
  public static Object[][] overlyBroadResourcePatterns() {
    return new Object[][] {
        {"Fail to go from prefix grant to *",
         new ResourcePattern("Topic", "*", PatternType.LITERAL)},
        {"Fail to prefix grant higher than allowed",
         new ResourcePattern("Topic", "sushi", PatternType.PREFIXED)},
        {"Fail to turn literal grant into prefix",
         new ResourcePattern("Topic", "gyoza-pork", PatternType.PREFIXED)},
        {"Fail to grant similar literal ",
         new ResourcePattern("Topic", "gyoza-veggie", PatternType.LITERAL)}
    };
  }

  /**
   * The label in testName only identifies the data row; the assertions use rp alone.
   */
  @Test(dataProvider = "overlyBroadResourcePatterns")
  public void resourceOwnerCannotGrantOutsideItsGrants(String testName, ResourcePattern rp)
      throws Throwable {
    // The grantee is not among the users set up in setUp; the call is expected to be rejected
    // before any binding matters.
    final String foreverAlone = "NoSoupForYou";
    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal(
            "User:" + foreverAlone,
            "ResourceOwner",
            new ResourcesRequest(
                new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)),
                Collections.singletonList(rp))
        )
        .execute();

    Assert.assertFalse(response.isSuccessful());
    // 403 rather than 400: the request is well formed, but the owner lacks authority over the
    // requested pattern.
    Assert.assertEquals(HttpServletResponse.SC_FORBIDDEN, response.code());
  }


  /**
   * Each row is a subset of a root grant. Literal "ramen-" is inside prefix "ramen-", and prefix
   * "sushi-nigiri-" is inside "sushi-". Literal "sushi-roll-salmon" also falls under "sushi-", and
   * prefix "Sushi" groups fall under the literal "*" group.
   */
  @DataProvider(parallel = true)
  public static Object[][] narrowerResourcePatterns() {
    return new Object[][] {
        {"Narrow from prefix to literal",
         new ResourcePattern("Topic", "ramen-", PatternType.LITERAL)},
        {"Narrow a prefix",
         new ResourcePattern("Topic", "sushi-nigiri-", PatternType.PREFIXED)},
        {"Narrow a prefix to literal ",
         new ResourcePattern("Topic", "sushi-roll-salmon", PatternType.LITERAL)},
        {"Narrow * to prefix",
         new ResourcePattern("Group", "Sushi", PatternType.PREFIXED)}
    };
  }

  /**
   * All rows grant to the same child principal and may run in parallel; because grants only
   * accumulate, each row's check holds regardless of order.
   */
  @Test(dataProvider = "narrowerResourcePatterns")
  public void resourceOwnerCanNarrowGrants(
      String testName, ResourcePattern rp) throws Throwable {
    Response response = retrofitClients.get(ROOT_RESOURCE_OWNER)
        .addRoleResourcesForPrincipal(
            "User:" + CHILD_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(
                new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)),
                Collections.singletonList(rp))
        )
        .execute();

    Assert.assertTrue(response.isSuccessful());
    Assert.assertEquals(HttpServletResponse.SC_NO_CONTENT, response.code());


    // The pattern's own name is used as the resource name. For example, prefix "sushi-nigiri-"
    // yields the topic "sushi-nigiri-" itself, which that prefix matches.
    AuthorizeRequest childResourceOwnerAuthRequest = new AuthorizeRequest(
        "User:" + CHILD_RESOURCE_OWNER,
        Collections.singletonList(new Action(
            kafkaClusterScope.scope(),
            rp.resourceType(),
            rp.name(),
            readOp)));

    // The root owner's client queries the child's permissions, so the child needs no authorize
    // rights of its own.
    Response<List<AuthorizeResult>> response1 =
        retrofitClients.get(ROOT_RESOURCE_OWNER).authorize(childResourceOwnerAuthRequest).execute();
    Assert.assertEquals(HttpServletResponse.SC_OK, response1.code());

    final List<AuthorizeResult> results = response1.body();
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
  }


  /**
   * Not parallel, so rows run in order; the third row grants as CLONE_RESOURCE_OWNER and relies on
   * the first row having made it a ResourceOwner.
   */
  @DataProvider
  public static Object[][] cloneUsersAndRoles() {
    return new Object[][] {
        { ROOT_RESOURCE_OWNER, CLONE_RESOURCE_OWNER, "ResourceOwner" },
        { ROOT_RESOURCE_OWNER, CLONE_DEVELOPER, "DeveloperRead" },
        { CLONE_RESOURCE_OWNER, CLONE_CLONE_RESOURCE_OWNER, "ResourceOwner" },
    };
  }

  /**
   * Grants exactly ROOT_KAFKA_PATTERNS to the clone, then checks the clone's results against the
   * same seven actions used for the root owner.
   */
  @Test(dataProvider = "cloneUsersAndRoles")
  public void resourceOwnerCanCloneItself(
      String grantingRO, String cloneUsername, String cloneRole) throws Throwable {
    int responseCode = retrofitClients.get(grantingRO)
        .addRoleResourcesForPrincipal(
            "User:" + cloneUsername,
            cloneRole,
            new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(kafkaClusterId)),
                ROOT_KAFKA_PATTERNS))
        .execute()
        .code();

    Assert.assertEquals("Should have setup " + cloneUsername, 204, responseCode);

    AuthorizeRequest cloneAuthRequest = new AuthorizeRequest(
        "User:" + cloneUsername, ROOT_KAFKA_ACTIONS);

    // The clone checks its own permissions with its own client.
    Response<List<AuthorizeResult>> response =
        retrofitClients.get(cloneUsername).authorize(cloneAuthRequest).execute();
    Assert.assertEquals(HttpServletResponse.SC_OK, response.code());

    List<AuthorizeResult> results =  response.body();
    Assert.assertEquals(7, results.size());
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(2));
    Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(3));
    // Only the cluster DescribeConfigs action at index 4 depends on the role: ResourceOwner allows
    // it, while DeveloperRead only allows the read actions.
    if ("ResourceOwner".equals(cloneRole)) {
      Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(4));
    } else {
      Assert.assertEquals(AuthorizeResult.DENIED, results.get(4));
    }
    // Unmatched topics stay denied for every clone, just as for the root owner.
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(5));
    Assert.assertEquals(AuthorizeResult.DENIED, results.get(6));
  }
}
