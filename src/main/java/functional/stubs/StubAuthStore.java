/*
 * Serves as the role-binding store for the stub host. Each write is forwarded straight to the
 * in-memory DefaultAuthCache it was given, and authCache returns that same cache, so readers see
 * every write as soon as it is made. No other state is kept.
 */
package functional.stubs;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.DefaultAuthCache;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RoleBinding;

import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The stub host's store: always the leader, its writes go straight into its in-memory cache. */
public class StubAuthStore implements AuthStore {
  /**
   * The constructor casts the given AuthCache to DefaultAuthCache. Passing any other cache type
   * throws ClassCastException at construction.
   */
  private final DefaultAuthCache authCache;

  public StubAuthStore(AuthCache authCache, LeaderConfig leaderConfig) {
    this.authCache = (DefaultAuthCache) authCache;
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public void putRoleBinding(RoleBinding binding) {
    authCache.put(binding);
  }

  @Override
  public void addAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    authCache.addAclRule(scope, pattern, rule);
  }

  @Override
  public void removeAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    authCache.removeAclRule(scope, pattern, rule);
  }

  @Override
  public void putGroups(KafkaPrincipal user, Set<KafkaPrincipal> groups) {
    authCache.putGroups(user, groups);
  }

  @Override
  public void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    authCache.remove(principal, role, scope);
  }
}
