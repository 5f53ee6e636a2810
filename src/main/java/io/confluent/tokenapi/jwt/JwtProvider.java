package io.confluent.tokenapi.jwt;

import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Issues RS256 tokens with the private key of a key pair PEM file and checks them with the
 * public key; one made from a public key PEM file only checks them, one made with no key neither.
 */
public class JwtProvider {
  public static final String ISSUER = "Confluent";
  private static final long EXPIRES_IN_SECONDS = 3600;
  private static final Pattern PEM = Pattern.compile(
      "-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");

  private final PrivateKey privateKey;
  private final PublicKey publicKey;

  public JwtProvider() {
    this(null, null);
  }

  private JwtProvider(PrivateKey privateKey, PublicKey publicKey) {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  /** The issuer of a key pair file; a file with a public key only cannot issue. */
  public static JwtProvider issuer(String keyPairPath) {
    byte[] privateKey = block(keyPairPath, "PRIVATE KEY");
    if (privateKey == null) {
      throw new IllegalStateException("No private key in " + keyPairPath + ": issuing tokens takes a key pair");
    }
    try {
      KeyFactory rsa = KeyFactory.getInstance("RSA");
      return new JwtProvider(rsa.generatePrivate(new PKCS8EncodedKeySpec(privateKey)),
          rsa.generatePublic(new X509EncodedKeySpec(block(keyPairPath, "PUBLIC KEY"))));
    } catch (GeneralSecurityException | NullPointerException e) {
      throw new IllegalStateException("Cannot read the key pair in " + keyPairPath, e);
    }
  }

  /** The checker of a public key file; a key pair is refused where a public key is expected. */
  public static JwtProvider verifier(String publicKeyPath) {
    if (block(publicKeyPath, "PRIVATE KEY") != null) {
      throw new IllegalArgumentException(publicKeyPath + " holds a key pair, not a public key");
    }
    byte[] publicKey = block(publicKeyPath, "PUBLIC KEY");
    if (publicKey == null) {
      throw new IllegalArgumentException("No public key in " + publicKeyPath);
    }
    try {
      return new JwtProvider(null,
          KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Cannot read the public key in " + publicKeyPath, e);
    }
  }

  private static byte[] block(String path, String type) {
    try {
      Matcher matcher = PEM.matcher(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII));
      while (matcher.find()) {
        if (matcher.group(1).equals(type)) {
          return Base64.getMimeDecoder().decode(matcher.group(2));
        }
      }
      return null;
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + path, e);
    }
  }

  public boolean canIssue() {
    return privateKey != null;
  }

  public boolean canVerify() {
    return publicKey != null;
  }

  /** A token whose subject is the authenticated principal's name. */
  public AuthenticationResponse issueToken(String subject) {
    JwtClaims claims = new JwtClaims();
    claims.setGeneratedJwtId();
    claims.setIssuer(ISSUER);
    claims.setSubject(subject);
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(EXPIRES_IN_SECONDS / 60f);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    try {
      return new AuthenticationResponse(jws.getCompactSerialization(), "Bearer", EXPIRES_IN_SECONDS);
    } catch (JoseException e) {
      throw new IllegalStateException("Cannot sign a token", e);
    }
  }

  /** The subject of a valid token of this issuer, or null. */
  public String verify(String token) {
    JwtConsumer consumer = new JwtConsumerBuilder()
        .setVerificationKey(publicKey)
        .setExpectedIssuer(ISSUER)
        .setRequireSubject()
        .setRequireExpirationTime()
        .build();
    try {
      return consumer.processToClaims(token).getSubject();
    } catch (InvalidJwtException | MalformedClaimException e) {
      return null;
    }
  }
}
