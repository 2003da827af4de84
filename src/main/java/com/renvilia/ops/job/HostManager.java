package com.renvilia.ops.job;

import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.lang.ThreadContext;

/**
 * The host service as used by the REST host actions: changes are made in the name of the user of
 * the thread's connection.
 */
public class HostManager extends RunningHostManager {

    public void updateHostStatus(String hostName, Boolean enabled) throws DBException {
        updateHostStatus(hostName, Boolean.TRUE.equals(enabled), ThreadContext.get().getRegisteredUser());
    }
}
