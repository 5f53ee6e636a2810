package io.confluent.rbacapi.services;

/** Limits of the cloud service: how many role bindings an organization, environment and cluster hold. */
public interface FeatureConfigurationService {

  boolean isRbacLimitsEnable();

  int organizationRoleBindingLimit(String organization);

  int orgEnvRoleBindingLimits(String environment);

  int cloudClusterRoleBindingLimits(String cloudCluster);
}
