/*
 * Collects a caller's cluster-level and resource-level role bindings, grouped per principal. Each
 * binding is flagged as manageable or not. The add methods create a principal's list on first use,
 * and the getters hand out the live maps. Both nested value classes base equality on all their
 * fields.
 */
package io.confluent.rbacapi.entities;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The role bindings of a scope that a caller may see, each marked with whether it may change them. */
public class ManagedRoleBindings {
  /**
   * LinkedHashMap keeps principals in the order they were first added, and each principal's list
   * keeps the order bindings were added, so the output order is stable.
   */
  private final Map<KafkaPrincipal, List<ManagedClusterBinding>> clusterRoleBindings =
      new LinkedHashMap<>();
  private final Map<KafkaPrincipal, List<ManagedResourceBinding>> resourceRoleBindings =
      new LinkedHashMap<>();

  public void addClusterBinding(KafkaPrincipal principal, ManagedClusterBinding binding) {
    // Duplicates are not removed: adding the same binding twice lists it twice under that
    // principal.
    clusterRoleBindings.computeIfAbsent(principal, p -> new ArrayList<>()).add(binding);
  }

  public void addResourceBinding(KafkaPrincipal principal, ManagedResourceBinding binding) {
    resourceRoleBindings.computeIfAbsent(principal, p -> new ArrayList<>()).add(binding);
  }

  public Map<KafkaPrincipal, List<ManagedClusterBinding>> getClusterRoleBindings() {
    // Returns the internal map itself, so any change the caller makes shows up here.
    return clusterRoleBindings;
  }

  public Map<KafkaPrincipal, List<ManagedResourceBinding>> getResourceRoleBindings() {
    return resourceRoleBindings;
  }

  /**
   * A role bound at cluster level with no resource. Two bindings are equal when both the role name
   * and the flag match.
   */
  public static class ManagedClusterBinding {
    private final String roleName;
    private final boolean manageable;

    public ManagedClusterBinding(String roleName, boolean manageable) {
      this.roleName = roleName;
      this.manageable = manageable;
    }

    @Override
    public boolean equals(Object o) {
      // The instanceof check makes null and objects of other types unequal.
      if (!(o instanceof ManagedClusterBinding)) {
        return false;
      }
      ManagedClusterBinding that = (ManagedClusterBinding) o;
      return manageable == that.manageable && Objects.equals(roleName, that.roleName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(roleName, manageable);
    }

    @Override
    public String toString() {
      // Role R gives "R (manageable)" when manageable and "R" otherwise.
      return roleName + (manageable ? " (manageable)" : "");
    }
  }

  /**
   * A role bound to one resource pattern. Equality covers the role, the pattern and the flag, so
   * the same role on two patterns gives two distinct bindings.
   */
  public static class ManagedResourceBinding {
    private final String roleName;
    private final ResourcePattern resourcePattern;
    private final boolean manageable;

    public ManagedResourceBinding(String roleName, ResourcePattern resourcePattern,
                                  boolean manageable) {
      this.roleName = roleName;
      this.resourcePattern = resourcePattern;
      this.manageable = manageable;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ManagedResourceBinding)) {
        return false;
      }
      ManagedResourceBinding that = (ManagedResourceBinding) o;
      return manageable == that.manageable && Objects.equals(roleName, that.roleName)
          && Objects.equals(resourcePattern, that.resourcePattern);
    }

    @Override
    public int hashCode() {
      return Objects.hash(roleName, resourcePattern, manageable);
    }

    @Override
    public String toString() {
      // Gives "R on P (manageable)", where P is printed by the pattern's own toString.
      return roleName + " on " + resourcePattern + (manageable ? " (manageable)" : "");
    }
  }
}
