package io.confluent.security.authorizer;

import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The authorizer of the brokers and of the Metadata Service: super users may do anything, others
 * what the ACLs of the action's scope and the role bindings at that scope or above give them or
 * their groups.
 */
public class EmbeddedAuthorizer implements Authorizer {
  private final AuthCache authCache;
  private final Set<KafkaPrincipal> superUsers;
  private volatile ConfluentAuditLogProvider auditLogProvider;

  public EmbeddedAuthorizer(AuthCache authCache, Set<KafkaPrincipal> superUsers) {
    this.authCache = authCache;
    this.superUsers = superUsers;
  }

  /** The principals of a super.users value: "User:a;User:b". */
  public static Set<KafkaPrincipal> superUsers(String superUsers) {
    return Arrays.stream(superUsers == null ? new String[0] : superUsers.split(";"))
        .map(String::trim)
        .filter(user -> !user.isEmpty())
        .map(SecurityUtils::parseKafkaPrincipal)
        .collect(Collectors.toSet());
  }

  public ConfluentAuditLogProvider auditLogProvider() {
    return auditLogProvider;
  }

  /** Where each authorization is then audited. */
  public void auditLogProvider(ConfluentAuditLogProvider auditLogProvider) {
    this.auditLogProvider = auditLogProvider;
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions) {
    return authorize(principal, host, actions, null);
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions, String requestId) {
    return actions.stream().map(action -> {
      Decision decision = authorize(principal, host, action);
      if (auditLogProvider != null) {
        RoleBinding binding = decision.binding;
        auditLogProvider.logAuthorization(requestId, principal, action, decision.granted,
            binding == null ? null : binding.role(), binding == null ? null : binding.scope());
      }
      return decision.granted ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED;
    }).collect(Collectors.toList());
  }

  /** Super users may; a matching DENY ACL refuses; else a matching ALLOW ACL or role binding. */
  private Decision authorize(KafkaPrincipal principal, String host, Action action) {
    if (superUsers.contains(principal)) {
      return new Decision(true, null);
    }
    Set<KafkaPrincipal> principals = AuthCache.principalAndGroups(authCache, principal);
    List<AclRule> acls = authCache.aclRules(action.scope()).entrySet().stream()
        .filter(e -> e.getKey().matches(action.resourcePattern()))
        .flatMap(e -> e.getValue().stream())
        .filter(rule -> rule.matches(principals, host, action.operation()))
        .collect(Collectors.toList());
    if (acls.stream().anyMatch(rule -> rule.permissionType() == PermissionType.DENY)) {
      return new Decision(false, null);
    }
    if (!acls.isEmpty()) {
      return new Decision(true, null);
    }
    RbacRoles rbacRoles = authCache.rbacRoles();
    Optional<RoleBinding> binding = authCache.rbacRoleBindings(action.scope().scopeAndAncestors())
        .stream()
        .filter(b -> principals.contains(b.principal()))
        .filter(b -> rbacRoles.allows(b, action.resourcePattern(), action.operation()))
        .findFirst();
    return new Decision(binding.isPresent(), binding.orElse(null));
  }

  /** Whether an action is granted, and by which role binding if one. */
  private static class Decision {
    private final boolean granted;
    private final RoleBinding binding;

    Decision(boolean granted, RoleBinding binding) {
      this.granted = granted;
      this.binding = binding;
    }
  }
}
