/*
 * Flat JSON view of a single iam/v2 binding whose public fields carry all six properties,
 * including the version and kind that V2RoleBinding keeps as constants. of copies a V2RoleBinding
 * in, and getV2RoleBinding rebuilds one from the four stored fields. equals and hashCode are
 * defined through that rebuilt binding, with equals also comparing the version.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** One role binding as the iam/v2 API answers it. */
public class V2SingleRoleBindingResponse {
  @JsonProperty("api_version")
  public final String apiVersion;
  @JsonProperty("kind")
  public final String kind;
  @JsonProperty("id")
  public final String id;
  @JsonProperty("principal")
  public final String principal;
  @JsonProperty("role_name")
  public final String roleName;
  @JsonProperty("crn_pattern")
  public final String crnPattern;

  @JsonCreator
  public V2SingleRoleBindingResponse(@JsonProperty("api_version") String apiVersion,
                                     @JsonProperty("kind") String kind,
                                     @JsonProperty("id") String id,
                                     @JsonProperty("principal") String principal,
                                     @JsonProperty("role_name") String roleName,
                                     @JsonProperty("crn_pattern") String crnPattern) {
    this.apiVersion = apiVersion;
    this.kind = kind;
    this.id = id;
    this.principal = principal;
    this.roleName = roleName;
    this.crnPattern = crnPattern;
  }

  public static V2SingleRoleBindingResponse of(V2RoleBinding binding) {
    // The kind comes from the binding's getter, which always returns the same value.
    return new V2SingleRoleBindingResponse(V2RoleBinding.API_VERSION, binding.getKind(),
        binding.getId(), binding.getPrincipal(), binding.getRoleName(), binding.getCrnPattern());
  }

  /**
   * JsonIgnore keeps this derived binding out of the JSON, so it does not show up as an extra
   * property.
   */
  @JsonIgnore
  public V2RoleBinding getV2RoleBinding() {
    // Builds a new object on each call, and the version and kind are dropped.
    return new V2RoleBinding(id, principal, roleName, crnPattern);
  }

  @Override
  public boolean equals(Object o) {
    // The kind is not compared, so two responses that differ only in kind are equal.
    return o instanceof V2SingleRoleBindingResponse
        && getV2RoleBinding().equals(((V2SingleRoleBindingResponse) o).getV2RoleBinding())
        && Objects.equals(apiVersion, ((V2SingleRoleBindingResponse) o).apiVersion);
  }

  @Override
  public int hashCode() {
    // Hashing only the four binding fields stays consistent with equals, because equal responses
    // always share those fields.
    return getV2RoleBinding().hashCode();
  }
}
