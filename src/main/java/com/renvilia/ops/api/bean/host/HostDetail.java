/*
 * Wraps a single Host; no method sets it, so a new instance returns null.
 */
package com.renvilia.ops.api.bean.host;

/**
 * A single scheduling host
 */
public class HostDetail {

    private Host host;

    public Host getHost() {
        return host;
    }

    @Override
    public String toString() {
        return "HostDetail [" + "host=" + host + "]";
    }
}
