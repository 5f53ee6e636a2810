/*
 * Wraps a Scope so the REST layer can read and write it as JSON. Jackson builds it through the
 * two-argument constructor and writes it through the clusters and path accessors, which read from
 * the wrapped scope. Equality, hashing and text all come from that scope.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A scope as the REST API takes it: {"clusters": {...}} and, in the cloud, a "path". */
public class MdsScope {
  private final Scope scope;

  public MdsScope(Scope scope) {
    this.scope = scope;
  }

  @JsonCreator
  public MdsScope(@JsonProperty("clusters") Map<String, String> clusters,
                  @JsonProperty("path") List<String> path) {
    // The Scope constructor takes the path first and then the clusters, the reverse of the JSON
    // order.
    this(new Scope(path, clusters));
  }

  public static MdsScope of(Scope scope) {
    return new MdsScope(scope);
  }

  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return scope.clusters();
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<String> path() {
    return scope.path();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MdsScope && Objects.equals(scope, ((MdsScope) o).scope);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(scope);
  }

  @Override
  public String toString() {
    return scope.toString();
  }
}
