/*
 * Declares a Retrofit client for the v1 API. Each method builds one HTTP call from its path
 * segments, query and JSON body, and nothing is sent until the returned Call is executed or
 * enqueued. The role binding, ACL, authorize and token methods line up with RoleBindingsResource,
 * AclResource, AuthorizeResource and TokenResource. Paths carry no leading slash, so Retrofit
 * resolves them against a base URL that must end in a slash.
 */
package io.confluent.rbacapi.retrofit.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The Metadata Service's v1 API under /security/1.0. */
public interface V1RbacRestApi {

  @GET("security/1.0/roleNames")
  Call<List<String>> getRoleNames();

  /**
   * Each role is read as a V1Role, which keeps only its name.
   */
  @GET("security/1.0/roles")
  Call<List<V1Role>> getRoles();

  @GET("security/1.0/roles/{roleName}")
  Call<V1Role> getRole(@Path("roleName") String roleName);

  /**
   * The server handler produces text/plain, so reading it as a String needs a converter on the
   * Retrofit instance that handles plain text bodies.
   */
  @GET("security/1.0/metadataClusterId")
  Call<String> getMetadataClusterId();

  /**
   * Call<Void> because the server answers these writes with no body; success shows only as a 2xx
   * status.
   */
  @POST("security/1.0/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
                                        @Path("roleName") String roleName,
                                        @Body MdsScope scope);

  @HTTP(method = "DELETE", path = "security/1.0/principals/{principal}/roles/{roleName}", hasBody = true)
  Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
                                    @Path("roleName") String roleName,
                                    @Body MdsScope scope);

  @POST("security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(@Path("principal") String principal,
                                          @Path("roleName") String roleName,
                                          @Body ResourcesRequest request);

  @HTTP(method = "DELETE", path = "security/1.0/principals/{principal}/roles/{roleName}/bindings",
      hasBody = true)
  Call<Void> removeRoleResourcesForPrinpipal(@Path("principal") String principal,
                                             @Path("roleName") String roleName,
                                             @Body ResourcesRequest request);

  /**
   * The lookups are POST because the scope travels in the body, as on the server.
   */
  @POST("security/1.0/lookup/principals/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal,
                                              @Body MdsScope scope);

  @POST("security/1.0/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(@Path("principal") String principal,
                                                           @Path("roleName") String roleName,
                                                           @Body MdsScope scope);

  @POST("security/1.0/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
      @Path("principal") String principal, @Body MdsScope scope);

  @POST("security/1.0/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(@Path("roleName") String roleName,
                                           @Body MdsScope scope);

  /**
   * Retrofit URL-encodes resourceType and resourceName as path segments.
   */
  @POST("security/1.0/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
                                                     @Path("resourceType") String resourceType,
                                                     @Path("resourceName") String resourceName,
                                                     @Body MdsScope scope);

  @POST("security/1.0/lookup/rolebindings/principal/{principal}")
  Call<ScopeRoleBindingMapping> rolebindingsForPrincipalInScope(
      @Path("principal") String principal, @Body MdsScope scope);

  /**
   * A null clusterType leaves the query parameter out, and the server then receives null.
   */
  @GET("security/1.0/lookup/managed/clusters/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(
      @Path("principal") String principal, @Query("clusterType") ClusterType clusterType);

  /**
   * On a non-2xx reply the body is an ErrorResponse, read from the response's error body rather
   * than as the result; e.g. 400 "No actions to authorize" when the action list is missing.
   */
  @PUT("security/1.0/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest request);

  @POST("security/1.0/acls")
  Call<Void> createAcls(@Body CreateAclRequest request);

  @HTTP(method = "DELETE", path = "security/1.0/acls", hasBody = true)
  Call<List<AclBinding>> deleteAcls(@Body AclFilter filter);

  @POST("security/1.0/acls:search")
  Call<List<AclBinding>> describeAcls(@Body AclFilter filter);

  /**
   * The server answers 404 when it cannot issue tokens.
   */
  @GET("security/1.0/authenticate")
  Call<AuthenticationResponse> issueToken();
}
