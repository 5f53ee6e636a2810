package io.confluent.rbacapi.services;

import io.confluent.rbacapi.validation.RbacValidator;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.ForbiddenException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Role bindings as the REST API changes and reads them. A caller may change the bindings of a
 * scope if it is a super user or holds AlterAccess there through a cluster role binding; those
 * of some resources if it holds AlterAccess on patterns that cover them.
 */
public class RoleBindingService {
  static final Operation DESCRIBE_ACCESS = ManagedRoleBindingsBuilder.DESCRIBE_ACCESS;
  static final Operation ALTER_ACCESS = ManagedRoleBindingsBuilder.ALTER_ACCESS;

  private final AuthStore authStore;
  private final Set<KafkaPrincipal> superUsers;
  private final RbacValidator validator;
  private final ClusterPermissionsBuilder clusterPermissionsBuilder = new ClusterPermissionsBuilder();

  public RoleBindingService(AuthStore authStore, Set<KafkaPrincipal> superUsers) {
    this.authStore = authStore;
    this.superUsers = superUsers;
    this.validator = new RbacValidator(authStore.authCache().rbacRoles());
  }

  public RbacValidator validator() {
    return validator;
  }

  public synchronized void addClusterRole(KafkaPrincipal caller, String principal, String roleName, Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    Role role = validator.role(roleName);
    RbacValidator.scope(scope);
    validator.policy(role, scope);
    checkClusterAccess(caller, scope, ALTER_ACCESS);
    authStore.putRoleBinding(new RoleBinding(kafkaPrincipal, roleName, scope, Collections.emptySet()));
  }

  public synchronized void removeRole(KafkaPrincipal caller, String principal, String roleName, Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.role(roleName);
    RbacValidator.scope(scope);
    checkClusterAccess(caller, scope, ALTER_ACCESS);
    authStore.removeRoleBinding(kafkaPrincipal, roleName, scope);
  }

  /** Adds to the binding's resources; changes of a binding are made one at a time. */
  public synchronized void addResources(KafkaPrincipal caller, String principal, String roleName, Scope scope,
                           List<ResourcePattern> patterns) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    Role role = validator.role(roleName);
    RbacValidator.scope(scope);
    validator.resourcePatterns(role, scope, patterns);
    checkResourceAccess(caller, scope, patterns);
    Set<ResourcePattern> resources = new HashSet<>(patterns);
    binding(kafkaPrincipal, roleName, scope).ifPresent(b -> resources.addAll(b.resources()));
    authStore.putRoleBinding(new RoleBinding(kafkaPrincipal, roleName, scope, resources));
  }

  public synchronized void removeResources(KafkaPrincipal caller, String principal, String roleName, Scope scope,
                              List<ResourcePattern> patterns) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.role(roleName);
    RbacValidator.scope(scope);
    checkResourceAccess(caller, scope, patterns);
    Optional<RoleBinding> binding = binding(kafkaPrincipal, roleName, scope);
    if (!binding.isPresent()) {
      return;
    }
    Set<ResourcePattern> resources = new HashSet<>(binding.get().resources());
    resources.removeAll(patterns);
    if (resources.isEmpty()) {
      authStore.removeRoleBinding(kafkaPrincipal, roleName, scope);
    } else {
      authStore.putRoleBinding(new RoleBinding(kafkaPrincipal, roleName, scope, resources));
    }
  }

  /** The roles bound to the principal at exactly this scope. */
  public List<String> roleNames(KafkaPrincipal caller, String principal, Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    RbacValidator.scope(scope);
    checkReadAccess(caller, kafkaPrincipal, scope);
    return bindings(scope).stream()
        .filter(b -> b.principal().equals(kafkaPrincipal))
        .map(RoleBinding::role)
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  public List<ResourcePattern> resources(KafkaPrincipal caller, String principal, String roleName,
                                         Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.role(roleName);
    RbacValidator.scope(scope);
    checkReadAccess(caller, kafkaPrincipal, scope);
    return binding(kafkaPrincipal, roleName, scope)
        .map(b -> (List<ResourcePattern>) new ArrayList<>(b.resources()))
        .orElse(Collections.emptyList());
  }

  private Optional<RoleBinding> binding(KafkaPrincipal principal, String roleName, Scope scope) {
    return bindings(scope).stream()
        .filter(b -> b.principal().equals(principal) && b.role().equals(roleName))
        .findFirst();
  }

  private Set<RoleBinding> bindings(Scope scope) {
    return authStore.authCache().rbacRoleBindings(Collections.singleton(scope));
  }

  private ClusterPermissions permissions(KafkaPrincipal caller, Scope scope) {
    AuthCache authCache = authStore.authCache();
    RbacRoles rbacRoles = authCache.rbacRoles();
    return clusterPermissionsBuilder.build(rbacRoles, scope, caller, ResourceType.ALL,
        authCache.rbacRoleBindings(scope.scopeAndAncestors()));
  }

  private void checkClusterAccess(KafkaPrincipal caller, Scope scope, Operation operation) {
    if (!superUsers.contains(caller) && !permissions(caller, scope).allowsOnCluster(operation)) {
      throw notPermitted(caller, operation, scope);
    }
  }

  private void checkResourceAccess(KafkaPrincipal caller, Scope scope,
                                   Collection<ResourcePattern> patterns) {
    if (superUsers.contains(caller)) {
      return;
    }
    ClusterPermissions permissions = permissions(caller, scope);
    for (ResourcePattern pattern : patterns) {
      if (!permissions.allows(pattern, ALTER_ACCESS)) {
        throw notPermitted(caller, ALTER_ACCESS, scope);
      }
    }
  }

  private void checkReadAccess(KafkaPrincipal caller, KafkaPrincipal principal, Scope scope) {
    if (!caller.equals(principal)) {
      checkClusterAccess(caller, scope, DESCRIBE_ACCESS);
    }
  }

  private static ForbiddenException notPermitted(KafkaPrincipal caller, Operation operation,
                                                 Scope scope) {
    return new ForbiddenException(caller + " is not permitted to " + operation + " at " + scope);
  }
}
