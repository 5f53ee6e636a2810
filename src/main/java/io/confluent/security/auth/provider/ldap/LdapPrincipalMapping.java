package io.confluent.security.auth.provider.ldap;

/**
 * The principal of an LDAP login (ldap.principal.mapping): DEFAULT, the name as the caller typed
 * it; LDAP, the name as the directory stores it.
 */
public enum LdapPrincipalMapping {
  DEFAULT("DEFAULT"),
  LDAP("LDAP");

  public final String name;

  LdapPrincipalMapping(String name) {
    this.name = name;
  }
}
