/*
 * Maps every other Jackson processing failure, such as JSON that parses but does not bind, to a
 * 400 whose ErrorResponse holds this TYPE label and the exception's message.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class MdsJacksonProcessingErrorMapper implements ExceptionMapper<JsonProcessingException> {
  public static final String TYPE = "JSON PROCESSING ERROR";

  @Override
  public Response toResponse(JsonProcessingException exception) {
    return MdsUncaughtExceptionMapper.errorResponse(400,
        new ErrorResponse(400, null, TYPE, exception.getMessage()));
  }
}
