/*
 * Checks how the broker settings for the authorizer, the HTTP server and the metadata server
 * listeners decide which services a broker starts, and which combinations are refused. The first
 * three tests start an embedded cluster with one broker and then inspect its authorizer and HTTP
 * server. The last two build RBAC clusters and expect construction to fail with a configuration
 * error. TestNG runs every test method on one shared instance, so each test keeps what it starts
 * in a field, and tearDown shuts it down afterwards.
 */
package configuration;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import kafka.server.KafkaServer;

import org.apache.kafka.common.config.ConfigException;
import org.junit.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

@Test
public class MetadataServerConfigurationTest {

  private RbacClusters rbacClusters;
  private EmbeddedKafkaCluster cluster;

  /**
   * Each test sets at most one of the two fields, hence the null checks. Clearing them means a
   * later test's teardown cannot shut down the same cluster twice.
   */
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
  public void noAuthorizer_noHttpOrMetadataServer() {
    cluster = new EmbeddedKafkaCluster();
    cluster.startQuorum();
    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    properties.put("confluent.metadata.server.listeners", "");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    // With all four settings blanked, the single broker is expected to run neither an authorizer
    // nor an HTTP server.
    KafkaServer broker = cluster.brokers().get(0);
    Assert.assertTrue(broker.authorizer().isEmpty());
    Assert.assertTrue(broker.httpServer().isEmpty());
  }

  @Test
  public void noAuthorizer_confluentMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startQuorum();
    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "");
    // Port 0 lets the system pick any free port, so the test needs no fixed port. Setting only the
    // metadata server listener is expected to be enough to start an HTTP server.
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaServer broker = cluster.brokers().get(0);
    Assert.assertTrue(broker.authorizer().isEmpty());
    Assert.assertTrue(broker.httpServer().nonEmpty());
  }

  @Test
  public void noAuthorizer_confluentHttpAndMetadataServer() throws Exception {
    cluster = new EmbeddedKafkaCluster();
    cluster.startQuorum();
    Properties properties = new Properties();
    properties.put("authorizer.class.name", "");
    properties.put("confluent.http.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
    properties.put("confluent.metadata.server.advertised.listeners", "");
    cluster.startBrokers(1, properties);

    KafkaServer broker = cluster.brokers().get(0);
    Assert.assertTrue(broker.authorizer().isEmpty());
    Assert.assertTrue(broker.httpServer().nonEmpty());
  }

  @Test
  public void confluentAuthorizer_noHttpOrMetadataServer_noBootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    // Construction is expected to throw. If it does not, Assert.fail raises an AssertionError,
    // which the catch below does not intercept, so the test fails.
    try {
      new RbacClusters(config);
      Assert.fail();
    } catch (ExecutionException e) {
      // Only the cause is checked, because the configuration error reaches this point wrapped in
      // an ExecutionException.
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }
  }

  @Test
  public void confluentAuthorizer_confluentHttpServer_noBootstrapServers() throws Exception {
    RbacClusters.Config config = new RbacClusters.Config()
        .users("kafka", Collections.emptyList())
        .overrideMetadataBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
        .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
        .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");

    // Setting only the HTTP server listener is still expected to be refused with the same wrapped
    // ConfigException.
    try {
      new RbacClusters(config);
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
    }

  }
}
