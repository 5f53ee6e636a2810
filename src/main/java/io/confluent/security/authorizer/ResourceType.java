/*
 * A resource type is known by its camel-case name, which is also how Jackson writes it. ALL, named
 * All, matches every type, and fromKafka builds a type from Kafka's enum.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.Objects;

public class ResourceType {
  public static final ResourceType ALL = new ResourceType("All");

  private final String name;

  @JsonCreator
  public ResourceType(String name) {
    this.name = name;
  }

  public static ResourceType fromKafka(org.apache.kafka.common.resource.ResourceType resourceType) {
    return new ResourceType(camelCase(resourceType.name()));
  }

  /** TRANSACTIONAL_ID as TransactionalId: Kafka's enum names the way the policy writes them. */
  static String camelCase(String enumName) {
    StringBuilder name = new StringBuilder();
    // TRANSACTIONAL_ID is lowercased to transactional_id, split into transactional and id, and
    // each word is capitalised, giving TransactionalId.
    for (String word : enumName.toLowerCase(Locale.ROOT).split("_")) {
      name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return name.toString();
  }

  @JsonValue
  public String name() {
    return name;
  }

  /** True if this type is the given one, or ALL. */
  public boolean matches(ResourceType resourceType) {
    // This check is one-sided: ALL covers any type, but Topic does not match ALL.
    return equals(ALL) || equals(resourceType);
  }

  @Override
  public boolean equals(Object o) {
    // Only names are compared, so a type built from Kafka equals a type read from JSON with the
    // same name.
    return o instanceof ResourceType && Objects.equals(name, ((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
