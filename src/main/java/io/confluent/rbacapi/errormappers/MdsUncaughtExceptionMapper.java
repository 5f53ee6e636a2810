/*
 * Answers any Throwable that no closer-typed mapper claims: logs it with its stack trace and
 * replies 500 with a generic JSON ErrorResponse. errorResponse is the builder the other mappers
 * reuse.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class MdsUncaughtExceptionMapper implements ExceptionMapper<Throwable> {
  private static final Logger log = LoggerFactory.getLogger(MdsUncaughtExceptionMapper.class);

  @Override
  public Response toResponse(Throwable exception) {
    // The client sees only "Server Error"; the exception's details go to the log alone.
    log.error("Unexpected error", exception);
    return errorResponse(500, ErrorResponse.of(500, "Server Error"));
  }

  /**
   * Setting the type explicitly makes the body go out as JSON whatever the request's Accept header
   * asked for.
   */
  static Response errorResponse(int status, ErrorResponse errorResponse) {
    return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(errorResponse).build();
  }
}
