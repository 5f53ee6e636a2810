/*
 * Holds a scope, a resource pattern and an operation, none of which change after construction;
 * equality and hashing cover all three. In JSON the pattern is flattened into resourceType,
 * resourceName and patternType, and fromJson rebuilds it from them. A request that leaves out
 * patternType therefore reads as a literal pattern.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/** An operation on a resource in a scope: what is authorized. */
public class Action {
  private final Scope scope;
  private final ResourcePattern resourcePattern;
  private final Operation operation;

  /**
   * Names a single resource: the pattern is LITERAL, so the name is taken exactly and not as a
   * prefix.
   */
  public Action(Scope scope, ResourceType resourceType, String resourceName, Operation operation) {
    this(scope, new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), operation);
  }

  public Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
    this.scope = scope;
    this.resourcePattern = resourcePattern;
    this.operation = operation;
  }

  @JsonCreator
  static Action fromJson(@JsonProperty("scope") Scope scope,
                         @JsonProperty("resourceType") ResourceType resourceType,
                         @JsonProperty("resourceName") String resourceName,
                         @JsonProperty("patternType") PatternType patternType,
                         @JsonProperty("operation") Operation operation) {
    PatternType type = patternType == null ? PatternType.LITERAL : patternType;
    return new Action(scope, new ResourcePattern(resourceType, resourceName, type), operation);
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourcePattern.resourceType();
  }

  @JsonProperty
  public String resourceName() {
    return resourcePattern.name();
  }

  @JsonProperty
  public PatternType patternType() {
    return resourcePattern.patternType();
  }

  @JsonProperty
  public Operation operation() {
    return operation;
  }

  /**
   * Not annotated, unlike the accessors above, so the pattern appears in JSON only as its three
   * flat fields.
   */
  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  @Override
  public boolean equals(Object o) {
    // An instanceof test, so a null argument gives false.
    if (!(o instanceof Action)) {
      return false;
    }
    Action that = (Action) o;
    return Objects.equals(scope, that.scope) && Objects.equals(resourcePattern, that.resourcePattern)
        && Objects.equals(operation, that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourcePattern, operation);
  }

  @Override
  public String toString() {
    return "Action(scope=" + scope + ", resource=" + resourcePattern + ", operation=" + operation + ")";
  }
}
