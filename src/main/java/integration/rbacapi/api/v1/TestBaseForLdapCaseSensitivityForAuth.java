/*
 * Drives an integration scenario in which a metadata server cluster authenticates against an
 * embedded LDAP server, and a client logs in with a username whose letter case differs from its
 * LDAP entry. setUpWithConfig must run first. It starts LDAP, creates the users and starts the
 * clusters with the chosen ldap.principal.mapping value. It then waits for the REST API and has
 * the super user make ALICE a UserAdmin, so the mixed-case admin client can grant roles. The check
 * methods reuse that shared state and assert outcomes supplied by the caller, and tearDown
 * releases the server, clusters and port.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.Lists;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.testng.Assert;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

public class TestBaseForLdapCaseSensitivityForAuth {

  private RbacClusters rbacClusters;
  /**
   * Port the server really bound, read back from the running clusters; clients connect to it and
   * tearDown releases it, while mdsPortConfig only feeds the listener config.
   */
  private int actualMdsPort;
  private String mdsClusterId;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  /**
   * Created in LDAP with itself as password and passed to the config as super user, so its client
   * can act before any role exists.
   */
  public static final String SUPER_USER = "mds";
  /**
   * Cluster scope of the metadata cluster; every role and authorize call here targets it.
   */
  private MdsScope testScope;
  private V1RbacRestApi brokerSuperUserClient;
  public int actualLdapPort;
  public String mdsPortConfig;
  /**
   * Set during setup to User:ALICE, the upper-case LDAP name, not the string the admin client logs
   * in with.
   */
  public String testAdminPrincipal;
  public V1RbacRestApi adminUserClient;

  /**
   * Order matters: users must exist in LDAP before anyone authenticates against it, and roles can
   * only be granted once the REST API answers.
   */
  public void setUpWithConfig(String ldapPrincipalExtractionConfig) throws Throwable {
    mdsPortConfig = MdsTestUtil.acquirePort(8090);

    // Starts with no users, so only the accounts created in this class can log in.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUser(SUPER_USER, SUPER_USER);

    // Only the principal mapping varies between test classes; the listener uses the port acquired
    // above.
    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(actualLdapPort, SUPER_USER)
        .overrideMetadataBrokerConfig("ldap.principal.mapping", ldapPrincipalExtractionConfig)
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPortConfig)
        .overrideMetadataBrokerConfig("confluent.schema.registry.url", "http://localhost:8070");

    setUpCluster(config);

    registerLdapUsers();
    setupClusterAdminAndGrantPermissionsToUsers();

  }

  void setUpCluster(RbacClusters.Config config) throws Exception {
    rbacClusters =
        new RbacClusters(config);

    mdsClusterId = rbacClusters.metadataClusterId();
    testScope = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    brokerSuperUserClient =
        V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
            SUPER_USER);


    // Connection refusals while the server starts are ignored; another exception, or 30 seconds
    // without a successful call, fails setup.
    Awaitility
        .given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() ->
            brokerSuperUserClient.getRoleNames()
                .execute().isSuccessful()
        );

  }

  /**
   * Stops LDAP and the clusters, then releases the port that was actually bound rather than the
   * configured one.
   */
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Checks User:ram's roles, removes its Operator role and checks again, all through the admin
   * client. Retrofit gives a null body for an unsuccessful response, so null expectations assert
   * that the reads were refused; the default-mapping run passes null, 403, null.
   */
  public void AssertCRUDEndPointsForPrincipal(List<String> expectedRolesForPrincipal,
      int responseCodeFromRoleRemovalEndpoint, List<String> expectedUpdatedRolesForPrincipal) throws Throwable {
    List<String> rolesForPrincipal = adminUserClient.getRoleNamesForPrincipal("User:ram",
        testScope)
        .execute().body();

    Assert.assertEquals(rolesForPrincipal, expectedRolesForPrincipal);

    int removalResCode = adminUserClient.removeRoleForPrincipal("User:ram", "Operator",
        testScope).execute().code();
    Assert.assertEquals(responseCodeFromRoleRemovalEndpoint, removalResCode);

    List<String> updatedRoles = adminUserClient.getRoleNamesForPrincipal("User:ram",
        testScope).
        execute().body();
    Assert.assertEquals(expectedUpdatedRolesForPrincipal, updatedRoles);

  }

  /**
   * Asks whether User:ALICE may Describe the DelegationToken resource foo, and compares both the
   * status code and the result list, which holds one entry per action.
   */
  public void testAuthorizeEndPointForPrincipal(int expectedResponseCodeFromAuthorizeEndPoint,
                                                List<AuthorizeResult> expectedResponseFromAuthorizeEndPoint) throws IOException {
    Action action = new Action(testScope.scope(), new ResourceType("DelegationToken"), "foo",
        new Operation("Describe"));
    AuthorizeRequest authorizeRequest =
        new AuthorizeRequest(testAdminPrincipal, Lists.newArrayList(action));
    Response<List<AuthorizeResult>> response = adminUserClient.authorize(authorizeRequest).execute();
    Assert.assertEquals(expectedResponseCodeFromAuthorizeEndPoint, response.code());
    Assert.assertEquals(expectedResponseFromAuthorizeEndPoint,
        response.body());


  }

  /**
   * Checks that a new principal is denied cluster Describe from host 192.168.9.1. It then creates
   * an ALLOW ACL for exactly that principal, host and operation, and repeats the same request.
   */
  public void testAclEndPoints(int expectedResponseCode, List<AuthorizeResult> expectedResponseList,
                               int expectedResponseCodePostAddingAclPermission,
                               List<AuthorizeResult> expectedResponseListPostAddingAclPermission) throws Throwable {
    // A unique name means no earlier ACL or role names this principal, so the first check starts
    // from no permissions.
    KafkaPrincipal testPrincipal1 = new KafkaPrincipal("User",
        "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope scope =
        Scope.kafkaClusterScope(mdsClusterId);
    AuthorizeRequest clusterDescribeAuthorizeRequest =
        new AuthorizeRequest(testPrincipal1.toString(), "192.168.9.1",
            Collections.singletonList(
                new Action(Scope.kafkaClusterScope(mdsClusterId),
                    new ResourceType("Cluster"),
                    "kafka-cluster",
                    new Operation("Describe"))));

    Response<List<AuthorizeResult>> response =
        adminUserClient.authorize(clusterDescribeAuthorizeRequest).execute();


    Assert.assertEquals(response.code(), expectedResponseCode);
    Assert.assertEquals(response.body(), expectedResponseList);

    ResourcePattern clusterResource =
        new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster",
            PatternType.LITERAL);
    // Principal, host and operation match the request above; a mismatch would leave the repeated
    // check without a matching rule.
    AclRule describeRule =
        new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Describe"));
    AclBinding aclBinding1 =
        new AclBinding(ResourcePattern.to(clusterResource), describeRule.toAccessControlEntry());

    CreateAclRequest createAclRequest1 = new CreateAclRequest(scope, aclBinding1);

    int responseCode =
        adminUserClient.createAcls(createAclRequest1).execute().code();

    response =
        adminUserClient.authorize(clusterDescribeAuthorizeRequest).execute();

    // The creation status is asserted only after the repeat check has run, so both results are
    // gathered before either assertion can fail.
    Assert.assertEquals(responseCode, expectedResponseCodePostAddingAclPermission);
    Assert.assertEquals(response.body(), expectedResponseListPostAddingAclPermission);
  }

  /**
   * Response codes are ignored, so setup carries on even when the server refuses these grants, and
   * the CRUD check later shows whether they took effect; when all succeed, ram holds Operator and
   * UserAdmin.
   */
  private void grantClusterRolesToPrincipals(V1RbacRestApi userClient) throws IOException {
    userClient.addClusterRoleForPrincipal("User:ram",
        "Operator", testScope).execute();

    userClient.addClusterRoleForPrincipal("User:shyaam",
        "Operator", testScope).execute();

    userClient.addClusterRoleForPrincipal("User:ram",
        "UserAdmin", testScope).execute();
  }

  /**
   * Each password is the lower-case name; ALICE is stored upper-case, so the later login as aLiCE
   * differs from it only in case.
   */
  public void registerLdapUsers() {
    ldapCrud.createUser("ALICE", "alice");
    ldapCrud.createUser("ram", "ram");
  }

  /**
   * The super user grants UserAdmin to User:ALICE before the admin client is built, since that
   * role is what lets the admin grant roles to others.
   */
  public void setupClusterAdminAndGrantPermissionsToUsers() throws IOException {
    testAdminPrincipal = "User:ALICE";
    brokerSuperUserClient.addClusterRoleForPrincipal(testAdminPrincipal, "UserAdmin",
        testScope).execute();

    // Logs in with a different letter case than the LDAP user was registered with
    adminUserClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        "aLiCE", "alice");

    grantClusterRolesToPrincipals(adminUserClient);

  }

}
