package io.confluent.rbacapi.services;

/** The cloud's limits: off by default; when on, a thousand bindings a scope, five hundred a cluster. */
public class CloudFeatureConfigurationService implements FeatureConfigurationService {
  private final boolean rbacLimitsEnabled;

  public CloudFeatureConfigurationService() {
    this(false);
  }

  public CloudFeatureConfigurationService(boolean rbacLimitsEnabled) {
    this.rbacLimitsEnabled = rbacLimitsEnabled;
  }

  @Override
  public boolean isRbacLimitsEnable() {
    return rbacLimitsEnabled;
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
