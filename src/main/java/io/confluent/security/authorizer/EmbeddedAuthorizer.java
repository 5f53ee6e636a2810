package io.confluent.security.authorizer;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.rbac.RbacRoles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The authorizer of the brokers and of the Metadata Service: super users may do anything,
 * others what the role bindings of the cache give them at the action's scope or above it.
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
        .map(action -> authorize(principal, action) ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }

  private boolean authorize(KafkaPrincipal principal, Action action) {
    if (superUsers.contains(principal)) {
      return true;
    }
    RbacRoles rbacRoles = authCache.rbacRoles();
    Set<KafkaPrincipal> principals = new HashSet<>(authCache.groups(principal));
    principals.add(principal);
    return authCache.rbacRoleBindings(action.scope().scopeAndAncestors()).stream()
        .filter(binding -> principals.contains(binding.principal()))
        .anyMatch(binding ->
            rbacRoles.allows(binding, action.resourcePattern(), action.operation()));
  }
}
