/*
 * Holds one resource type with the operations allowed on it; Jackson builds it from resourceType
 * and operations and writes it back under the same names.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The operations an access policy allows on one resource type. */
public class ResourceOperations {
  private final ResourceType resourceType;
  private final Set<Operation> operations;

  @JsonCreator
  public ResourceOperations(@JsonProperty("resourceType") ResourceType resourceType,
                            @JsonProperty("operations") Collection<Operation> operations) {
    this.resourceType = resourceType;
    // A null operations list becomes an empty set. Otherwise duplicates are dropped and first-seen
    // order is kept, so [Read, Write, Read] becomes [Read, Write], and the set cannot be modified.
    this.operations = operations == null ? Collections.emptySet()
        : Collections.unmodifiableSet(new LinkedHashSet<>(operations));
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public Set<Operation> operations() {
    return operations;
  }
}
