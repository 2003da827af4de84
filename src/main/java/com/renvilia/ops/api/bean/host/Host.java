/*
 * Describes one scheduling host by id, name, last heartbeat time and enabled flag, as read-only
 * values. Both id and enabled are primitives, so a new instance reports 0 and false rather than
 * null.
 */
package com.renvilia.ops.api.bean.host;

import com.renvilia.jdk.lang.DateTime;

/**
 * A scheduling host
 */
public class Host {

    private long id;

    private String name;

    private DateTime heartbeatTime;

    private boolean enabled;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DateTime getHeartbeatTime() {
        return heartbeatTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "Host [" + "id=" + id + ", " + "name=" + name + ", " + "heartbeatTime=" + heartbeatTime + ", " + "enabled=" + enabled + "]";
    }
}
