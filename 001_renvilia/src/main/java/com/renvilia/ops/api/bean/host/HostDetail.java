package com.renvilia.ops.api.bean.host;

/**
 * A single scheduling host
 */
public class HostDetail {

    private Host host;

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public HostDetail withHost(Host host) {
        this.host = host;
        return this;
    }

    @Override
    public String toString() {
        return "HostDetail [" + "host=" + host + "]";
    }
}
