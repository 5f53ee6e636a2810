package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Set;

/** What authorization reads: the roles and the role bindings. */
public interface AuthCache {

  RbacRoles rbacRoles();

  /** The role bindings made at any of the given scopes. */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);
}
