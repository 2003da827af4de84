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

    public void setId(long id) {
        this.id = id;
    }

    public Host withId(long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Host withName(String name) {
        this.name = name;
        return this;
    }

    public DateTime getHeartbeatTime() {
        return heartbeatTime;
    }

    public void setHeartbeatTime(DateTime heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
    }

    public Host withHeartbeatTime(DateTime heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Host withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public String toString() {
        return "Host [" + "id=" + id + ", " + "name=" + name + ", " + "heartbeatTime=" + heartbeatTime + ", " + "enabled=" + enabled + "]";
    }
}
