/*
 * Parses cloud CRN strings into a Scope, an optional ResourcePattern and an inclusive flag, and
 * crn builds the string back from a scope and resource. parse takes elements in a fixed order:
 * organization, environment and cloud-cluster, then kafka, then at most one topic or group.
 * Anything else becomes a BadRequestException. A resource name ending in "*" becomes a PREFIXED
 * pattern, while a lone "*" stays LITERAL. crn reverses this by appending "*" to prefixed names,
 * and it leaves out the cluster resource.
 */
package io.confluent.rbacapi.utils;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.BadRequestException;

import org.apache.kafka.common.resource.PatternType;

/**
 * A CRN pattern of the cloud: crn://confluent.cloud/organization=O[/environment=E
 * [/cloud-cluster=C[/kafka=K[/topic=T|/group=G]]]], a trailing "*" in the resource name making it
 * a prefix (or all names), and a trailing "/*" taking in everything below.
 */
public class CrnPattern {
  public static final String AUTHORITY = "crn://confluent.cloud/";
  public static final List<String> PATH = Arrays.asList("organization", "environment", "cloud-cluster");
  private static final List<String> RESOURCE_TYPES = Arrays.asList("topic", "group");
  /** The resource of a binding on the Kafka cluster itself. */
  public static final ResourcePattern CLUSTER =
      new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL);

  private final Scope scope;
  private final ResourcePattern resource;
  private final boolean inclusive;

  public CrnPattern(Scope scope, ResourcePattern resource, boolean inclusive) {
    this.scope = scope;
    this.resource = resource;
    this.inclusive = inclusive;
  }

  public static CrnPattern parse(String crn) {
    if (crn == null || !crn.startsWith(AUTHORITY)) {
      throw invalid(crn, "it must start with " + AUTHORITY);
    }
    // Limit -1 keeps trailing empty strings, so "organization=o/" yields an empty last element
    // that fails the key=value check instead of being dropped.
    List<String> elements = new ArrayList<>(Arrays.asList(crn.substring(AUTHORITY.length()).split("/", -1)));
    boolean inclusive = elements.size() > 1 && "*".equals(elements.get(elements.size() - 1));
    if (inclusive) {
      elements.remove(elements.size() - 1);
    }
    Scope.Builder scope = null;
    List<String> path = new ArrayList<>();
    ResourcePattern resource = null;
    for (String element : elements) {
      String[] keyValue = element.split("=", 2);
      // Rejects an element without '=' or with an empty value. It also rejects any element after a
      // resource, which keeps the resource last.
      if (keyValue.length != 2 || keyValue[1].isEmpty() || resource != null) {
        throw invalid(crn, "bad element '" + element + "'");
      }
      String key = keyValue[0];
      String value = keyValue[1];
      // The next expected path key is PATH.get(path.size()), so "environment=e" before an
      // organization is unexpected; elements are kept whole as "key=value".
      if (scope == null && path.size() < PATH.size() && PATH.get(path.size()).equals(key)) {
        path.add(element);
      } else if (scope == null && "kafka".equals(key) && path.size() == PATH.size()) {
        scope = new Scope.Builder(path.toArray(new String[0])).withKafkaCluster(value);
      } else if (scope != null && RESOURCE_TYPES.contains(key)) {
        resource = resource(crn, key, value);
      } else {
        throw invalid(crn, "unexpected element '" + element + "'");
      }
    }
    if (path.isEmpty()) {
      throw invalid(crn, "it names no organization");
    }
    // Without a kafka element, the scope holds only the path and no clusters.
    Scope parsed = scope != null ? scope.build() : new Scope(path, Collections.emptyMap());
    return new CrnPattern(parsed, resource, inclusive);
  }

  private static ResourcePattern resource(String crn, String type, String name) {
    // "topic" becomes "Topic" and "group" becomes "Group".
    String resourceType = Character.toUpperCase(type.charAt(0)) + type.substring(1);
    int star = name.indexOf('*');
    // "a*b" fails here; "abc*" passes with star = 3.
    if (star >= 0 && star != name.length() - 1) {
      throw invalid(crn, "a wildcard ends a resource name");
    }
    // A lone "*" stays a LITERAL wildcard name; "abc*" becomes PREFIXED "abc".
    if (star < 0 || "*".equals(name)) {
      return new ResourcePattern(resourceType, name, PatternType.LITERAL);
    }
    return new ResourcePattern(resourceType, name.substring(0, star), PatternType.PREFIXED);
  }

  private static BadRequestException invalid(String crn, String reason) {
    return new BadRequestException("Invalid crn pattern " + crn + " : " + reason);
  }

  /** The CRN of a role binding's scope and resource; the Kafka cluster itself has no resource part. */
  public static String crn(Scope scope, ResourcePattern resource) {
    List<String> elements = new ArrayList<>(scope.path());
    if (scope.kafkaClusterId() != null) {
      elements.add("kafka=" + scope.kafkaClusterId());
    }
    // Skipping CLUSTER makes a cluster binding come out as a CRN ending at kafka=K, the form parse
    // turns back into CLUSTER through resourceOrCluster.
    if (resource != null && !CLUSTER.equals(resource)) {
      String name = resource.patternType() == PatternType.PREFIXED ? resource.name() + "*" : resource.name();
      elements.add(resource.resourceType().name().toLowerCase(Locale.ROOT) + "=" + name);
    }
    return AUTHORITY + String.join("/", elements);
  }

  public Scope scope() {
    return scope;
  }

  /** The resource named, or the Kafka cluster itself for a CRN that ends at the cluster. */
  public ResourcePattern resourceOrCluster() {
    return resource != null ? resource : CLUSTER;
  }

  public ResourcePattern resource() {
    return resource;
  }

  public boolean inclusive() {
    return inclusive;
  }
}
