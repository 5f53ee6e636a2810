/*
 * Folds role bindings into a ClusterPermissions for one scope. A binding counts only if its
 * principal is in the given set, its role is known and its scope contains the target scope. Each
 * flattened access policy of such a role then adds operations. A cluster-level policy adds its
 * cluster operations plus a wildcard pattern of the requested type, while a resource-bound policy
 * adds operations for each pattern the binding names. The caller may pass more bindings than
 * apply, because the builder filters them itself.
 */
package io.confluent.rbacapi.services;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Works out what a user may do at a scope from the role bindings there and above of the user
 * and of its groups.
 */
public class ClusterPermissionsBuilder {
  /**
   * The policies are asked what they allow on this Cluster type to find the cluster-wide
   * operations.
   */
  private static final ResourceType CLUSTER = new ResourceType("Cluster");

  public ClusterPermissions build(RbacRoles rbacRoles, Scope scope, Set<KafkaPrincipal> principals,
                                  ResourceType resourceType, Collection<RoleBinding> roleBindings) {
    Set<Operation> clusterOperations = new HashSet<>();
    Map<ResourcePattern, Set<Operation>> resourceOperations = new HashMap<>();
    for (RoleBinding binding : roleBindings) {
      Role role = rbacRoles.role(binding.role());
      // A binding is skipped if its role is unknown, if it belongs to another principal, or if it
      // sits at a scope that does not contain the target, such as a child or a sibling scope.
      if (role == null || !principals.contains(binding.principal())
          || !binding.scope().containsScope(scope)) {
        continue;
      }
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        if (!policy.bindWithResource()) {
          clusterOperations.addAll(policy.allowedOperations(CLUSTER));
          // The literal wildcard pattern stands for every resource of the requested type, so a
          // later ClusterPermissions.allows on any such resource can match it.
          ResourcePattern allOfType =
              new ResourcePattern(resourceType, ResourcePattern.WILDCARD_RESOURCE, PatternType.LITERAL);
          add(resourceOperations, allOfType, policy.allowedOperations(resourceType));
        } else {
          // A resource-bound policy grants nothing through a binding that names no resources.
          binding.resources().forEach(pattern ->
              add(resourceOperations, pattern, policy.allowedOperations(pattern.resourceType())));
        }
      }
    }
    return new ClusterPermissions(clusterOperations, resourceOperations);
  }

  private static void add(Map<ResourcePattern, Set<Operation>> resourceOperations,
                          ResourcePattern pattern, Set<Operation> operations) {
    // Empty operation sets are skipped, so the map never holds a key that grants nothing.
    if (!operations.isEmpty()) {
      resourceOperations.computeIfAbsent(pattern, p -> new HashSet<>()).addAll(operations);
    }
  }
}
