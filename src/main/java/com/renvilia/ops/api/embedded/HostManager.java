/*
 * Embedded API for hosts. Lookups and updates accept either a numeric id or a host name, passed to
 * the action as the actionParams key "hostId" or "hostName" and applied through the matching
 * setter. Every method delegates to runApiTarget, which runs the action in a transaction and
 * converts its result to the requested bean.
 */
package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.host.HostDetail;
import com.renvilia.ops.api.bean.host.HostListing;
import com.renvilia.ops.api.bean.host.HostUpdateRequest;
import com.renvilia.ops.rest.host.DescribeHostAction;
import com.renvilia.ops.rest.host.ListHostsAction;
import com.renvilia.ops.rest.host.UpdateHostAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;

public class HostManager extends AbstractAPIManager {
  
  public HostManager() {}
  
  public HostListing listHosts() throws Exception {
    return runApiTarget(new ListHostsAction(), null, HostListing.class, null, null, null);
  }
  
  public HostDetail getHost(long hostId) throws MissingEntityException, Exception {
    // Keyed by "hostId", so the action receives the id through setHostId.
    return runApiTarget(new DescribeHostAction(), null, HostDetail.class, Collections.singletonMap("hostId", hostId), null, null);
  }
  
  public HostDetail getHost(String hostName) throws MissingEntityException, Exception {
    // A null or empty name fails validation before any database work; whitespace-only names pass
    // through.
    validateRequired("HostName", hostName);
    return runApiTarget(new DescribeHostAction(), null, HostDetail.class, Collections.singletonMap("hostName", hostName), null, null);
  }
  
  public HostDetail updateHost(long hostId, HostUpdateRequest request, String auditUser) throws MissingEntityException, ValidationException, Exception {
    validateRequired("HostUpdateRequest", request);
    // The audit user is recorded for the update; null or blank falls back to "embeddedAPI".
    return runApiTarget(new UpdateHostAction(), request, HostDetail.class, Collections.singletonMap("hostId", hostId), null, auditUser);
  }
  
  public HostDetail updateHost(String hostName, HostUpdateRequest request, String auditUser) throws MissingEntityException, ValidationException, Exception {
    validateRequired("HostUpdateRequest", request);
    // Checked after the request, so when both are missing the error names HostUpdateRequest.
    validateRequired("HostName", hostName);
    return runApiTarget(new UpdateHostAction(), request, HostDetail.class, Collections.singletonMap("hostName", hostName), null, auditUser);
  }
}
