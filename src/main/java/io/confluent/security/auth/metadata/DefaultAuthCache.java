package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The in-memory cache a store keeps up to date: one binding per principal, role and scope. */
public class DefaultAuthCache implements AuthCache {
  private final RbacRoles rbacRoles;
  private final Map<Scope, Set<RoleBinding>> roleBindings = new HashMap<>();

  public DefaultAuthCache(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public synchronized Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    return scopes.stream()
        .flatMap(scope -> roleBindings.getOrDefault(scope, Collections.emptySet()).stream())
        .collect(Collectors.toSet());
  }

  /** Adds the binding, replacing the one of the same principal and role at its scope. */
  public synchronized void put(RoleBinding binding) {
    remove(binding.principal(), binding.role(), binding.scope());
    roleBindings.computeIfAbsent(binding.scope(), s -> new HashSet<>()).add(binding);
  }

  public synchronized void remove(KafkaPrincipal principal, String role, Scope scope) {
    Set<RoleBinding> bindings = roleBindings.get(scope);
    if (bindings != null) {
      bindings.removeIf(b -> b.principal().equals(principal) && b.role().equals(role));
    }
  }
}
