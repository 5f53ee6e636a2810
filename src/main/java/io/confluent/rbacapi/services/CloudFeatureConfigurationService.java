package io.confluent.rbacapi.services;

/** The cloud's limits: a thousand bindings a scope, five hundred a cluster, not enforced here. */
public class CloudFeatureConfigurationService implements FeatureConfigurationService {

  @Override
  public boolean isRbacLimitsEnable() {
    return false;
  }

  @Override
  public int organizationRoleBindingLimit(String organization) {
    return 1000;
  }

  @Override
  public int orgEnvRoleBindingLimits(String environment) {
    return 1000;
  }

  @Override
  public int cloudClusterRoleBindingLimits(String cloudCluster) {
    return 500;
  }
}
