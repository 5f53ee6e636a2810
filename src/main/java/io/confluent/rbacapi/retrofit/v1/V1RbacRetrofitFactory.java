/*
 * Builds Retrofit clients for the REST interfaces, and every overload ends in the generic build at
 * the bottom, which sets the base URL, the HTTP client and the JSON converters. The host and port
 * overloads join them as "host:port" and add no scheme of their own. The overloads that take a
 * user wrap an OkHttp client whose interceptor puts one precomputed Basic Authorization header on
 * each request. The v2 factories reuse the generic build and basicAuthClient for their own
 * interfaces.
 */
package io.confluent.rbacapi.retrofit.v1;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.KafkaAclModule;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Builds v1 clients; a client given only a user name uses it as its password too. */
public class V1RbacRetrofitFactory {

  public static V1RbacRestApi build(String baseUrl) throws IOException {
    return build(baseUrl, new OkHttpClient(), V1RbacRestApi.class);
  }

  public static V1RbacRestApi build(String host, int port) throws IOException {
    return build(host + ":" + port);
  }

  public static V1RbacRestApi build(String host, int port, String user) throws IOException {
    return build(host, port, user, user);
  }

  public static V1RbacRestApi build(String host, int port, String user, String password)
      throws IOException {
    return build(host + ":" + port, basicAuthClient(user, password), V1RbacRestApi.class);
  }

  public static OkHttpClient basicAuthClient(String user, String password) {
    // The header value is encoded once here and reused for every request the client sends.
    String credentials = Credentials.basic(user, password);
    return new OkHttpClient.Builder()
        .addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().header("Authorization", credentials).build()))
        .build();
  }

  public static <T> T build(String baseUrl, OkHttpClient client, Class<T> api) {
    // Unknown JSON properties are ignored, so a response with fields the entity classes lack still
    // deserializes.
    ObjectMapper mapper = new ObjectMapper().registerModule(new KafkaAclModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    return new Retrofit.Builder()
        .baseUrl(baseUrl + "/")
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(JacksonConverterFactory.create(mapper))
        .build()
        .create(api);
  }
}
