package io.confluent.security.auth.client.rest.entities;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBinding;

/** An ACL binding to create in a scope. */
public class CreateAclRequest {
  public final Scope scope;
  public final AclBinding aclBinding;

  public CreateAclRequest(Scope scope, AclBinding aclBinding) {
    this.scope = scope;
    this.aclBinding = aclBinding;
  }
}
