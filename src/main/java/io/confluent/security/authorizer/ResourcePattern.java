/*
 * A resource pattern is a type, a name and Kafka's PatternType, and it is read and written as JSON
 * with those three fields. The authorizer calls matches to ask whether a stored pattern covers the
 * pattern of an action. from and to convert to and from Kafka's ResourcePattern by switching type
 * names between camel case and Kafka's enum spelling.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;
import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

public class ResourcePattern {
  public static final String WILDCARD_RESOURCE = "*";

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  @JsonCreator
  public ResourcePattern(@JsonProperty("resourceType") String resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    this(new ResourceType(resourceType), name, patternType);
  }

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public PatternType patternType() {
    return patternType;
  }

  /**
   * True if every resource of the given pattern is also a resource of this one: the wildcard
   * covers all names, a literal its own name, a prefix the names and prefixes that start with it.
   */
  public boolean matches(ResourcePattern pattern) {
    // A stored pattern of type All passes this check for any requested type.
    if (!resourceType.matches(pattern.resourceType)) {
      return false;
    }
    switch (patternType) {
      case LITERAL:
        // && binds tighter than ||, so the literal * covers any name of any pattern type, while a
        // literal name covers only the same literal name.
        return WILDCARD_RESOURCE.equals(name)
            || name.equals(pattern.name) && pattern.patternType == PatternType.LITERAL;
      case PREFIXED:
        // A prefix of top covers the literal topic1 and the prefix topic, but never a MATCH
        // pattern.
        return pattern.name.startsWith(name) && pattern.patternType != PatternType.MATCH;
      // MATCH, ANY and the other pattern types on this side cover nothing.
      default:
        return false;
    }
  }

  public static ResourcePattern from(org.apache.kafka.common.resource.ResourcePattern pattern) {
    return new ResourcePattern(ResourceType.fromKafka(pattern.resourceType()), pattern.name(),
        pattern.patternType());
  }

  public static org.apache.kafka.common.resource.ResourcePattern to(ResourcePattern pattern) {
    // TransactionalId becomes Transactional_Id and then TRANSACTIONAL_ID, the form of Kafka's
    // enum.
    String kafkaType = pattern.resourceType.name()
        .replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    return new org.apache.kafka.common.resource.ResourcePattern(
        org.apache.kafka.common.resource.ResourceType.fromString(kafkaType),
        pattern.name, pattern.patternType);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    // The comparison is exact: an All-type pattern is not equal to a Topic pattern even though it
    // matches it.
    return Objects.equals(resourceType, that.resourceType) && Objects.equals(name, that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
