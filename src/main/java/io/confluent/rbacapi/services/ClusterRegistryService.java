/*
 * Keeps the cluster registry as a list parsed from JSON. The constructor parses the initial value.
 * update serializes the new list, checks it, writes it to the default broker config through the
 * admin client and waits for the result, but it leaves the local list as it was. Only reconfigure
 * replaces the list, once the config comes back to the broker, so clusters() returns the old list
 * until then.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.validation.RbacValidator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.BadRequestException;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;

/**
 * The clusters the Metadata Service knows by name. The registry is a dynamic broker config:
 * updates are written through the admin client and come back through reconfigure.
 */
public class ClusterRegistryService {
  public static final String CLUSTER_REGISTRY_CONFIG = "cluster.registry.clusters";
  /**
   * The prefixed key is the one written to and read from the broker config. The short name is the
   * one ConfigException reports.
   */
  public static final String BROKER_CLUSTER_REGISTRY_CONFIG =
      "confluent.metadata.server." + CLUSTER_REGISTRY_CONFIG;
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final ConfluentAdmin admin;
  /**
   * The list is replaced whole by reconfigure and read by other threads without a lock, which is
   * why the field is volatile.
   */
  private volatile List<ClusterInfo> clusters;
  private long dynamicConfigUpdateTimeoutMs = 30000;

  public ClusterRegistryService(String registryJson, ConfluentAdmin admin) {
    this.admin = admin;
    this.clusters = parse(registryJson);
  }

  public static List<ClusterInfo> parse(String registryJson) {
    // A null or blank value means an empty registry, not an error.
    if (registryJson == null || registryJson.trim().isEmpty()) {
      return Collections.emptyList();
    }
    List<ClusterInfo> clusters;
    try {
      clusters = MAPPER.readValue(registryJson, new TypeReference<List<ClusterInfo>>() {});
    } catch (IOException e) {
      throw new ConfigException(CLUSTER_REGISTRY_CONFIG, registryJson, e.getMessage());
    }
    for (ClusterInfo cluster : clusters) {
      // A null name or a name containing any whitespace is rejected: "my cluster" fails, while
      // "my-cluster" passes.
      if (cluster.getClusterName() == null || cluster.getClusterName().matches(".*\\s.*")) {
        throw new ConfigException(CLUSTER_REGISTRY_CONFIG, registryJson, "Cluster name '"
            + cluster.getClusterName() + "' should not contain whitespaces");
      }
      try {
        // The scope validator's BadRequestException is rethrown as ConfigException, so parse fails
        // with a single exception type.
        RbacValidator.scope(cluster.getScope());
      } catch (BadRequestException e) {
        throw new ConfigException(CLUSTER_REGISTRY_CONFIG, registryJson, e.getMessage());
      }
    }
    return clusters;
  }

  public List<ClusterInfo> clusters() {
    return clusters;
  }

  public void setDynamicConfigUpdateTimeoutMs(long dynamicConfigUpdateTimeoutMs) {
    this.dynamicConfigUpdateTimeoutMs = dynamicConfigUpdateTimeoutMs;
  }

  /** Writes a new registry to the brokers' default config; every broker then reconfigures. */
  public void update(List<ClusterInfo> clusters) throws Exception {
    String json = MAPPER.writeValueAsString(clusters);
    // Parsing the serialized text applies the same checks the brokers will apply, so an invalid
    // registry fails here before it is written; the result is discarded.
    parse(json);
    // A broker resource with an empty name addresses the cluster-wide default broker config rather
    // than a single broker.
    ConfigResource brokers = new ConfigResource(ConfigResource.Type.BROKER, "");
    AlterConfigOp set = new AlterConfigOp(new ConfigEntry(BROKER_CLUSTER_REGISTRY_CONFIG, json), AlterConfigOp.OpType.SET);
    // If the brokers do not answer within the timeout, get throws a TimeoutException.
    admin.incrementalAlterConfigs(Collections.singletonMap(brokers, Collections.singletonList(set)))
        .all().get(dynamicConfigUpdateTimeoutMs, TimeUnit.MILLISECONDS);
  }

  public void reconfigure(Map<String, ?> configs) {
    Object registry = configs.get(BROKER_CLUSTER_REGISTRY_CONFIG);
    // Configs without the key leave the list unchanged. A parse failure throws before the
    // assignment, so the old list stays in place.
    if (registry != null) {
      clusters = parse(registry.toString());
    }
  }
}
