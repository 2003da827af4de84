package com.renvilia.ops.api;

import com.renvilia.jdk.lang.DateTime;

/**
 * A scheduling host as seen by {@link ObsidianAdministrator}.
 */
public class Host {

    private String mName;
    private DateTime mUpdateTime;
    private boolean mDisabled;

    public Host(String name, DateTime updateTime, boolean disabled) {
        mName = name;
        mUpdateTime = updateTime;
        mDisabled = disabled;
    }

    public String getName() {
        return mName;
    }

    /** @return the last heartbeat of the host */
    public DateTime getUpdateTime() {
        return mUpdateTime;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    @Override
    public String toString() {
        return "Host [name=" + mName + ", updateTime=" + mUpdateTime + ", disabled=" + mDisabled + "]";
    }
}
