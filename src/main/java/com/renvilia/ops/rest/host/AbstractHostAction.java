/*
 * Gives host actions a shared view of running hosts. listHosts asks a fresh HostManager for the
 * running hosts and turns each one into a map of id, name, heartbeat time and enabled flag.
 * findHost scans that list for a matching id or name. Both query on every call, so each lookup
 * reflects the current host state.
 */
package com.renvilia.ops.rest.host;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.job.HostManager;
import com.renvilia.ops.rest.RestAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * convenience base class for actions that process a host
 */
public abstract class AbstractHostAction extends RestAction {

    protected List<Map<String, Object>> listHosts() throws Database.DBException {
        List<Map<String, Object>> hosts = new ArrayList<>();

        HostManager hostMgr = new HostManager();
        for (OperationsParameterBean host : hostMgr.getRunningHosts(false)) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", host.getPrimaryKeyId());
            map.put("name", host.getName());
            map.put("heartbeatTime", host.getUpdateTime());
            // enabled is the inverse of the manager's disabled check, so a host counts as enabled
            // unless it is marked disabled.
            map.put("enabled", !hostMgr.isHostDisabled(host));
            hosts.add(map);
        }

        return hosts;
    }

    protected Map<String, Object> findHost(Long hostId, String hostName) throws Database.DBException {
        Map<String, Object> host = null;

        // the last host matching either the id or the name (case-insensitive) wins
        for (Map<String, Object> candidate : listHosts()) {
            // maskNullString is applied to hostName before equalsIgnoreCase is called on it. If no
            // candidate matches, host stays null.
            if (LangUtil.objsEquals(hostId, candidate.get("id")) || StringUtil.maskNullString(hostName).equalsIgnoreCase((String) candidate.get("name"))) {
                host = candidate;
            }
        }

        return host;
    }
}
