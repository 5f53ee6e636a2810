/*
 * Builds one OkHttp client from the configs and one Retrofit proxy per comma-separated URL, and
 * all the proxies share that client. Every request goes through call, which tries the proxies in
 * config order. An I/O failure moves on to the next server, a reply with an error status ends the
 * attempt with a KafkaException, and a successful reply returns its decoded body. If every server
 * fails with an I/O error, the last of those failures becomes the cause of the thrown exception.
 */
package io.confluent.security.auth.client.rest;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.authorizer.AuthorizeResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.config.ConfigException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A client of the Metadata Services at confluent.metadata.bootstrap.server.urls, tried in turn:
 * over https with the trust store of the confluent.metadata.ssl.* configs, checking the server's
 * host name unless confluent.metadata.ssl.endpoint.identification.algorithm is empty.
 */
public class RestClient {
  public static final String BOOTSTRAP_SERVER_URLS = "confluent.metadata.bootstrap.server.urls";
  private static final String SSL_PREFIX = "confluent.metadata.ssl.";

  /**
   * Kept in the order of the URLs in the config, which is the order call tries them.
   */
  private final List<V1RbacRestApi> servers = new ArrayList<>();

  public RestClient(Map<String, ?> configs) {
    Object urls = configs.get(BOOTSTRAP_SERVER_URLS);
    // A missing or blank value fails construction before any HTTP client is built.
    if (urls == null || urls.toString().trim().isEmpty()) {
      throw new ConfigException(BOOTSTRAP_SERVER_URLS, urls, "No Metadata Service to call");
    }
    OkHttpClient client = httpClient(configs);
    // Each entry is trimmed, so a, b and a,b give the same servers.
    for (String url : urls.toString().split(",")) {
      servers.add(V1RbacRetrofitFactory.build(url.trim(), client, V1RbacRestApi.class));
    }
  }

  private static OkHttpClient httpClient(Map<String, ?> configs) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    Object trustStore = configs.get(SSL_PREFIX + "truststore.location");
    // Without a trust store location the builder keeps OkHttp's default trust settings.
    if (trustStore != null) {
      X509TrustManager trustManager = trustManager(trustStore.toString(),
          Objects.toString(configs.get(SSL_PREFIX + "truststore.password"), null));
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        // Only trust managers are given and no key managers, so no client certificate is
        // presented.
        context.init(null, new TrustManager[] {trustManager}, null);
        builder.sslSocketFactory(context.getSocketFactory(), trustManager);
      } catch (GeneralSecurityException e) {
        throw new ConfigException("Cannot use trust store " + trustStore + ": " + e);
      }
    }
    Object algorithm = configs.get(SSL_PREFIX + "endpoint.identification.algorithm");
    // Only an empty string turns host name checks off; a missing key or any other value keeps
    // OkHttp's default verifier.
    if (algorithm != null && algorithm.toString().isEmpty()) {
      builder.hostnameVerifier((host, session) -> true);
    }
    return builder.build();
  }

  private static X509TrustManager trustManager(String location, String password) {
    // Try-with-resources closes the stream whether loading succeeds or fails.
    try (InputStream in = new FileInputStream(location)) {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(in, password == null ? null : password.toCharArray());
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(keyStore);
      // The factory is initialised from this one key store, so the returned trust manager trusts
      // that store's certificates.
      return (X509TrustManager) factory.getTrustManagers()[0];
    } catch (IOException | GeneralSecurityException e) {
      throw new ConfigException("Cannot read trust store " + location + ": " + e);
    }
  }

  public List<AuthorizeResult> authorize(AuthorizeRequest request) {
    return call(api -> api.authorize(request));
  }

  public List<AclBinding> describeAcls(AclFilter filter) {
    return call(api -> api.describeAcls(filter));
  }

  /**
   * The function picks the endpoint for a given server, so authorize and describeAcls share the
   * same failover loop.
   */
  private <T> T call(Function<V1RbacRestApi, Call<T>> request) {
    IOException failure = null;
    for (V1RbacRestApi server : servers) {
      try {
        Response<T> response = request.apply(server).execute();
        // A KafkaException is not an IOException, so an error status is not retried on the next
        // server.
        if (!response.isSuccessful()) {
          throw new KafkaException("Metadata Service answered " + response.code() + ": "
              + response.errorBody().string());
        }
        return response.body();
      } catch (IOException e) {
        // Only the most recent I/O failure is kept, to serve as the cause below.
        failure = e;
      }
    }
    // Reached when every server failed with an I/O error, or when servers is empty, in which case
    // the cause is null.
    throw new KafkaException("No Metadata Service answered", failure);
  }
}
