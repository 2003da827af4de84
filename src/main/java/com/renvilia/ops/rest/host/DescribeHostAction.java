/*
 * Looks up one running host by the hostId or hostName set on the action and returns it as JSON
 * under the key "host". The lookup goes through findHost, so either identifier may match.
 */
package com.renvilia.ops.rest.host;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Collections;
import java.util.Map;

/**
 * action for describing a host
 *
 * @see AbstractHostAction
 */
public class DescribeHostAction extends AbstractHostAction {

    private Long mHostId;
    private String mHostName;

    @Override
    public JsonView process(RequestExtractor req) throws Database.DBException {
        Map<String, Object> host = findHost(getHostId(), getHostName());
        // A null view is returned when no running host matches.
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
}
