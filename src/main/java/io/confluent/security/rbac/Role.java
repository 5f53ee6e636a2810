/*
 * Describes a role read from JSON: its name, a display name, the namespaces it belongs to, an
 * internal flag, and access policies keyed by binding scope. Jackson builds it through the
 * annotated constructor, which merges a single accessPolicy and an accessPolicies map into one
 * read-only map. The lookup methods then answer by binding scope or by namespace.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of access policies, one per binding scope, in one or more namespaces.
 */
public class Role {
  private final String name;
  private final String displayName;
  private final List<String> namespaces;
  private final boolean internal;
  private final Map<String, AccessPolicy> accessPolicies;

  public Role(String name, String displayName, String namespace, boolean internal,
              AccessPolicy accessPolicy, Map<String, AccessPolicy> accessPolicies) {
    // Wraps the one namespace in a single-element list and reuses the JSON constructor, so both
    // paths merge policies the same way.
    this(name, displayName, Collections.singletonList(namespace), internal, accessPolicy,
        accessPolicies);
  }

  /**
   * The namespace property may be a single string or an array because of
   * ACCEPT_SINGLE_VALUE_AS_ARRAY; namespaces() always writes it back as a list.
   */
  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("displayName") String displayName,
              @JsonProperty("namespace") @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                  List<String> namespaces,
              @JsonProperty("internal") boolean internal,
              @JsonProperty("accessPolicy") AccessPolicy accessPolicy,
              @JsonProperty("accessPolicies") Map<String, AccessPolicy> accessPolicies) {
    this.name = name;
    // Without a displayName the role shows its name.
    this.displayName = displayName == null ? name : displayName;
    // A missing namespace list becomes empty, so isInNamespace then returns false for every
    // namespace.
    this.namespaces = namespaces == null ? Collections.emptyList() : namespaces;
    this.internal = internal;
    Map<String, AccessPolicy> policies = new LinkedHashMap<>();
    if (accessPolicy != null) {
      policies.put(accessPolicy.bindingScope(), accessPolicy);
    }
    if (accessPolicies != null) {
      // putAll runs after the single policy is added, so a map entry with the same binding scope
      // replaces it. The LinkedHashMap keeps the single policy's scope first in iteration order.
      policies.putAll(accessPolicies);
    }
    this.accessPolicies = Collections.unmodifiableMap(policies);
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public String displayName() {
    return displayName;
  }

  @JsonProperty("namespace")
  public List<String> namespaces() {
    return namespaces;
  }

  @JsonProperty
  public boolean internal() {
    return internal;
  }

  @JsonProperty
  public Map<String, AccessPolicy> accessPolicies() {
    return accessPolicies;
  }

  public Collection<AccessPolicy> flatAccessPolicies() {
    return accessPolicies.values();
  }

  public AccessPolicy accessPolicy(String bindingScope) {
    // Returns null when no policy has this binding scope.
    return accessPolicies.get(bindingScope);
  }

  public boolean isInNamespace(String namespace) {
    return namespaces.contains(namespace);
  }

  @Override
  public String toString() {
    return name;
  }
}
