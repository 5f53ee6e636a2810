/*
 * Read-only JAX-RS endpoints over the loaded RBAC roles. They list the sorted role names, return
 * all roles, or return one role by name, with a 404 when the name is unknown.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
public class RolesResource {
  private final RbacRoles rbacRoles;

  public RolesResource(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  @GET
  @Path("roleNames")
  public List<String> roleNames() {
    // Sorted here, so clients get names in alphabetical order whatever order the roles collection
    // has.
    return rbacRoles.roles().stream().map(Role::name).sorted().collect(Collectors.toList());
  }

  @GET
  @Path("roles")
  public Collection<Role> roles() {
    return rbacRoles.roles();
  }

  @GET
  @Path("roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName) {
    Role role = rbacRoles.role(roleName);
    if (role == null) {
      // NotFoundException yields a 404 whose message names the missing role.
      throw new NotFoundException("No role " + roleName);
    }
    return role;
  }
}
