package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;

/** Builds v2 clients that log in with the user name as password. */
public class V2RbacRetrofitFactory {

  public static V2RbacRestApi build(String host, int port, String user) {
    return V1RbacRetrofitFactory.build(host + ":" + port,
        V1RbacRetrofitFactory.basicAuthClient(user, user), V2RbacRestApi.class);
  }
}
