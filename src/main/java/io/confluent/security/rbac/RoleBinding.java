/*
 * Value object that names a principal, a role name and a scope, with an optional set of resource
 * patterns. RbacRoles.allows treats an empty set as a binding on the whole scope and a non-empty
 * one as limited to the patterns it covers. Equality and hash use all four fields, so bindings can
 * be kept in sets and compared.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A role given to a principal at a scope, on the whole scope or on some of its resources. */
public class RoleBinding {
  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Set<ResourcePattern> resources;

  public RoleBinding(KafkaPrincipal principal, String role, Scope scope,
                     Collection<ResourcePattern> resources) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    // Null resources become an empty set, and others are copied into a new set, so duplicate
    // patterns collapse and the caller's collection is not held.
    this.resources = resources == null ? Collections.emptySet()
        : Collections.unmodifiableSet(new HashSet<>(resources));
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  public Set<ResourcePattern> resources() {
    return resources;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding that = (RoleBinding) o;
    return Objects.equals(principal, that.principal) && Objects.equals(role, that.role)
        && Objects.equals(scope, that.scope) && resources.equals(that.resources);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope, resources);
  }

  @Override
  public String toString() {
    return "RoleBinding(principal=" + principal + ", role=" + role + ", scope=" + scope
        + ", resources=" + resources + ")";
  }
}
