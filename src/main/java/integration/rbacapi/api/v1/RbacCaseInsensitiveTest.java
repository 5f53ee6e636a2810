/*
 * Checks how the casing of user names, group names and role-binding principals affects LDAP login,
 * issued tokens and role checks. setUp fills an in-memory directory with users and group
 * memberships, then boots clusters that issue tokens and map principals from LDAP, and waits until
 * the super user can list role names. Each test grants roles as the super user in a per-case Kafka
 * scope, then logs in as a user with some casing and asserts status codes or role lists. The scope
 * "ldapTestCase_1" is used by three tests, so bindings made there stay in place for whichever of
 * them runs later.
 */
package integration.rbacapi.api.v1;

import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.provider.ldap.LdapPrincipalMapping;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@SuppressWarnings("VisibilityModifier")
@Test(groups = "tokenTests")
public class RbacCaseInsensitiveTest {

  private LdapServer ldapServer;

  private RbacClusters rbacClusters;

  private int actualMdsPort;

  public static final String SUPER_USER = "mds";

  private V1RbacRestApi brokerSuperUserClient;

  /**
   * Sets the shared cluster, port and super-user client fields; it must run after the directory
   * holds the super user, because the wait below logs in as it.
   */
  private void setupClusterWithConfig(RbacClusters.Config config) throws Exception {
    rbacClusters = new RbacClusters(
        config);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    brokerSuperUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, SUPER_USER);

