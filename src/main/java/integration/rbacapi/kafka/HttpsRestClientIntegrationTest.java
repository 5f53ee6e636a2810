/*
 * Integration tests for RestClient and RestAuthorizer calling the metadata service over HTTPS.
 * setUp starts LDAP with the broker user and one RBAC cluster whose MDS listens on HTTPS using
 * server SSL settings from a shared SslConfigs instance. It keeps the cluster id, port and
 * SslConfigs in static fields. Each test builds its own client config (bootstrap URL plus client
 * SSL settings under the confluent.metadata. prefix), varies hostname verification or the
 * truststore password, and expects a Write on app1-topic by ANONYMOUS to not be allowed.
 */
package integration.rbacapi.kafka;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.SslConfigs;

/**
 * Integration tests for {@link RestClient} with HTTPS to MDS.
 */
@Test(groups = "classParallelTests")
public class HttpsRestClientIntegrationTest {

  private static final String BROKER_USER = "kafka";
  /**
   * Topic named in every authorization check; it is never created here.
   */
  private static final String APP1_TOPIC = "app1-topic";

  private static String clusterId;
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  /**
   * Shared between setUp, which applies its server settings to MDS, and the tests, which build
   * client settings from it.
   */
  private static SslConfigs sslConfigs;
  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Throwable {
    // Kept as a String because it is spliced straight into the listener URLs below.
    String mdsConfigPort = MdsTestUtil.acquirePort(8090);
    ldapServer = LdapServer.defaultServerNoUsers()
        .start();
    int actualLdapPort = ldapServer.actualPort();

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers("kafka");

    RbacClusters.Config rbacConfig = KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);
    // MDS listens on HTTPS on all interfaces but advertises localhost, the name the
    // hostname-verifying tests connect with.
    rbacConfig.overrideMetadataBrokerConfig("super.users",
        "User:ANONYMOUS;User:kafka")
        .overrideMetadataBrokerConfig("confluent.metadata.server"
            + ".authentication.method", "NONE")
        .overrideMetadataBrokerConfig("confluent.metadata"
            + ".server.listeners", "https://0.0.0.0:" + mdsConfigPort)
        .overrideMetadataBrokerConfig("confluent.metadata"
            + ".server.advertised.listeners", "https://localhost:" + mdsConfigPort);
    sslConfigs = new SslConfigs();
    Map<String, String> sslServerConfigs = sslConfigs.serverConfigs();
    // Every server SSL setting is applied to MDS under the confluent.metadata.server. prefix.
    sslServerConfigs.forEach((key, value) -> rbacConfig
        .overrideMetadataBrokerConfig("confluent.metadata.server."
        + key, value));
    KafkaConfigTool.turnOffAuditLogs(rbacConfig);
    rbacClusters = new RbacClusters(rbacConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    clusterId = rbacClusters.metadataClusterId();
  }

  @AfterClass(alwaysRun = true)
  public static void tearDown() {
    // An exception in any step is only printed, and the steps after it are skipped.
    try {
      ldapServer.stop();
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Test
  public void testAuthorizationWithHostNameVerificationDisabled() throws Exception {

    Map<String, Object> restUtilsConfig = new HashMap<>();
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls",
        "https://127.0.0.1:" + actualMdsPort);
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    // Client SSL settings are added both without a prefix and under confluent.metadata., so both
    // key forms are present.
    restUtilsConfig.putAll(sslClientConfigs);

    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> restUtilsConfig.put("confluent.metadata." + key,
        value));

    restUtilsConfig.put("confluent.metadata.ssl.endpoint.identification.algorithm", "");

    RestClient restClient = new RestClient(restUtilsConfig);
    try (RestAuthorizer restAuthorizer = new RestAuthorizer(restClient)) {
      Action actionWrite = new Action(Scope.kafkaClusterScope(clusterId),
          new ResourceType("Topic"),
          APP1_TOPIC, new Operation("Write"));
      verifyAuthorizeCall(restAuthorizer, userPrincipal("ANONYMOUS"), actionWrite, false);
    }
  }

  @Test
  public void testAuthorizationWithSslIdentificationAlgorithmHttps() throws Exception {

    // Connects by localhost with the algorithm set to https, so the server certificate's hostname
    // is checked against localhost.
    Map<String, Object> restUtilsConfig = new HashMap<>();
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls",
        "https://localhost:" + actualMdsPort);
    Map<String, String> sslClientConfigs = sslConfigs.clientConfigs();
    restUtilsConfig.putAll(sslClientConfigs);

    sslClientConfigs = sslConfigs.clientConfigs();
    sslClientConfigs.forEach((key, value) -> restUtilsConfig.put("confluent.metadata." + key, value));

    restUtilsConfig.put("confluent.metadata.ssl.endpoint.identification.algorithm", "https");

    RestClient restClient = new RestClient(restUtilsConfig);
    try (RestAuthorizer restAuthorizer = new RestAuthorizer(restClient)) {
      Action actionWrite = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic")
          , APP1_TOPIC, new Operation("Write"));
      verifyAuthorizeCall(restAuthorizer, userPrincipal("ANONYMOUS"), actionWrite, false);
    }
  }

  @Test
  public void testAuthorizationWithTrustStoreWithoutPassword() throws Exception {
    // Only prefixed client SSL settings are added, and the truststore password is then removed, so
    // the client must load the truststore without a password.
    Map<String, Object> restUtilsConfig = new HashMap<>();
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls",
        "https://localhost:" + actualMdsPort);
    sslConfigs.clientConfigs().forEach((key, value) -> restUtilsConfig.put("confluent.metadata." + key,
        value));
    restUtilsConfig.remove("confluent.metadata.ssl.truststore.password");

    RestClient restClient = new RestClient(restUtilsConfig);
    try (RestAuthorizer restAuthorizer = new RestAuthorizer(restClient)) {
      Action actionWrite = new Action(Scope.kafkaClusterScope(clusterId), new ResourceType("Topic"),
          APP1_TOPIC, new Operation("Write"));
      verifyAuthorizeCall(restAuthorizer, userPrincipal("ANONYMOUS"), actionWrite, false);
    }
  }

  private KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username);
  }

  /**
   * Sends one action with an empty host string; exactly one result must come back. With authorized
   * false, any result other than ALLOWED passes, not only DENIED.
   */
  private void verifyAuthorizeCall(RestAuthorizer restAuthorizer, KafkaPrincipal principal,
      Action action, boolean authorized) {
    List<AuthorizeResult> result =
        restAuthorizer.authorize(principal, "", Collections.singletonList(action));
    Assert.assertTrue(result.size() == 1);
    Assert.assertEquals(authorized, result.get(0) == AuthorizeResult.ALLOWED);
  }

}
