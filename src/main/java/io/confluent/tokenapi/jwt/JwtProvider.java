package io.confluent.tokenapi.jwt;

/** Issues and checks the Metadata Service's tokens; configured from the token key files. */
public class JwtProvider {
}
