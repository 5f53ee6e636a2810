/*
 * Passes each request, with the caller taken from the security context, to the cloud role binding
 * service and wraps the results in v2 responses. Listing is paged in memory. The service returns
 * every match, and the page token is the index of the first binding of the next page.
 */
package io.confluent.rbacapi.resources.v2;

import static io.confluent.rbacapi.resources.v1.RoleBindingsResource.caller;

import io.confluent.rbacapi.entities.V2ListRoleBindingResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.services.CloudRoleBindingService;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/** The cloud service's role bindings: list by CRN pattern, get, create and delete by id. */
@Path("/iam/v2/role-bindings")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CloudRoleBindingsResource {
  private final CloudRoleBindingService service;

  public CloudRoleBindingsResource(CloudRoleBindingService service) {
    this.service = service;
  }

  /** A page of page_size bindings (all when 0) from the offset page_token names. */
  @GET
  public V2ListRoleBindingResponse list(@Context SecurityContext context,
                                        @QueryParam("principal") String principal,
                                        @QueryParam("role_name") String roleName,
                                        @QueryParam("crn_pattern") String crnPattern,
                                        @QueryParam("page_size") int pageSize,
                                        @QueryParam("page_token") String pageToken) {
    // page_size is a primitive, so an absent parameter reads as 0 and the whole list is returned.
    List<V2RoleBinding> bindings = service.list(caller(context), principal, roleName, crnPattern);
    // An offset past the end is clamped to the list size, which gives an empty page rather than an
    // error.
    int from = pageToken == null ? 0 : Math.min(offset(pageToken), bindings.size());
    // The sum is taken in long so a huge page_size cannot overflow. With from 10 and page_size 5,
    // 12 bindings give to 12 and no next token, while 20 bindings give to 15 and next "15".
    int to = pageSize <= 0 ? bindings.size()
        : (int) Math.min((long) from + pageSize, bindings.size());
    // next is null on the last page; Collections.singletonMap accepts a null value.
    String next = to < bindings.size() ? Integer.toString(to) : null;
    return new V2ListRoleBindingResponse(V2RoleBinding.API_VERSION, "RoleBindingList",
        Collections.singletonMap("next", next), bindings.subList(from, to));
  }

  /**
   * Accepts only non-negative decimal integers. Text, negatives and numbers past the int range all
   * end in a 400.
   */
  private static int offset(String pageToken) {
    try {
      int offset = Integer.parseInt(pageToken);
      if (offset >= 0) {
        return offset;
      }
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new BadRequestException("Invalid page_token " + pageToken);
  }

  @GET
  @Path("{id}")
  public V2SingleRoleBindingResponse get(@Context SecurityContext context, @PathParam("id") String id) {
    return V2SingleRoleBindingResponse.of(service.get(caller(context), id));
  }

  @POST
  public V2SingleRoleBindingResponse create(@Context SecurityContext context, V2RoleBinding binding) {
    return V2SingleRoleBindingResponse.of(service.create(caller(context), binding));
  }

  @DELETE
  @Path("{id}")
  public V2SingleRoleBindingResponse delete(@Context SecurityContext context,
                                            @PathParam("id") String id) {
    return V2SingleRoleBindingResponse.of(service.delete(caller(context), id));
  }
}
