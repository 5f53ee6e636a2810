/*
 * An operation is just its name: Jackson reads and writes it as a bare string, and equality and
 * hashing compare the name, so Read built twice is one set element.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import org.apache.kafka.common.acl.AclOperation;

public class Operation {
  public static final Operation ALL = new Operation("All");

  private final String name;

  @JsonCreator
  public Operation(String name) {
    this.name = name;
  }

  public static Operation fromKafka(AclOperation operation) {
    // Kafka's ALTER_CONFIGS becomes AlterConfigs, the spelling the policies use.
    return new Operation(ResourceType.camelCase(operation.name()));
  }

  @JsonValue
  public String name() {
    return name;
  }

  /** True if this operation is the given one, or ALL. */
  public boolean matches(Operation operation) {
    // This check is one-sided: All.matches(Read) is true, but Read.matches(All) is false.
    return equals(ALL) || equals(operation);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && Objects.equals(name, ((Operation) o).name);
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
