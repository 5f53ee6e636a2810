package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The roles of a policy and the tree of scopes they bind at (root, organization, ...). */
public class RbacRoles {
  static final String DEFAULT_POLICY = "/default_rbac_roles.json";
  static final String CLOUD_POLICY = "/cloud_rbac_roles.json";
  public static final String CLUSTER_BINDING_SCOPE = "cluster";
  public static final String ROOT_BINDING_SCOPE = "root";

  private final Map<String, Role> roles = new LinkedHashMap<>();
  private final LinkedHashMap<String, Object> bindingScopes;

  @JsonCreator
  public RbacRoles(@JsonProperty("roles") List<Role> roles,
                   @JsonProperty("bindingScopes") LinkedHashMap<String, Object> bindingScopes) {
    roles.forEach(role -> this.roles.put(role.name(), role));
    this.bindingScopes = bindingScopes;
  }

  public static RbacRoles loadDefaultPolicy(boolean isConfluentCloud) {
    return load(isConfluentCloud ? CLOUD_POLICY : DEFAULT_POLICY);
  }

  static RbacRoles load(String resource) {
    try (InputStream in = RbacRoles.class.getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalStateException("RBAC policy not found: " + resource);
      }
      return new ObjectMapper().readValue(in, RbacRoles.class);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not load RBAC policy " + resource, e);
    }
  }

  public Role role(String name) {
    return roles.get(name);
  }

  public Collection<Role> roles() {
    return Collections.unmodifiableCollection(roles.values());
  }

  /**
   * The binding scope of a scope: its most specific cluster if the policy binds at that cluster
   * type, else "cluster"; a scope of path alone by its last element (organization=...); else root.
   */
  public String bindingScope(Scope scope) {
    for (String clusterType : scope.clusters().keySet()) {
      if (!Scope.KAFKA_CLUSTER_TYPE.equals(clusterType) && knowsBindingScope(bindingScopes, clusterType)) {
        return clusterType;
      }
    }
    if (!scope.clusters().isEmpty()) {
      return CLUSTER_BINDING_SCOPE;
    }
    if (scope.path().isEmpty()) {
      return ROOT_BINDING_SCOPE;
    }
    return scope.path().get(scope.path().size() - 1).split("=")[0];
  }

  @SuppressWarnings("unchecked")
  private static boolean knowsBindingScope(Map<String, Object> tree, String bindingScope) {
    return tree != null && tree.entrySet().stream().anyMatch(e -> e.getKey().equals(bindingScope)
        || knowsBindingScope((Map<String, Object>) e.getValue(), bindingScope));
  }

  /** True for the cloud's policy, whose scopes are paths of organizations and environments. */
  public boolean isCloud() {
    return knowsBindingScope(bindingScopes, "organization");
  }

  /** The resource types the roles of this policy name. */
  public Set<ResourceType> resourceTypes() {
    return allowedOperations().map(ResourceOperations::resourceType).collect(Collectors.toSet());
  }

  /** The operations the roles of this policy name. */
  public Set<Operation> operations() {
    return allowedOperations().flatMap(ops -> ops.operations().stream()).collect(Collectors.toSet());
  }

  private Stream<ResourceOperations> allowedOperations() {
    return roles.values().stream().flatMap(role -> role.flatAccessPolicies().stream())
        .flatMap(policy -> policy.allowedOperations().stream());
  }

  /**
   * True if the binding allows the operation on the resource, a named resource or a pattern:
   * a cluster binding through its policies for the whole scope, a resource binding through
   * its resource policies on the patterns that cover the resource.
   */
  public boolean allows(RoleBinding binding, ResourcePattern resource, Operation operation) {
    Role role = role(binding.role());
    if (role == null) {
      return false;
    }
    boolean covered = binding.resources().stream().anyMatch(p -> p.matches(resource));
    return role.flatAccessPolicies().stream()
        .filter(policy -> policy.bindWithResource() ? covered : binding.resources().isEmpty())
        .anyMatch(policy -> policy.allows(resource.resourceType(), operation));
  }
}
