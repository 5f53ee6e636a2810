/*
 * Immutable JSON value pairing the metadata cluster's id with its scope. Jackson builds it through
 * the annotated constructor and writes it from the two accessors under the names id and scope.
 */
package io.confluent.metadataapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

/** The id of the metadata cluster and its scope. */
public class ClusterId {
  private final String id;
  private final Scope scope;

  @JsonCreator
  public ClusterId(@JsonProperty("id") String id, @JsonProperty("scope") Scope scope) {
    this.id = id;
    this.scope = scope;
  }

  @JsonProperty
  public String id() {
    return id;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }
}
