/*
 * Starts an in-memory LDAP directory, boots clusters that authenticate against it, and checks how
 * the role-name endpoint answers for various directory users. setUp creates only the super user,
 * starts the clusters with that directory's port, then polls until the super user can list role
 * names. Each data-provider row pairs a description with a user name; the test creates that user
 * and asserts either 401 or 200. A last test counts the directory's connection threads around
 * twenty logins to check that connections do not pile up.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class LdapCallbackHandlerTest {

  private LdapCrud ldapCrud;

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;

  private int actualMdsPort;
  public static final String SUPER_USER = "mds";
  private V1RbacRestApi brokerSuperUserClient;

  @BeforeClass
  public void setUp() throws Throwable {
    // The directory must be running first because the cluster configuration needs its actual port.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // The super user must exist before the clusters start, since the readiness check below logs in
    // as it.
    ldapCrud.createUsers(SUPER_USER);

    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, SUPER_USER));
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    brokerSuperUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, SUPER_USER);

    // ConnectException is ignored while the service is not yet listening; if no call succeeds
    // within 30 seconds, setUp fails.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerSuperUserClient.getRoleNames().execute().isSuccessful());

  }


  /**
   * alwaysRun makes cleanup happen even when setUp or a test fails.
   */
  @AfterClass(alwaysRun = true)
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Rows run concurrently, so each row uses its own user name and only the shared directory and
   * clusters are common.
   */
  @DataProvider(parallel = true)
  public static Object[][] failureCases() {
    return new Object[][]{
        {"Single generic naming exception fails", "user-fail-once-0-naming_generic-"},
        {"Single schema exception fails", "user-fail-once-1-schema-"},
        {"Repeated communication exceptions fail", "user-kaboom-communication-"},
        {"Repeated generic naming exception fails", "user-kaboom-naming_generic-"},
        {"Repeated naming exception fails", "user-kaboom-naming_closed-"},
        {"Repeated naming exception fails", "user-kaboom-naming_timeout-"}
    };
  }

  @Test(dataProvider = "failureCases")
  public void failureCases(String testName, String userName) throws IOException {
    // The user is added to the directory before its first login.
    ldapCrud.createUser(userName);

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, userName);
    Response<List<String>> response = userClient.getRoleNames().execute();
    Assert.assertFalse(response.isSuccessful());
    // A failing login surfaces as 401, not as another error code.
    Assert.assertEquals(401, response.code());
  }

  @DataProvider(parallel = true)
  public static Object[][] passingCases() {
    return new Object[][]{
        {"Standard users is fine", "alice"},
        {"Single communication exception passes", "user-fail-once-2-communication-"},
        {"Single naming closed exception passes", "user-fail-once-3-naming_closed-"},
        {"Single naming timeout exception passes", "user-fail-once-4-naming_timeout-"}
    };
  }

  @Test(dataProvider = "passingCases")
  public void singleConnectionExceptionPasses(String testName, String userName) throws IOException {
    ldapCrud.createUser(userName);
    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, userName);
    Response<List<String>> response = userClient.getRoleNames().execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertEquals(200, response.code());
  }

  @Test
  public void loginsLeaveNoLdapConnectionOpen() throws IOException {
    ldapCrud.createUser("dora");
    // Baseline taken after the user is created but before any login through the service.
    long connectionsBefore = ldapServerConnections();
    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "dora");
    for (int i = 0; i < 20; i++) {
      Assert.assertEquals(200, userClient.getRoleNames().execute().code());
    }
    // Allows up to 10 extra connection threads. For example, with 3 before, the count must drop
    // below 13 within two seconds, which twenty logins that each kept a connection open would
    // fail.
    Awaitility.await().atMost(2, TimeUnit.SECONDS)
        .until(() -> ldapServerConnections() < connectionsBefore + 10);
  }

  /** The in-memory directory serves each connection on a thread of its own. */
  private static long ldapServerConnections() {
    // Counts every live thread in the JVM with this name prefix, so connections opened by other
    // tests running at the same time are counted too.
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().startsWith("LDAPListener client connection reader"))
        .count();
  }
}