    // Polls until the super user's call succeeds, ignoring ConnectException while the service
    // starts, for at most 30 seconds.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerSuperUserClient.getRoleNames().execute().isSuccessful());
  }

  @BeforeClass
  public void setUp() throws Throwable {

    ldapServer = LdapServer.defaultServerNoUsers().start();

    int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // NB: Each testcase defined below must have mocked data input in the LDAP directory
    ldapCrud.createUsers(SUPER_USER, "alice", "bob");
    // sam has no group memberships and gets roles only through direct bindings in
    // testIncorrectCasingGrantedByAdmin.
    ldapCrud.createUser("sam");
    // The directory entry is the uppercase "BILL", while the tests log in as lowercase "bill" and
    // still expect BILL's group membership to apply.
    ldapCrud.createUser("BILL", "bill");
    ldapCrud.addUserToGroup("BILL", "UserAdmins_1");

    // alice belongs to both groups; case 1 uses the exact casing of UserAdmins_1, and case 2 binds
    // UserAdmins_2 with different casing.
    ldapCrud.addUserToGroup("alice", "UserAdmins_1");
    ldapCrud.addUserToGroup("alice", "UserAdmins_2");
    // tokenJWT is needed for some tests (matching on specific section of token)
    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, SUPER_USER)
        .overrideMetadataBrokerConfig("ldap.principal.mapping",
            LdapPrincipalMapping.LDAP.name);
    // The principal mapping is set to LDAP, so an authenticated principal's name is taken from the
    // directory entry rather than from the login name.
    setupClusterWithConfig(config);
  }

  @AfterClass(alwaysRun = true)
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testInheritanceOfPermissionFromGroupToUserWithPrincipalFromLDAP() throws Exception {

    // BILL is a member of UserAdmins_1 in LDAP; logging in as "bill" must inherit the group's role
    final MdsScope CASE_1_SCOPE_ = ScopeBuilder.withKafka("ldapTestCase_1").build();
    // The role is bound to the group, not to BILL directly, so the user call below can succeed
    // only through group membership.
    Response<Void> response = brokerSuperUserClient
        .addClusterRoleForPrincipal("Group:UserAdmins_1", "UserAdmin", CASE_1_SCOPE_)
        .execute();
    assertThat(response.code(), is(204));

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "bill", "bill");
    // Logging in as "bill" must resolve to the directory entry BILL and pick up UserAdmin from
    // UserAdmins_1 for the grant to return 204.
    Response<Void> _response = userClient.addClusterRoleForPrincipal("User:bob",
        "SecurityAdmin", CASE_1_SCOPE_).execute();
    assertThat(_response.isSuccessful(), is(true));
    assertThat(_response.code(), is(204));
  }


  @Test
  public void testJWTTokenSubjectFieldWithPrincipalExtractionFromLDAP() throws Exception {
    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "bill", "bill");
    String token = userClient.issueToken().execute().body().authenticationToken();
    // just ensuring the token was actually created
    assertThat(token, is(notNullValue()));

    // Assert & fetch
    String subjectKeyValue = getSubjectKeyValueFromJWTToken(token);
    // The subject carries the directory entry's casing "BILL", not the login name "bill".
    Assert.assertTrue(subjectKeyValue.contains("BILL"));
  }

  @NotNull
  private String getSubjectKeyValueFromJWTToken(String token) {
    // Splits the token on dots and URL-safe Base64-decodes the middle (payload) segment, then
    // splits that raw JSON text on commas and returns the third piece. For example, a payload of
    // {"a":1,"b":2,"sub":"BILL"} yields "sub":"BILL". It relies on the subject field being the
    // third comma-separated piece of the payload.
    String[] chunks = token.split("\\.");
    Base64.Decoder decoder = Base64.getUrlDecoder();
    String payload = new String(decoder.decode(chunks[1]));

    String[] chunkArray = payload.split("\\,");
    return chunkArray[2];
  }

  @Test
  public void ldapAuthenticationSanityTest() throws IOException {
    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");
    String token = userClient.issueToken().execute().body().authenticationToken();
    assertThat(token, is(notNullValue()));

    V1RbacRestApi userClient1 = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "ALicE", "alice");
    String token1 = userClient1.issueToken().execute().body().authenticationToken();
    assertThat(token1, is(notNullValue()));

    V1RbacRestApi userClient2 = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "ALicE");
    Response<AuthenticationResponse> response = userClient2.issueToken().execute();
    assertThat(response.code(), is(401));
  }

  @Test
  public void testIncorrectCasingGrantedByAdmin() throws IOException {
    MdsScope CASE_1_SCOPE_ = ScopeBuilder.withKafka("ldapTestCase_1").build();
    int resCode = brokerSuperUserClient
        .addClusterRoleForPrincipal("Group:UserAdmins_1", "UserAdmin", CASE_1_SCOPE_).execute()
        .code();
    Assert.assertEquals(204, resCode);

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "bill", "bill");
    // The binding is made for the principal spelled "SAM"; the 204 shows that the grant is
    // accepted whatever the casing.
    int resCodeFromGrantingPermission = userClient
        .addClusterRoleForPrincipal("User:SAM", "Operator", CASE_1_SCOPE_).execute().code();
    Assert.assertEquals(204, resCodeFromGrantingPermission);

    V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "sam", "sam");
    List<String> listOfRolesForSam = userClient
        .getRoleNamesForPrincipal("User:sam", CASE_1_SCOPE_).execute().body();
    // A binding stored for "User:SAM" is not returned when querying "User:sam", so the list is
    // empty.
    Assert.assertEquals(0, listOfRolesForSam.size());

    int resCodeFromGettingPersonalPermission = userClient
        .addClusterRoleForPrincipal("User:sam", "Operator", CASE_1_SCOPE_).execute().code();
    Assert.assertEquals(204, resCodeFromGettingPersonalPermission);

    listOfRolesForSam = userClient.getRoleNamesForPrincipal("User:sam", CASE_1_SCOPE_).execute()
        .body();
    // Only the binding made with the exact casing "User:sam" is counted, giving one role.
    Assert.assertEquals(1, listOfRolesForSam.size());
  }

  @Test
  public void case1_badUserCasing_goodGroupCasingTest() throws IOException {

    MdsScope CASE_1_SCOPE_ = ScopeBuilder.withKafka("ldapTestCase_1").build();

    Response<Void> response = brokerSuperUserClient
        .addClusterRoleForPrincipal("Group:UserAdmins_1", "UserAdmin", CASE_1_SCOPE_)
        .execute();
    assertThat(response.code(), is(204));

    // alice has no direct binding here; the single UserAdmin comes from the group binding through
    // her UserAdmins_1 membership.
    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:alice", CASE_1_SCOPE_).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    assertThat(alicesRoles.size(), is(1));
    assertThat(alicesRoles.get(0), is("UserAdmin"));

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");
    Response<Void> response2 = userClient.addClusterRoleForPrincipal("User:bob",
        "SecurityAdmin", CASE_1_SCOPE_).execute();
    assertThat(response2.code(), is(204));

    // Querying the spelling "ALicE" finds nothing: this lookup does not resolve the name through
    // the directory to alice or her groups.
    Response<List<String>> response3 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:ALicE", CASE_1_SCOPE_).execute();
    assertThat(response3.code(), is(200));
    List<String> alicesRoles1 = response3.body();
    assertThat(alicesRoles1.size(), is(0));

    // Yet logging in as "ALicE" maps to the directory entry alice, inherits the group role and can
    // grant, giving 204.
    V1RbacRestApi userClient1 = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "ALicE", "alice");
    Response<Void> response4 = userClient1.addClusterRoleForPrincipal("User:carol",
        "SecurityAdmin", CASE_1_SCOPE_).execute();
    assertThat(response4.isSuccessful(), is(true));
    assertThat(response4.code(), is(204));
  }

  @Test
  public void case2_goodUserCasing_badGroupCasingTest() throws IOException {
    final MdsScope CASE_2_SCOPE = ScopeBuilder.withKafka("ldapTestCase_2").build();
    // "USERadmins_2" differs only in casing from the directory group UserAdmins_2.
    Response<Void> response = brokerSuperUserClient
        .addClusterRoleForPrincipal("Group:USERadmins_2", "UserAdmin", CASE_2_SCOPE).execute();
    assertThat(response.code(), is(204));

    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:alice", CASE_2_SCOPE).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    // The mis-cased group binding does not reach alice, so she has no roles in this scope.
    assertThat(alicesRoles.size(), is(0));

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");
    Response<Void> response2 = userClient.addClusterRoleForPrincipal("User:bob",
        "SecurityAdmin", CASE_2_SCOPE).execute();
    assertThat(response2.isSuccessful(), is(false));
    // Without the group role, alice's grant is refused with 403, not 401: she is authenticated but
    // not authorized.
    assertThat(response2.code(), is(403));
  }

  @Test()
  public void case3_badUserCasing_goodUserRolebinding() throws IOException {
    final MdsScope CASE_3_SCOPE = ScopeBuilder.withKafka("ldapTestCase_3").build();
    Response<Void> response = brokerSuperUserClient
        .addClusterRoleForPrincipal("User:alice", "UserAdmin", CASE_3_SCOPE).execute();
    assertThat(response.code(), is(204));

    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:ALicE", CASE_3_SCOPE).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    // A binding for "User:alice" is not visible under the spelling "User:ALicE".
    assertThat(alicesRoles.size(), is(0));

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "ALicE", "alice");
    // Logging in as "ALicE" resolves to the directory entry alice, which matches the binding, so
    // the grant succeeds.
    Response<Void> response2 = userClient.addClusterRoleForPrincipal("User:carol",
        "SecurityAdmin", CASE_3_SCOPE).execute();
    assertThat(response2.isSuccessful(), is(true));
    assertThat(response2.code(), is(204));
  }

  @Test
  public void case4_goodUserCasing_badUserRolebinding() throws IOException {
    final MdsScope CASE_4_SCOPE = ScopeBuilder.withKafka("ldapTestCase_4").build();
    // Binds the mis-cased principal "User:ALicE", which matches no directory entry's casing.
    Response<Void> response = brokerSuperUserClient
        .addClusterRoleForPrincipal("User:ALicE", "UserAdmin", CASE_4_SCOPE).execute();
    assertThat(response.code(), is(204));

    Response<List<String>> response1 = brokerSuperUserClient
        .getRoleNamesForPrincipal("User:alice", CASE_4_SCOPE).execute();
    assertThat(response1.code(), is(200));
    List<String> alicesRoles = response1.body();
    assertThat(alicesRoles.size(), is(0));

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "alice", "alice");
    Response<Void> response2 = userClient.addClusterRoleForPrincipal("User:bob",
        "SecurityAdmin", CASE_4_SCOPE).execute();
    assertThat(response2.isSuccessful(), is(false));
    // alice's login resolves to "alice", which does not match the "ALicE" binding, so the grant is
    // forbidden.
    assertThat(response2.code(), is(403));
  }
}
