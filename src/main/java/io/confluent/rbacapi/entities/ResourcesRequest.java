/*
 * Immutable JSON body that pairs an MdsScope with a list of resource patterns. Jackson fills it
 * through the constructor and writes it through the accessors of the same names.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;

/** The resources of a role binding and the scope they are in. */
public class ResourcesRequest {
  private final MdsScope scope;
  /**
   * The list is kept as passed in. A missing property leaves it null.
   */
  private final List<ResourcePattern> resourcePatterns;

  @JsonCreator
  public ResourcesRequest(@JsonProperty("scope") MdsScope scope,
                          @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    this.resourcePatterns = resourcePatterns;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public List<ResourcePattern> resourcePatterns() {
    return resourcePatterns;
  }
}
