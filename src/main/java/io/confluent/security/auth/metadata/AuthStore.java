package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RoleBinding;

import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A cache of the authorization metadata and the writer that changes it. */
public interface AuthStore {

  AuthCache authCache();

  /** Stores the binding, replacing the one of the same principal and role at its scope. */
  void putRoleBinding(RoleBinding binding);

  void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  void addAclRule(Scope scope, ResourcePattern pattern, AclRule rule);

  void removeAclRule(Scope scope, ResourcePattern pattern, AclRule rule);

  /** Stores the groups a user belongs to. */
  void putGroups(KafkaPrincipal user, Set<KafkaPrincipal> groups);
}
