/*
 * Immutable iam/v2 role binding carried as JSON with snake_case names. Jackson builds it from id,
 * principal, role_name and crn_pattern only. api_version and kind are ignored on input but written
 * on output from constant getters, and null fields are left out. equals, hashCode and toString use
 * the four stored fields.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A role binding of the iam/v2 API: a principal's role on the resources of a CRN pattern. */
@JsonIgnoreProperties(value = {"api_version", "kind"}, allowGetters = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class V2RoleBinding {
  // V2SingleRoleBindingResponse.of uses this same constant, so both classes report the same
  // version.
  public static final String API_VERSION = "iam/v2";

  private final String id;
  private final String principal;
  private final String roleName;
  private final String crnPattern;

  @JsonCreator
  public V2RoleBinding(@JsonProperty("id") String id, @JsonProperty("principal") String principal,
                       @JsonProperty("role_name") String roleName,
                       @JsonProperty("crn_pattern") String crnPattern) {
    this.id = id;
    this.principal = principal;
    this.roleName = roleName;
    this.crnPattern = crnPattern;
  }

  @JsonProperty("api_version")
  public String getApiVersion() {
    return API_VERSION;
  }

  @JsonProperty("kind")
  public String getKind() {
    // The kind is constant, so every instance writes the same kind whatever the input said.
    return "RoleBinding";
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("principal")
  public String getPrincipal() {
    return principal;
  }

  @JsonProperty("role_name")
  public String getRoleName() {
    return roleName;
  }

  @JsonProperty("crn_pattern")
  public String getCrnPattern() {
    return crnPattern;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof V2RoleBinding)) {
      return false;
    }
    V2RoleBinding that = (V2RoleBinding) o;
    // Version and kind are constants, so comparing the four stored fields is enough.
    return Objects.equals(id, that.id) && Objects.equals(principal, that.principal)
        && Objects.equals(roleName, that.roleName) && Objects.equals(crnPattern, that.crnPattern);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, principal, roleName, crnPattern);
  }

  @Override
  public String toString() {
    // Joins the fields with colons: id "b1", principal "u", role "r" and pattern "c" give
    // "b1:u:r:c". A null field prints as "null".
    return id + ":" + principal + ":" + roleName + ":" + crnPattern;
  }
}
