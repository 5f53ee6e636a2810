package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Where a role binding or an action applies: a path of parents (organization=o, environment=e, ...)
 * and the clusters below it (kafka-cluster, connect-cluster, ...).
 */
public class Scope {
  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("path") List<String> path,
               @JsonProperty("clusters") Map<String, String> clusters) {
    this.path = path == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(path));
    this.clusters = clusters == null ? Collections.emptyMap()
        : Collections.unmodifiableMap(new TreeMap<>(clusters));
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Builder().withKafkaCluster(kafkaClusterId).build();
  }

  @JsonProperty
  public List<String> path() {
    return path;
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return clusters;
  }

  public String kafkaClusterId() {
    return clusters.get(KAFKA_CLUSTER_TYPE);
  }

  /**
   * The scope one level up: a sub-cluster goes up to its Kafka cluster, a cluster to its path,
   * a path to its parent path. The root has no parent.
   */
  public Scope parent() {
    if (!clusters.isEmpty()) {
      String kafkaCluster = kafkaClusterId();
      if (kafkaCluster != null && clusters.size() > 1) {
        return new Scope(path, Collections.singletonMap(KAFKA_CLUSTER_TYPE, kafkaCluster));
      }
      return new Scope(path, Collections.emptyMap());
    }
    if (path.isEmpty()) {
      return null;
    }
    return new Scope(path.subList(0, path.size() - 1), Collections.emptyMap());
  }

  /** This scope and every scope above it, up to the root. */
  public Set<Scope> scopeAndAncestors() {
    Set<Scope> scopes = new HashSet<>();
    for (Scope s = this; s != null; s = s.parent()) {
      scopes.add(s);
    }
    return scopes;
  }

  /** True if this scope is the given scope or one of its ancestors. */
  public boolean containsScope(Scope scope) {
    for (Scope s = scope; s != null; s = s.parent()) {
      if (equals(s)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }

  public static class Builder {
    private final List<String> path;
    private final Map<String, String> clusters = new TreeMap<>();

    public Builder(String... path) {
      this.path = new ArrayList<>(Arrays.asList(path));
    }

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(path, clusters);
    }
  }
}
