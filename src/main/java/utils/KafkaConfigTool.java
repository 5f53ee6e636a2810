package utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Configurations of the Metadata Service and its clusters for the suite. */
public class KafkaConfigTool {

  /** A FILE user store where each user's password is its name: lines of "user: password". */
  public static File createHashLoginPropFile(List<String> users) {
    try {
      File file = File.createTempFile("hash-login", ".properties");
      file.deleteOnExit();
      String lines = users.stream().map(user -> user + ": " + user)
          .collect(Collectors.joining("\n", "", "\n"));
      Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
      return file;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
