package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;

/** Builds clients of the iam/v2 role bindings that log in with the user name as password. */
public class V2CloudRbacRoleBindingRestRetrofitFactory {

  public static V2CloudRbacRoleBindingRestApi build(String host, int port, String user) {
    return V1RbacRetrofitFactory.build(host + ":" + port,
        V1RbacRetrofitFactory.basicAuthClient(user, user), V2CloudRbacRoleBindingRestApi.class);
  }
}
