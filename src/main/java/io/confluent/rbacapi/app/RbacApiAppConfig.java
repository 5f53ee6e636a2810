/*
 * Defines and validates the Metadata Service's settings. It also turns them into the two objects
 * the application needs: a token provider, chosen from whichever key file is set, and a login
 * callback handler, chosen from the user store setting. The LDAP settings are not defined here;
 * they are read raw through the "ldap." prefix.
 */
package io.confluent.rbacapi.app;

import io.confluent.rbacapi.auth.FileUserStoreCallbackHandler;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.security.auth.provider.ldap.LdapAuthenticateCallbackHandler;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/** The Metadata Service's own configuration, given by its host. */
public class RbacApiAppConfig extends AbstractConfig {
  public static final String AUTHENTICATION_METHOD = "authentication.method";
  public static final String OPENAPI_ENABLE = "openapi.enable";
  public static final String SUPER_USERS = "super.users";
  public static final String USER_STORE = "user.store";
  public static final String USER_STORE_FILE_PATH = "user.store.file.path";
  public static final String TOKEN_KEY_PATH = "token.key.path";
  public static final String PUBLIC_KEY_PATH = "public.key.path";
  public static final String SCHEMA_REGISTRY_URL = "confluent.schema.registry.url";
  public static final String LDAP_PREFIX = "ldap.";
  public static final String API_FLAVOR = "api.flavor";

  /**
   * authentication.method and user.store accept only the listed values, and anything else is
   * rejected when the config is built. The key paths default to "", which the methods below treat
   * as unset.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(AUTHENTICATION_METHOD, Type.STRING, "NONE", ConfigDef.ValidString.in("NONE", "BASIC", "BEARER"),
          Importance.HIGH, "NONE, or BASIC / BEARER: user store logins and tokens")
      .define(OPENAPI_ENABLE, Type.BOOLEAN, false, Importance.LOW,
          "Serve the Swagger UI under /security/openapi")
      .define(SUPER_USERS, Type.STRING, "", Importance.HIGH,
          "Principals, separated by ';', that may change every role binding")
      .define(USER_STORE, Type.STRING, "NONE", ConfigDef.ValidString.in("NONE", "FILE", "LDAP"),
          Importance.HIGH, "Where BASIC logins are checked: NONE, FILE or LDAP (the ldap.* configs)")
      .define(USER_STORE_FILE_PATH, Type.STRING, "", Importance.HIGH,
          "The FILE user store: lines of 'user: password'")
      .define(TOKEN_KEY_PATH, Type.STRING, "", Importance.HIGH,
          "PEM file of the key pair that issues and checks tokens")
      .define(PUBLIC_KEY_PATH, Type.STRING, "", Importance.HIGH,
          "PEM file of the public key that checks tokens issued elsewhere")
      .define(SCHEMA_REGISTRY_URL, Type.LIST, "", Importance.LOW,
          "The Schema Registry URLs the metadata API tells")
      .define(ClusterRegistryService.CLUSTER_REGISTRY_CONFIG, Type.STRING, "", Importance.MEDIUM,
          "The cluster registry: a JSON list of named clusters");

  /**
   * AbstractConfig parses each defined key against CONFIG and throws ConfigException on an invalid
   * value.
   */
  public RbacApiAppConfig(Map<String, String> props) {
    super(CONFIG, props);
  }

  /** The token provider of the configured key files. */
  public JwtProvider jwtProvider() {
    // The token key path takes precedence. If both paths are set, the result is an issuer for the
    // token key and the public key is ignored. If neither is set, a default JwtProvider is
    // returned.
    if (!getString(TOKEN_KEY_PATH).isEmpty()) {
      return JwtProvider.issuer(getString(TOKEN_KEY_PATH));
    }
    if (!getString(PUBLIC_KEY_PATH).isEmpty()) {
      return JwtProvider.verifier(getString(PUBLIC_KEY_PATH));
    }
    return new JwtProvider();
  }

  /** The callback handler of the configured user store, null where there is none. */
  public AuthenticateCallbackHandler userStoreCallbackHandler() {
    // The validator limits user.store to NONE, FILE or LDAP, so the default branch handles only
    // NONE, which returns null.
    switch (getString(USER_STORE)) {
      case "FILE":
        return new FileUserStoreCallbackHandler(getString(USER_STORE_FILE_PATH));
      case "LDAP":
        // The LDAP handler receives the "ldap." settings with the prefix removed.
        return new LdapAuthenticateCallbackHandler(originalsWithPrefix(LDAP_PREFIX));
      default:
        return null;
    }
  }
}
