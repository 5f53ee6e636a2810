/*
 * A scope plus one Kafka ACL binding; Jackson builds it through the annotated constructor from the
 * JSON fields scope and aclBinding.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBinding;

/** An ACL binding to create in a scope. */
public class CreateAclRequest {
  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final AclBinding aclBinding;

  @JsonCreator
  public CreateAclRequest(@JsonProperty("scope") Scope scope,
      @JsonProperty("aclBinding") AclBinding aclBinding) {
    this.scope = scope;
    this.aclBinding = aclBinding;
  }
}
