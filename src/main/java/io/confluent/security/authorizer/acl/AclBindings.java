/*
 * Static helpers translate between Kafka's AclBinding and the store's pairs of resource pattern
 * and ACL rule for one scope. describe reads the cache, while create and delete write through the
 * store. delete calls describe to find the rules it will remove.
 */
package io.confluent.security.authorizer.acl;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;

/** The ACLs of a scope as Kafka's AclBindings, kept in the store by whoever manages them. */
public class AclBindings {

  public static List<AclBinding> describe(AuthCache authCache, Scope scope, AclBindingFilter filter) {
    List<AclBinding> bindings = new ArrayList<>();
    // Each rule under each pattern becomes one binding, and the filter is tested on that Kafka
    // form.
    for (Map.Entry<ResourcePattern, Set<AclRule>> acls : authCache.aclRules(scope).entrySet()) {
      for (AclRule rule : acls.getValue()) {
        AclBinding binding = new AclBinding(ResourcePattern.to(acls.getKey()), rule.toAccessControlEntry());
        if (filter.matches(binding)) {
          bindings.add(binding);
        }
      }
    }
    return bindings;
  }

  public static void create(AuthStore authStore, Scope scope, AclBinding binding) {
    authStore.addAclRule(scope, ResourcePattern.from(binding.pattern()),
        AclRule.from(binding.entry()));
  }

  /** Deletes the ACLs of the scope that match the filter, and tells which they were. */
  public static List<AclBinding> delete(AuthStore authStore, Scope scope, AclBindingFilter filter) {
    // The list is collected before any removal, so the returned list is what matched, even though
    // the cache then changes.
    List<AclBinding> deleted = describe(authStore.authCache(), scope, filter);
    for (AclBinding binding : deleted) {
      authStore.removeAclRule(scope, ResourcePattern.from(binding.pattern()),
          AclRule.from(binding.entry()));
    }
    return deleted;
  }
}
