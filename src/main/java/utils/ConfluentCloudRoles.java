package utils;

import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The roles of the cloud policy in the order the roles endpoint lists them, for role tests. */
public class ConfluentCloudRoles {
  /** Display names: the public roles first, then every other role of cloud_rbac_roles.json. */
  public static final List<String> ORDERED_ROLES = Collections.unmodifiableList(Arrays.asList(
      "OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin", "MetricsViewer",
      "SystemAdmin", "ClusterAdmin",
      "CCloudRoleBindingAdmin", "CCloudTopicRoleBindingAdmin", "CCloudGroupRoleBindingAdmin",
      "CCloudInternalRoleBindingAdmin", "CCloudRoleBindingViewer", "CCloudHealthChecker",
      "Operator", "ResourceOwner", "DeveloperRead", "DeveloperWrite", "DeveloperManage",
      "DataDiscovery", "DataSteward", "StreamShareRead"));

  /** By position in ORDERED_ROLES, unlisted roles after the listed ones, then by name: -1, 0 or 1. */
  public static final Comparator<Role> comparator = (role1, role2) -> {
    int byOrder = Integer.compare(position(role1), position(role2));
    return byOrder != 0 ? Integer.signum(byOrder) : Integer.signum(role1.name().compareTo(role2.name()));
  };

  private static int position(Role role) {
    int index = ORDERED_ROLES.indexOf(role.displayName());
    return index < 0 ? Integer.MAX_VALUE : index;
  }

  private ConfluentCloudRoles() {
  }
}
