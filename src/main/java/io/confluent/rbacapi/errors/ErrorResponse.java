/*
 * The error body the mappers send: public fields under snake_case JSON names, and NON_NULL leaves
 * out any field that is still null.
 */
package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** The JSON body of every error the Metadata Service answers. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {
  @JsonProperty("status_code")
  public Integer status;

  @JsonProperty("error_code")
  public Integer errorCode;

  @JsonProperty("type")
  public String type;

  @JsonProperty("message")
  public String message;

  @JsonProperty("errors")
  public List<String> errors;

  /**
   * Lets Jackson create an instance when it reads an error body.
   */
  public ErrorResponse() {
  }

  public ErrorResponse(Integer status, Integer errorCode, String type, String message) {
    this.status = status;
    this.errorCode = errorCode;
    this.type = type;
    this.message = message;
  }

  /**
   * Sets only status and message, so of(404, "x") is written as {"status_code":404,"message":"x"}.
   */
  public static ErrorResponse of(int status, String message) {
    return new ErrorResponse(status, null, null, message);
  }
}
