/*
 * Retrofit interface for the v2 calls on roles, role bindings, authorization and health, all
 * resolved relative to the base URL set by V2RbacRetrofitFactory or V1RbacRetrofitFactory. Each
 * method returns an unexecuted Call, and the caller chooses between execute() and enqueue().
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.rbac.Role;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The Metadata Service's v2 API under /security/v2alpha1. */
public interface V2RbacRestApi {

  @GET("security/v2alpha1/roleNames")
  Call<List<String>> getRoleNames();

  /**
   * The single namespace string goes out as one query parameter. A null value is left out of the
   * URL, so the request is then the same as the one the no-argument overload sends.
   */
  @GET("security/v2alpha1/roleNames")
  Call<List<String>> getRoleNames(@Query("namespace") String namespaces);

  @GET("security/v2alpha1/roles")
  Call<List<Role>> getRoles();

  @GET("security/v2alpha1/roles")
  Call<List<Role>> getRoles(@Query("namespace") String namespaces);

  @GET("security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName);

  /**
   * The principal and role name become encoded path segments, and the scope travels as the JSON
   * request body.
   */
  @POST("security/v2alpha1/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
                                        @Path("roleName") String roleName,
                                        @Body MdsScope scope);

  /**
   * The request id goes in the X-Request-ID header, which Retrofit omits when the value is null.
   * The actions to check are sent in the body of a PUT.
   */
  @PUT("security/v2alpha1/authorize")
  Call<List<AuthorizeResult>> authorize(@Header("X-Request-ID") String requestId,
                                        @Body AuthorizeRequest request);

  /**
   * The health response deserializes into the AuthCache.Result type, through the Jackson converter
   * set up by the factory.
   */
  @GET("security/v2alpha1/health")
  Call<AuthCache.Result> healthcheck();
}
