/*
 * Retrofit interface for the role-binding collection: one call lists bindings with query filters,
 * and the others get, create and delete one binding by id. Each method returns an unexecuted Call,
 * and the client comes from V2CloudRbacRoleBindingRestRetrofitFactory, which points it at a host
 * and port with basic authentication.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.V2ListRoleBindingResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The cloud service's role bindings under /iam/v2/role-bindings. */
public interface V2CloudRbacRoleBindingRestApi {

  @GET("iam/v2/role-bindings")
  Call<V2ListRoleBindingResponse> listRoleBindings(@Query("principal") String principal,
                                                   @Query("role_name") String roleName,
                                                   @Query("crn_pattern") String crnPattern,
                                                   @Query("page_size") Integer pageSize,
                                                   @Query("page_token") String pageToken);

  /**
   * The id goes into the path as a single encoded segment. CloudRoleBindingService expects it in
   * the form "rb-" followed by letters and digits.
   */
  @GET("iam/v2/role-bindings/{id}")
  Call<V2SingleRoleBindingResponse> getRoleBinding(@Path("id") String id);

  @POST("iam/v2/role-bindings")
  Call<V2SingleRoleBindingResponse> createRoleBinding(@Body V2RoleBinding roleBinding);

  @DELETE("iam/v2/role-bindings/{id}")
  Call<V2SingleRoleBindingResponse> deleteRoleBindingById(@Path("id") String id);
}
