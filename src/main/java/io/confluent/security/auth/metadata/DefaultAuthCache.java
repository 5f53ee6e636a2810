/*
 * Keeps role bindings indexed by scope, ACL rules by scope and then resource pattern, and group
 * memberships from two sources: the store's records and the directory's last listing. The store's
 * reader thread writes through put, remove, addAclRule, removeAclRule and putGroups while
 * authorizers read at the same time. Every access to the maps runs under the instance monitor,
 * except directoryGroups and healthy, which are volatile and replaced whole. Reads return newly
 * built collections, so callers can hold them without blocking writers.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The in-memory cache a store keeps up to date: one binding per principal, role and scope, the
 * ACLs of each scope and the users' groups.
 */
public class DefaultAuthCache implements AuthCache {
  private final RbacRoles rbacRoles;
  /**
   * One set per scope, so a lookup by scope is a single get while a lookup by principal scans
   * every scope.
   */
  private final Map<Scope, Set<RoleBinding>> roleBindings = new HashMap<>();
  private final Map<Scope, Map<ResourcePattern, Set<AclRule>>> aclRules = new HashMap<>();
  private final Map<KafkaPrincipal, Set<KafkaPrincipal>> storedGroups = new HashMap<>();
  /**
   * directoryGroups replaces this as a whole map, so groups reads it without the lock and sees
   * either the old listing or the new one.
   */
  private volatile Map<KafkaPrincipal, Set<KafkaPrincipal>> directoryGroups = Collections.emptyMap();
  private volatile boolean healthy = true;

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

  @Override
  public synchronized Set<RoleBinding> rbacRoleBindings() {
    return roleBindings.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
  }

  @Override
  public synchronized Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return roleBindings.values().stream().flatMap(Set::stream)
        .filter(binding -> binding.principal().equals(principal))
        .collect(Collectors.toSet());
  }

  @Override
  public synchronized Map<ResourcePattern, Set<AclRule>> aclRules(Scope scope) {
    // Each pattern's set is copied, so a caller sees the rules as they were and cannot change the
    // cache; a pattern whose last rule was removed still appears with an empty set.
    Map<ResourcePattern, Set<AclRule>> rules = new HashMap<>();
    aclRules.getOrDefault(scope, Collections.emptyMap())
        .forEach((pattern, patternRules) -> rules.put(pattern, new HashSet<>(patternRules)));
    return rules;
  }

  public synchronized void addAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    aclRules.computeIfAbsent(scope, s -> new HashMap<>())
        .computeIfAbsent(pattern, p -> new HashSet<>()).add(rule);
  }

  public synchronized void removeAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    Set<AclRule> rules = aclRules.getOrDefault(scope, Collections.emptyMap()).get(pattern);
    if (rules != null) {
      rules.remove(rule);
    }
  }

  @Override
  public synchronized Set<KafkaPrincipal> groups(KafkaPrincipal user) {
    // Example: stored {Group:a} and directory {Group:a, Group:b} merge to {Group:a, Group:b}; a
    // user found in neither gets an empty set.
    Set<KafkaPrincipal> groups = new HashSet<>(storedGroups.getOrDefault(user, Collections.emptySet()));
    groups.addAll(directoryGroups.getOrDefault(user, Collections.emptySet()));
    return groups;
  }

  @Override
  public Result health() {
    return new Result(healthy);
  }

  /** Set by the store: false while the cache does not hold what the store has. */
  public void healthy(boolean healthy) {
    this.healthy = healthy;
  }

  /** The groups of a user as the store holds them. */
  public synchronized void putGroups(KafkaPrincipal user, Set<KafkaPrincipal> groups) {
    storedGroups.put(user, groups);
  }

  /** The groups of every user as the directory (LDAP) last listed them. */
  public void directoryGroups(Map<KafkaPrincipal, Set<KafkaPrincipal>> groups) {
    directoryGroups = groups;
  }

  /** Adds the binding, replacing the one of the same principal and role at its scope. */
  public synchronized void put(RoleBinding binding) {
    // remove matches on principal and role only, so a binding with the same principal, role and
    // scope but other resources is dropped before the new one is added.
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
