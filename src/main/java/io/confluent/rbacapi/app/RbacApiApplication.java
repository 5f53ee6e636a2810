/*
 * Assembles the Metadata Service as a Jersey application. One RoleBindingService, built from the
 * store and the parsed super users, is shared by the v1, v2 and metadata resources. The cloud
 * role-binding resource gets its own service over the same store and super users, reusing that
 * service's validator. The host supplies the cluster id through onUpdate, and only the broker
 * cluster registry setting can be changed later through reconfigure.
 */
package io.confluent.rbacapi.app;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.auth.AuthenticationFilter;
import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJerseyExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.resources.MetadataResource;
import io.confluent.rbacapi.resources.SwaggerUiResource;
import io.confluent.rbacapi.jackson.KafkaAclModule;
import io.confluent.rbacapi.resources.v1.AclResource;
import io.confluent.rbacapi.resources.v1.AuthorizeResource;
import io.confluent.rbacapi.resources.v1.RoleBindingsResource;
import io.confluent.rbacapi.resources.v1.RolesResource;
import io.confluent.rbacapi.resources.v1.TokenResource;
import io.confluent.rbacapi.resources.v2.CloudRoleBindingsResource;
import io.confluent.rbacapi.resources.v2.V2RbacResource;
import io.confluent.rbacapi.services.CloudRoleBindingService;
import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacapi.services.RoleBindingService;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ext.ContextResolver;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.ClusterResourceListener;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The Metadata Service: the REST application its host serves, built on the host's authorizer,
 * store, token provider, user store and admin client.
 */
public class RbacApiApplication extends ResourceConfig
    implements Reconfigurable, ClusterResourceListener {
  private final ClusterRegistryService clusterRegistryService;
  private final RoleBindingService roleBindingService;

  public RbacApiApplication(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                            JwtProvider jwtProvider, AuthenticateCallbackHandler callbackHandler,
                            ConfluentAdmin admin) {
    this(config, authorizer, authStore, jwtProvider, callbackHandler, admin,
        new CloudFeatureConfigurationService());
  }

  public RbacApiApplication(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                            JwtProvider jwtProvider, AuthenticateCallbackHandler callbackHandler,
                            ConfluentAdmin admin, FeatureConfigurationService features) {
    // The registry is parsed from the configured JSON. The admin client may be null, as when
    // CCRbac builds the application.
    clusterRegistryService = new ClusterRegistryService(
        config.getString(ClusterRegistryService.CLUSTER_REGISTRY_CONFIG), admin);
    // Super users are parsed once and shared by both role-binding services.
    Set<KafkaPrincipal> superUsers =
        EmbeddedAuthorizer.superUsers(config.getString(RbacApiAppConfig.SUPER_USERS));
    roleBindingService = new RoleBindingService(authStore, superUsers);

    // Jackson's own exception mappers are left out, so the Mds Jackson mappers registered in
    // registerExceptionMappers handle parse and processing errors.
    register(JacksonFeature.withoutExceptionMappers());
    // A single ObjectMapper, with the Kafka ACL module, is returned for every type.
    register(new ContextResolver<ObjectMapper>() {
      private final ObjectMapper mapper = new ObjectMapper().registerModule(new KafkaAclModule());

      @Override
      public ObjectMapper getContext(Class<?> type) {
        return mapper;
      }
    });
    register(new AuthenticationFilter(config.getString(RbacApiAppConfig.AUTHENTICATION_METHOD),
        callbackHandler, jwtProvider));
    register(new TokenResource(jwtProvider));
    register(new RolesResource(authStore.authCache().rbacRoles()));
    register(new RoleBindingsResource(roleBindingService));
    register(new AclResource(roleBindingService));
    register(new AuthorizeResource(authorizer, roleBindingService));
    register(new V2RbacResource(roleBindingService, authStore.authCache(), authorizer, features));
    // The cloud service reuses roleBindingService's validator, so both APIs apply the same binding
    // checks.
    register(new CloudRoleBindingsResource(
        new CloudRoleBindingService(authStore, superUsers, roleBindingService.validator())));
    register(new MetadataResource(roleBindingService,
        config.getList(RbacApiAppConfig.SCHEMA_REGISTRY_URL)));
    if (config.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE)) {
      register(SwaggerUiResource.class);
    }
    // The RestConfig holds only the base definition's defaults, not the host's settings.
    registerExceptionMappers(new RestConfig(RestConfig.baseConfigDef()));
  }

  private void registerExceptionMappers(RestConfig restConfig) {
    // The same uncaught-exception mapper is also handed to KafkaExecutionExceptionMapper.
    MdsUncaughtExceptionMapper uncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
    register(uncaughtExceptionMapper);
    register(new TimeoutExceptionMapper());
    register(new Mds400ExceptionMapper());
    register(new MdsJerseyExceptionMapper());
    register(new MdsJacksonParseErrorMapper());
    register(new MdsJacksonProcessingErrorMapper());
    register(new KafkaApiExceptionMapper(restConfig));
    register(new KafkaExecutionExceptionMapper(restConfig, uncaughtExceptionMapper));
  }

  /** The host tells the metadata cluster's id. */
  @Override
  public void onUpdate(ClusterResource clusterResource) {
    // Forwards the cluster id to the role binding service. CCRbac calls this right after building
    // the application, with its fixed id.
    roleBindingService.metadataClusterId(clusterResource.clusterId());
  }

  public ClusterRegistryService getClusterRegistryService() {
    return clusterRegistryService;
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    // Only the broker cluster registry key can be changed at runtime. It is a different constant
    // from the registry key read at construction.
    return Collections.singleton(ClusterRegistryService.BROKER_CLUSTER_REGISTRY_CONFIG);
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) {
    // A missing key is passed to parse as null. Validation is only the parse; the running registry
    // is unchanged until reconfigure.
    Object registry = configs.get(ClusterRegistryService.BROKER_CLUSTER_REGISTRY_CONFIG);
    ClusterRegistryService.parse(registry == null ? null : registry.toString());
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    clusterRegistryService.reconfigure(configs);
  }

  /**
   * Does nothing, because all settings come in through the constructor.
   */
  @Override
  public void configure(Map<String, ?> configs) {
  }
}
