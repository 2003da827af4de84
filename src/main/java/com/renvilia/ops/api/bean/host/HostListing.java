/*
 * Wraps a list of Host entries; getHosts returns the stored list itself, which is null until
 * filled.
 */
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

    @Override
    public String toString() {
        return "HostListing [" + "hosts=" + hosts + "]";
    }
}
