/*
 * Streams static files from the swagger-ui webjar on the classpath. When the resource is created,
 * it finds the versioned directory through the jar's pom.properties.
 */
package io.confluent.rbacapi.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/** The Swagger UI of the org.webjars:swagger-ui jar, served when openapi is enabled. */
@Path("/security/openapi/swagger-ui")
public class SwaggerUiResource {
  private static final String WEBJAR = "/META-INF/resources/webjars/swagger-ui/";

  /**
   * Computed once at construction; a pom.properties version V gives
   * /META-INF/resources/webjars/swagger-ui/V/.
   */
  private final String root = WEBJAR + version() + "/";

  @GET
  @Path("{file: .+}")
  public Response file(@PathParam("file") String file) {
    // Any name containing ".." is handled like an absent file and gets 404, which keeps lookups
    // under root. Because the .+ pattern lets the name span slashes, nested paths arrive whole.
    InputStream in = file.contains("..") ? null : getClass().getResourceAsStream(root + file);
    if (in == null) {
      throw new NotFoundException(file);
    }
    return Response.ok(in, mediaType(file)).build();
  }

  private static String mediaType(String file) {
    // Takes the text after the last dot, so index.html gives html. With no dot, lastIndexOf
    // returns -1 and the whole name is tested, normally falling to octet-stream.
    String extension = file.substring(file.lastIndexOf('.') + 1);
    switch (extension) {
      case "html":
        return "text/html";
      case "css":
        return "text/css";
      case "js":
        return "application/javascript";
      case "json":
        return "application/json";
      case "png":
        return "image/png";
      default:
        return "application/octet-stream";
    }
  }

  private static String version() {
    Properties properties = new Properties();
    try (InputStream in = SwaggerUiResource.class.getResourceAsStream(
        "/META-INF/maven/org.webjars/swagger-ui/pom.properties")) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return properties.getProperty("version");
  }
}
