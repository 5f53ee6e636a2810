package utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;

/** A metadata cluster whose Metadata Service keeps role bindings in PostgreSQL (applyCloudDbConfig). */
public class ControlPlaneMDSCluster {
  public final EmbeddedKafkaCluster metadataCluster;
  private final RbacClusters rbacClusters;

  public ControlPlaneMDSCluster(RbacClusters.Config config) throws Exception {
    rbacClusters = new RbacClusters(config);
    metadataCluster = rbacClusters.metadataCluster;
  }

  public void shutdown() {
    rbacClusters.shutdown();
  }
}
