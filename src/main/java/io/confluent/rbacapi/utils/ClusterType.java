/*
 * Maps a scope to a cluster kind from the keys of its clusters map. Any non-Kafka cluster key wins
 * over the Kafka key, so a scope that holds both a Kafka cluster and a connect cluster is a
 * connect-cluster scope.
 */
package io.confluent.rbacapi.utils;

import io.confluent.security.authorizer.Scope;

/** The kinds of cluster a scope names, by the most specific cluster in it. */
public enum ClusterType {
  KAFKA_CLUSTER(Scope.KAFKA_CLUSTER_TYPE),
  CONNECT_CLUSTER("connect-cluster"),
  KSQL_CLUSTER("ksql-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster");

  private final String scopeKey;

  ClusterType(String scopeKey) {
    this.scopeKey = scopeKey;
  }

  public String scopeKey() {
    return scopeKey;
  }

  public static ClusterType of(Scope scope) {
    for (ClusterType type : values()) {
      // Kafka is skipped in this loop because a scope may carry a Kafka cluster beside a more
      // specific one. Among non-Kafka keys, declaration order breaks ties.
      if (type != KAFKA_CLUSTER && scope.clusters().containsKey(type.scopeKey)) {
        return type;
      }
    }
    if (scope.clusters().containsKey(Scope.KAFKA_CLUSTER_TYPE)) {
      return KAFKA_CLUSTER;
    }
    // For example, a scope with a path but no clusters ends here.
    throw new IllegalArgumentException("No known cluster in " + scope);
  }
}
