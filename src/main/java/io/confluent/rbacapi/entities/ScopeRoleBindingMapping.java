/*
 * Immutable JSON value of a scope and its role bindings, which Jackson reads and writes through
 * the annotated constructor and accessors.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;
import java.util.Map;

/** The role bindings of a scope: principal to role name to the resources of the binding. */
public class ScopeRoleBindingMapping {
  private final MdsScope scope;
  /**
   * Keyed first by principal string and then by role name, as in {"User:mds": {"R": [patterns]}}.
   * The map is kept as given, not copied.
   */
  private final Map<String, Map<String, List<ResourcePattern>>> rolebindings;

  @JsonCreator
  public ScopeRoleBindingMapping(
      @JsonProperty("scope") MdsScope scope,
      @JsonProperty("rolebindings") Map<String, Map<String, List<ResourcePattern>>> rolebindings) {
    this.scope = scope;
    this.rolebindings = rolebindings;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public Map<String, Map<String, List<ResourcePattern>>> rolebindings() {
    return rolebindings;
  }
}
