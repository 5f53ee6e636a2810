/*
 * Checks that a metadata cluster refuses to start when the token key file does not match the kind
 * of key its configuration expects. One test supplies a key pair where a public key is expected.
 * The other supplies a public key where a key pair is expected. Each test expects a specific
 * exception cause, and tearDown shuts down whatever a test left running.
 */
package configuration;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.server.LdapServer;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

@Test
public class TokenConfigIntegrationTest {

  private static final String BROKER_SUPER_USER = "kafka";
  private RbacClusters rbacClusters;
  private EmbeddedKafkaCluster cluster;

  @AfterMethod
  public void tearDown() {
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }

  @Test
  public void keyPairFailsWhenExpectingPublicKey() throws Exception {
    KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();

    RbacClusters.Config config = KafkaConfigTool.actualCloudConfig(BROKER_SUPER_USER, 0, pemFiles.tokenKeyPair);

    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      // The failure is expected from startMetadataCluster, wrapped in an ExecutionException whose
      // cause is an IllegalArgumentException.
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(5));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
  }

  @Test
  public void publicKeyFailsWhenExpectingKeyPair() {
    LdapServer ldapServer = LdapServer.defaultServerNoUsers().start();
    try {
      int actualLdapPort = ldapServer.actualPort();

      KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();

      // Replaces the token key path from the LDAP token configuration with the public key file.
      RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, BROKER_SUPER_USER)
          .overrideMetadataBrokerConfig("confluent.metadata.server.token.key.path", pemFiles.tokenPublicKey);


      KafkaConfigTool.minimizeBackgroundServices(config);
      try {
        rbacClusters = new RbacClusters(config, false);

        rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
        Assert.fail();
      } catch (Exception e) {
        Assert.assertTrue(e.getCause() instanceof IllegalStateException);
      }
    } finally {
      ldapServer.stop();
    }
  }
}
