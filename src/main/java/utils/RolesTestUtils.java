package utils;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

/** Roles of the default policy, and resource owners bound above the cluster, for role tests. */
public class RolesTestUtils {
  private static final RbacRoles DEFAULT_ROLES = RbacRoles.loadDefaultPolicy(false);

  public static final Role SYSTEM_ADMIN_ROLE = DEFAULT_ROLES.role("SystemAdmin");
  public static final Role SECURITY_ADMIN_ROLE = DEFAULT_ROLES.role("SecurityAdmin");
  public static final Role CLUSTER_ADMIN_ROLE = DEFAULT_ROLES.role("ClusterAdmin");
  public static final Role RESOURCE_OWNER_ROLE = DEFAULT_ROLES.role("ResourceOwner");
  public static final Role DEVELOPER_READ_ROLE = DEFAULT_ROLES.role("DeveloperRead");
  public static final Role ORG_RESOURCE_OWNER_ROLE =
      resourceOwnerAt("OrganizationResourceOwner", "organization");
  public static final Role ENV_RESOURCE_OWNER_ROLE =
      resourceOwnerAt("EnvironmentResourceOwner", "environment");

  private static Role resourceOwnerAt(String name, String bindingScope) {
    AccessPolicy policy = new AccessPolicy(bindingScope, true,
        RESOURCE_OWNER_ROLE.accessPolicy("cluster").allowedOperations());
    return new Role(name, name, "public", false, policy, null);
  }
}
