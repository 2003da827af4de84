package com.renvilia.ops.api.bean.host;

import java.util.List;

/**
 * All scheduling hosts
 */
public class HostListing {

    private List<Host> hosts;

    public List<Host> getHosts() {
        return hosts;
    }

    public void setHosts(List<Host> hosts) {
        this.hosts = hosts;
    }

    public HostListing withHosts(List<Host> hosts) {
        this.hosts = hosts;
        return this;
    }

    @Override
    public String toString() {
        return "HostListing [" + "hosts=" + hosts + "]";
    }
}
