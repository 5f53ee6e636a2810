/*
 * Maps Jackson parse failures to a 400 whose ErrorResponse holds the status, this TYPE label and
 * the parser's message.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonParseException;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class MdsJacksonParseErrorMapper implements ExceptionMapper<JsonParseException> {
  public static final String TYPE = "JSON PARSING ERROR";

  /**
   * JAX-RS picks the mapper for the nearest exception type, so parse errors come here and not to
   * the processing-error mapper.
   */
  @Override
  public Response toResponse(JsonParseException exception) {
    return MdsUncaughtExceptionMapper.errorResponse(400,
        new ErrorResponse(400, null, TYPE, exception.getMessage()));
  }
}
