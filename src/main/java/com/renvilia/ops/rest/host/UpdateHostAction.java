/*
 * Changes a running host's enabled state and returns its refreshed description. The host is first
 * located by id or name through findHost, and only then is the request body parsed, so an unknown
 * host yields null without the body being read. HostManager is addressed by the host's name.
 * findHost then runs again so that the returned map shows the new enabled flag.
 */
package com.renvilia.ops.rest.host;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.job.HostManager;
import com.renvilia.suite.action.Validator;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Collections;
import java.util.Map;

/**
 * action for updating a host (currently just enable or disable it)
 *
 * @see AbstractHostAction
 */
public class UpdateHostAction extends AbstractHostAction {

    private Long mHostId;
    private String mHostName;

    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        Map<String, Object> host = findHost(getHostId(), getHostName());
        if (host != null) {
            RequestBody body = buildRequestBody(RequestBody.class, req);

            HostManager hostMgr = new HostManager();
            hostMgr.updateHostStatus((String) host.get("name"), body.getEnabled());

            // The second lookup can also come back null if the host no longer shows as running.
            host = findHost(getHostId(), getHostName());
        }

        if (host == null) {
            return null;
        }

        return new JsonView(Collections.singletonMap("host", host));
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public static class RequestBody {
        /**
         * required = true marks enabled as mandatory in the request body.
         */
        @Validator.FieldProperty(displayName = "enabled", required = true)
        private Boolean mEnabled;

        public Boolean getEnabled() {
            return mEnabled;
        }

        public void setEnabled(Boolean enabled) {
            mEnabled = enabled;
        }
    }
}
