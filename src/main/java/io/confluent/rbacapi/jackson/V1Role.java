/*
 * Holds only a role's name: ignoreUnknown skips the role's other JSON fields, and @JsonProperty
 * exposes name(), which lacks a get prefix.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A role as a v1 client reads it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class V1Role {
  private final String name;

  @JsonCreator
  public V1Role(@JsonProperty("name") String name) {
    this.name = name;
  }

  @JsonProperty
  public String name() {
    return name;
  }
}
