package io.confluent.security.auth.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** What authorization reads: the roles, the role bindings, the ACLs and the users' groups. */
public interface AuthCache {

  RbacRoles rbacRoles();

  /** The role bindings made at any of the given scopes. */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);

  /** Every role binding. */
  Set<RoleBinding> rbacRoleBindings();

  /** The role bindings of the principal at every scope. */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  /** The ACLs of exactly this scope, by resource pattern. */
  Map<ResourcePattern, Set<AclRule>> aclRules(Scope scope);

  /** The groups the user belongs to. */
  Set<KafkaPrincipal> groups(KafkaPrincipal user);

  /** The principal and the groups the cache says it belongs to. */
  static Set<KafkaPrincipal> principalAndGroups(AuthCache authCache, KafkaPrincipal principal) {
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    return principals;
  }

  /** Whether the cache holds what its store has. */
  Result health();

  /** The body of a health check. */
  class Result {
    private final boolean healthy;

    @JsonCreator
    public Result(@JsonProperty("healthy") boolean healthy) {
      this.healthy = healthy;
    }

    @JsonProperty("healthy")
    public boolean isHealthy() {
      return healthy;
    }
  }
}
