/*
 * Checks that the metadata service's role bindings and authorization match user and group
 * principals case-sensitively, even though LDAP login accepts a differently cased username. setUp
 * builds a shared LDAP directory and token-enabled RBAC cluster once for the class, then waits
 * until the REST API answers. Each test binds a role through the super-user client, reads the
 * bindings back and then tries a privileged call as alice. Each test uses its own Kafka cluster
 * name in its scope, so bindings made by one test cannot change role counts in another.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "tokenTests")
public class RbacCaseSensitiveTest {

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  /**
   * Both created as an LDAP user in setUp and passed to the cluster config as the super user, so
   * the two must stay the same name.
   */
  public static final String SUPER_USER = "mds";
  /**
   * Built with a username only; every test relies on this client to create and inspect role
   * bindings.
   */
  private V1RbacRestApi brokerSuperUserClient;

  @BeforeClass
  public void setUp() throws Throwable {

    // Starts with no users so that only the four names created below exist in the directory.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    final int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers("mds", "alice", "bob", "carol");
    // alice is the only user placed in any group; cases 1 and 2 depend on these exact group name
    // casings.
    ldapCrud.addUserToGroup("alice", "UserAdmins_1");
    ldapCrud.addUserToGroup("alice", "UserAdmins_2");

    final RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, SUPER_USER);

    rbacClusters = new RbacClusters(config);

    // The port is discovered after startup and later handed back in tearDown through releasePort.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    brokerSuperUserClient = V1RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, SUPER_USER);

    // ConnectException is ignored while the service is still coming up; if getRoleNames has not
    // succeeded within 30 seconds, setUp fails and the tests do not run.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerSuperUserClient.getRoleNames().execute().isSuccessful());
  }

  /**
   * alwaysRun makes cleanup happen even when a test method fails.
   */
  @AfterClass(alwaysRun = true)
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void ldapAuthenticationSanityTest() throws IOException {
    // Password matches the username for every user in these tests.
    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");

    String token = userClient.issueToken().execute().body().authenticationToken();
    assertThat(token, is(notNullValue()));

    // A login name cased differently from the LDAP entry still gets a token.
    userClient = V1RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "ALicE", "alice");
    token = userClient.issueToken().execute().body().authenticationToken();
    assertThat(token, is(notNullValue()));

    // The password keeps its casing check: "ALicE" instead of "alice" is rejected with 401.
    userClient = V1RbacRetrofitFactory
        .build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "ALicE");
    Response<AuthenticationResponse> response = userClient.issueToken().execute();
    assertThat(response.code(), is(401));
  }


  @Test
  public void case1_badUserCasing_goodGroupCasingTest() throws IOException {
    // Scope cluster "ldapTestCase_1" keeps this test's bindings apart from the other cases.
    MdsScope CASE_1_SCOPE_ = ScopeBuilder.withKafka("ldapTestCase_1").build();

    Response<Void> response = brokerSuperUserClient
        .addClusterRoleForPrincipal("Group:UserAdmins_1",
            "UserAdmin",
            CASE_1_SCOPE_).execute();
    assertThat(response.code(), is(204));

    // alice gets UserAdmin only through membership in UserAdmins_1, so exactly one role is
    // expected.
    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:alice", CASE_1_SCOPE_).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    assertThat(alicesRoles.size(), is(1));
    assertThat(alicesRoles.get(0), is("UserAdmin"));

    V1RbacRestApi userClient =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");

    // Granting a role to bob succeeds because the group binding gives alice UserAdmin in this
    // scope.
    response = userClient
        .addClusterRoleForPrincipal("User:bob",
                                    "SecurityAdmin",
            CASE_1_SCOPE_).execute();
    assertThat(response.code(), is(204));

    // The same user spelled with other casing has no bindings, so lookups by principal name do not
    // fold case.
    response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:ALicE", CASE_1_SCOPE_).execute();
    assertThat(response1.code(), is(200));
    alicesRoles = response1.body();
    assertThat(alicesRoles.size(), is(0));

    // Logging in as "ALicE" works, but the test expects 403 below, so the differently cased login
    // does not pick up alice's group-based role.
    userClient =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "ALicE", "alice");

    response = userClient
        .addClusterRoleForPrincipal("User:carol",
                                    "SecurityAdmin",
            CASE_1_SCOPE_).execute();
    assertThat(response.isSuccessful(), is(false));
    assertThat(response.code(), is(403));
  }

  @Test
  public void case2_goodUserCasing_badGroupCasingTest() throws IOException {
    MdsScope CASE_2_SCOPE = ScopeBuilder.withKafka("ldapTestCase_2").build();

    // The group name differs from the LDAP group UserAdmins_2 only in casing.
    Response<Void> response = brokerSuperUserClient.addClusterRoleForPrincipal(
        "Group:USERadmins_2",
        "UserAdmin",
        CASE_2_SCOPE).execute();
    assertThat(response.code(), is(204));

    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:alice", CASE_2_SCOPE).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    // Zero roles show that the mis-cased group binding does not reach alice.
    assertThat(alicesRoles.size(), is(0));

    V1RbacRestApi userClient =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");

    response = userClient
        .addClusterRoleForPrincipal("User:bob",
            "SecurityAdmin",
            CASE_2_SCOPE).execute();

    assertThat(response.isSuccessful(), is(false));
    assertThat(response.code(), is(403));
  }

  @Test
  public void case3_badUserCasing_goodUserRolebinding() throws IOException {
    MdsScope CASE_3_SCOPE = ScopeBuilder.withKafka("ldapTestCase_3").build();

    // Binding made on the exact LDAP casing; case 4 is its mirror with the casing swapped.
    Response<Void> response = brokerSuperUserClient.addClusterRoleForPrincipal(
        "User:alice",
        "UserAdmin",
        CASE_3_SCOPE).execute();
    assertThat(response.code(), is(204));

    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:ALicE", CASE_3_SCOPE).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    assertThat(alicesRoles.size(), is(0));

    // Same credentials that got a token in the sanity test, yet the call below is expected to be
    // refused.
    V1RbacRestApi userClient =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "ALicE", "alice");

    response = userClient
        .addClusterRoleForPrincipal("User:carol",
            "SecurityAdmin",
            CASE_3_SCOPE).execute();

    assertThat(response.isSuccessful(), is(false));
    assertThat(response.code(), is(403));
  }

  @Test
  public void case4_goodUserCasing_badUserRolebinding() throws IOException {
    MdsScope CASE_4_SCOPE = ScopeBuilder.withKafka("ldapTestCase_4").build();

    // Binding made on the mis-cased principal, so the correctly cased alice below should match
    // nothing.
    Response<Void> response = brokerSuperUserClient.addClusterRoleForPrincipal(
        "User:ALicE",
        "UserAdmin",
        CASE_4_SCOPE).execute();
    assertThat(response.code(), is(204));

    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:alice", CASE_4_SCOPE).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    assertThat(alicesRoles.size(), is(0));

    V1RbacRestApi userClient =
        V1RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");

    response = userClient
        .addClusterRoleForPrincipal("User:bob",
            "SecurityAdmin",
            CASE_4_SCOPE).execute();

    // With no matching binding, alice's correctly cased login is refused with 403.
    assertThat(response.isSuccessful(), is(false));
    assertThat(response.code(), is(403));
  }
}
