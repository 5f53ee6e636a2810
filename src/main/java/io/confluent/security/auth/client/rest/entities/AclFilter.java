package io.confluent.security.auth.client.rest.entities;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBindingFilter;

/** The ACLs of a scope that match a Kafka ACL binding filter. */
public class AclFilter {
  public final Scope scope;
  public final AclBindingFilter aclBindingFilter;

  public AclFilter(Scope scope, AclBindingFilter aclBindingFilter) {
    this.scope = scope;
    this.aclBindingFilter = aclBindingFilter;
  }
}
