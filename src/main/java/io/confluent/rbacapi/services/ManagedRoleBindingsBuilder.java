/*
 * Computes the principal's ClusterPermissions at the scope once, over the bindings at the scope
 * and its ancestors. It then walks those same bindings and lists each visible one. A resource-less
 * binding is listed when the principal may describe access cluster-wide. A resource binding is
 * listed once per pattern of the requested type that the principal may describe. Each listed entry
 * is flagged with whether AlterAccess is also allowed. Bindings whose role RbacRoles does not know
 * are skipped.
 */
package io.confluent.rbacapi.services;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Lists the role bindings of a scope and of the scopes above it that a principal may see
 * (DescribeAccess), marking those it may change (AlterAccess).
 */
public class ManagedRoleBindingsBuilder {
  /**
   * These operation constants are also read by RoleBindingService and CloudRoleBindingService.
   */
  static final Operation DESCRIBE_ACCESS = new Operation("DescribeAccess");
  static final Operation ALTER_ACCESS = new Operation("AlterAccess");

  private final AuthCache authCache;
  private final ClusterPermissionsBuilder clusterPermissionsBuilder;

  public ManagedRoleBindingsBuilder(AuthCache authCache) {
    this(authCache, new ClusterPermissionsBuilder());
  }

  public ManagedRoleBindingsBuilder(AuthCache authCache,
                                    ClusterPermissionsBuilder clusterPermissionsBuilder) {
    this.authCache = authCache;
    this.clusterPermissionsBuilder = clusterPermissionsBuilder;
  }

  public ManagedRoleBindings build(Scope scope, KafkaPrincipal principal, ResourceType resourceType) {
    RbacRoles rbacRoles = authCache.rbacRoles();
    Set<Scope> scopes = scope.scopeAndAncestors();
    // Root-scope bindings are dropped, so they are neither listed nor counted toward the
    // principal's permissions.
    scopes.remove(Scope.ROOT_SCOPE);
    Set<RoleBinding> roleBindings = authCache.rbacRoleBindings(scopes);
    ClusterPermissions permissions = clusterPermissionsBuilder.build(rbacRoles, scope,
        AuthCache.principalAndGroups(authCache, principal), resourceType, roleBindings);
    ManagedRoleBindings managed = new ManagedRoleBindings();
    for (RoleBinding binding : roleBindings) {
      if (rbacRoles.role(binding.role()) == null) {
        continue;
      }
      // Whether a cluster binding is visible depends only on cluster-wide DescribeAccess, not on
      // any resource rights.
      if (binding.resources().isEmpty()) {
        if (permissions.allowsOnCluster(DESCRIBE_ACCESS)) {
          managed.addClusterBinding(binding.principal(), new ManagedClusterBinding(binding.role(),
              permissions.allowsOnCluster(ALTER_ACCESS)));
        }
        continue;
      }
      for (ResourcePattern pattern : binding.resources()) {
        // A pattern of another type is skipped even when the principal could describe it; asked
        // for Topic, a Group pattern is never listed.
        if (resourceType.matches(pattern.resourceType())
            && permissions.allows(pattern, DESCRIBE_ACCESS)) {
          managed.addResourceBinding(binding.principal(), new ManagedResourceBinding(binding.role(),
              pattern, permissions.allows(pattern, ALTER_ACCESS)));
        }
      }
    }
    return managed;
  }
}
