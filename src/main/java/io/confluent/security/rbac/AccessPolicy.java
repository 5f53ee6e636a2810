package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What a role allows when it is bound at one binding scope: the operations per resource type,
 * granted on the whole scope or, with bindWithResource, only on the resources of the binding.
 */
public class AccessPolicy {
  private final String bindingScope;
  private final boolean bindWithResource;
  private final Collection<ResourceOperations> allowedOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("bindingScope") String bindingScope,
                      @JsonProperty("bindWithResource") boolean bindWithResource,
                      @JsonProperty("allowedOperations") Collection<ResourceOperations> allowedOperations) {
    this.bindingScope = bindingScope;
    this.bindWithResource = bindWithResource;
    this.allowedOperations = allowedOperations == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(allowedOperations));
  }

  @JsonProperty
  public String bindingScope() {
    return bindingScope;
  }

  @JsonProperty
  public boolean bindWithResource() {
    return bindWithResource;
  }

  @JsonProperty
  public Collection<ResourceOperations> allowedOperations() {
    return allowedOperations;
  }

  /** The operations allowed on the given resource type, including those given for ALL. */
  public Set<Operation> allowedOperations(ResourceType resourceType) {
    return allowedOperations.stream()
        .filter(ops -> ops.resourceType().matches(resourceType))
        .flatMap(ops -> ops.operations().stream())
        .collect(Collectors.toSet());
  }

  /** True if the policy allows the operation on the resource type. */
  public boolean allows(ResourceType resourceType, Operation operation) {
    return allowedOperations(resourceType).stream().anyMatch(op -> op.matches(operation));
  }
}
