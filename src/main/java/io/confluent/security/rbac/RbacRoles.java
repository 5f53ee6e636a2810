package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The roles of a policy and the tree of scopes they bind at (root, organization, ...). */
public class RbacRoles {
  static final String DEFAULT_POLICY = "/default_rbac_roles.json";
  static final String CLOUD_POLICY = "/cloud_rbac_roles.json";

  private final Map<String, Role> roles = new LinkedHashMap<>();
  private final LinkedHashMap<String, Object> bindingScopes;

  @JsonCreator
  public RbacRoles(@JsonProperty("roles") List<Role> roles,
                   @JsonProperty("bindingScopes") LinkedHashMap<String, Object> bindingScopes) {
    roles.forEach(role -> this.roles.put(role.name(), role));
    this.bindingScopes = bindingScopes;
  }

  public static RbacRoles loadDefaultPolicy(boolean isConfluentCloud) {
    return load(isConfluentCloud ? CLOUD_POLICY : DEFAULT_POLICY);
  }

  static RbacRoles load(String resource) {
    try (InputStream in = RbacRoles.class.getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalStateException("RBAC policy not found: " + resource);
      }
      return new ObjectMapper().readValue(in, RbacRoles.class);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not load RBAC policy " + resource, e);
    }
  }

  public Role role(String name) {
    return roles.get(name);
  }

  public Collection<Role> roles() {
    return Collections.unmodifiableCollection(roles.values());
  }

  public Map<String, Object> bindingScopes() {
    return bindingScopes;
  }
}
