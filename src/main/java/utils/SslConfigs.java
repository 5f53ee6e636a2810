/*
 * Each instance makes a temporary directory holding a new RSA key pair and its self-signed
 * certificate, and hands them out as Kafka-style SSL config maps. The constructor runs keytool
 * three times in order: generate the key pair into the key store, export its certificate, then
 * import that certificate into the trust store. Each step reads the file the step before it wrote.
 * After construction, serverConfigs and clientConfigs just read the two paths and the shared
 * password, so they can be called any number of times.
 */
package utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A self-signed certificate for localhost and 127.0.0.1, made with the JDK's keytool, in a key
 * store for servers and a trust store for their clients.
 */
public class SslConfigs {
  private static final String PASSWORD = "test-secret";

  private final File keyStore;
  private final File trustStore;

  public SslConfigs() {
    try {
      File dir = Files.createTempDirectory("ssl-").toFile();
      // deleteOnExit deletes in reverse order of registration, so the directory registered first
      // goes last, after the files inside it; a non-empty directory would stay behind.
      dir.deleteOnExit();
      keyStore = new File(dir, "server.keystore.jks");
      trustStore = new File(dir, "client.truststore.jks");
      File certificate = new File(dir, "server.crt");
      keyStore.deleteOnExit();
      trustStore.deleteOnExit();
      certificate.deleteOnExit();
      keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
          "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD,
          "-keypass", PASSWORD);
      keytool("-exportcert", "-alias", "localhost", "-keystore", keyStore.getPath(),
          "-storepass", PASSWORD, "-file", certificate.getPath());
      // Without -noprompt, keytool would ask on its input whether to trust the certificate.
      keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", certificate.getPath(),
          "-keystore", trustStore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Runs the keytool of the JDK executing this code, found through java.home rather than the PATH,
   * with the arguments placed after the executable.
   */
  private static void keytool(String... args) throws IOException {
    String[] command = new String[args.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    try {
      // Merging stderr lets a single read drain both streams, and the read runs to end of stream
      // before waitFor, so keytool cannot stall on a full pipe; the failure message then includes
      // keytool's errors.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      if (process.waitFor() != 0) {
        throw new IOException("keytool " + Arrays.toString(args) + " failed: " + output);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption after it is wrapped.
      Thread.currentThread().interrupt();
      throw new IOException("keytool interrupted", e);
    }
  }

  public Map<String, String> serverConfigs() {
    Map<String, String> configs = new HashMap<>();
    configs.put("ssl.keystore.location", keyStore.getPath());
    configs.put("ssl.keystore.password", PASSWORD);
    configs.put("ssl.keystore.type", "JKS");
    // The key password equals the store password because genkeypair was given the same one for
    // both.
    configs.put("ssl.key.password", PASSWORD);
    return configs;
  }

  public Map<String, String> clientConfigs() {
    Map<String, String> configs = new HashMap<>();
    // The trust store holds just the one imported self-signed certificate, so clients built from
    // these configs trust this server's certificate.
    configs.put("ssl.truststore.location", trustStore.getPath());
    configs.put("ssl.truststore.password", PASSWORD);
    configs.put("ssl.truststore.type", "JKS");
    return configs;
  }
}
