package io.confluent.security.authorizer;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RbacRoles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The authorizer of the brokers and of the Metadata Service: super users may do anything, others
 * what the ACLs of the action's scope and the role bindings at that scope or above give them or
 * their groups.
 */
public class EmbeddedAuthorizer implements Authorizer {
  private final AuthCache authCache;
  private final Set<KafkaPrincipal> superUsers;

  public EmbeddedAuthorizer(AuthCache authCache, Set<KafkaPrincipal> superUsers) {
    this.authCache = authCache;
    this.superUsers = superUsers;
  }

  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions) {
    return actions.stream()
        .map(action -> authorize(principal, host, action) ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }

  /** Super users may; a matching DENY ACL refuses; else a matching ALLOW ACL or role binding. */
  private boolean authorize(KafkaPrincipal principal, String host, Action action) {
    if (superUsers.contains(principal)) {
      return true;
    }
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    List<AclRule> acls = authCache.aclRules(action.scope()).entrySet().stream()
        .filter(e -> e.getKey().matches(action.resourcePattern()))
        .flatMap(e -> e.getValue().stream())
        .filter(rule -> rule.matches(principals, host, action.operation()))
        .collect(Collectors.toList());
    if (acls.stream().anyMatch(rule -> rule.permissionType() == PermissionType.DENY)) {
      return false;
    }
    RbacRoles rbacRoles = authCache.rbacRoles();
    return !acls.isEmpty() || authCache.rbacRoleBindings(action.scope().scopeAndAncestors()).stream()
        .filter(binding -> principals.contains(binding.principal()))
        .anyMatch(binding ->
            rbacRoles.allows(binding, action.resourcePattern(), action.operation()));
  }
}
