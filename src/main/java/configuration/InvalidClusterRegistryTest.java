/*
 * Checks that a metadata cluster refuses to start when the cluster-registry setting is bad:
 * malformed JSON, a cluster name containing whitespace, or a scope with an unknown cluster key.
 * Each test overrides that one broker config on a no-auth config and trims background services. It
 * then expects startMetadataCluster to throw an ExecutionException whose cause is a
 * ConfigException carrying specific message fragments. After each method, tearDown shuts down any
 * clusters created and clears the field.
 */
package configuration;

import functional.stubs.StubApplicationUtil;

import io.confluent.security.test.utils.RbacClusters;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.config.ConfigException;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

@Test
public class InvalidClusterRegistryTest {

  private RbacClusters rbacClusters;

  @AfterMethod
  public void tearDown() {
    // Cleanup is guarded and the field reset, so a test that failed before creating clusters, or
    // one already shut down, does not break the next method.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
  }

  @Test
  public void invalidJSONConfig() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();

    // Cutting the first two characters off the default registry blob gives the value that startup
    // must reject as invalid.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB.substring(2));

    KafkaConfigTool.minimizeBackgroundServices(config);

    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      // Reached only if startup succeeds, which fails the test; the expected failure arrives as an
      // ExecutionException wrapping the ConfigException.
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("Invalid"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("cluster.registry.clusters"));
    }
  }

  @Test
  public void validJsonButBadConfig_ClusterName() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();

    // Single quotes are swapped for double quotes to form JSON. The JSON parses, but the
    // clusterName contains spaces, which the expected message reports.
    String crConfigStr = "[ {    'clusterName': 'the Mds Connect Cluster',    'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', 'connect-cluster': 'default-name' } },    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]} ]"
        .replace("'", "\"");

    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        crConfigStr);

    KafkaConfigTool.minimizeBackgroundServices(config);

    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("Invalid"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("cluster.registry.clusters"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("should not contain whitespaces"));
    }
  }

  @Test
  public void validJsonButBadConfig_Scope() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();

    // The scope key is "kafka_cluster" with an underscore; the message is expected to say "Invalid
    // Scope" and to name "kafka-cluster".
    String crConfigStr = "[ {    'clusterName': 'theMdsConnectCluster',    'scope': { 'clusters': { 'kafka_cluster': 'id' } },    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]} ]"
        .replace("'", "\"");

    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        crConfigStr);

    KafkaConfigTool.minimizeBackgroundServices(config);

    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      Assert.fail();
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof ConfigException);
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("Invalid Scope"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("cluster.registry.clusters"));
      MatcherAssert.assertThat(e.getCause().getMessage(), CoreMatchers.containsString("kafka-cluster"));
    }
  }
}
