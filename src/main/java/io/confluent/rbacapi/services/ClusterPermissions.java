package io.confluent.rbacapi.services;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;

import java.util.Map;
import java.util.Set;

/**
 * The operations a principal may perform in a cluster: on the whole cluster, and on the
 * resources its resource role bindings name.
 */
public class ClusterPermissions {
  private final Set<Operation> clusterOperations;
  private final Map<ResourcePattern, Set<Operation>> resourceOperations;

  public ClusterPermissions(Set<Operation> clusterOperations,
                            Map<ResourcePattern, Set<Operation>> resourceOperations) {
    this.clusterOperations = clusterOperations;
    this.resourceOperations = resourceOperations;
  }

  public boolean allowsOnCluster(Operation operation) {
    return clusterOperations.stream().anyMatch(op -> op.matches(operation));
  }

  /** True if the operation is allowed on the cluster or on a pattern that covers the given one. */
  public boolean allows(ResourcePattern pattern, Operation operation) {
    return allowsOnCluster(operation) || resourceOperations.entrySet().stream()
        .anyMatch(e -> e.getKey().matches(pattern)
            && e.getValue().stream().anyMatch(op -> op.matches(operation)));
  }
}
