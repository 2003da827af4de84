/*
 * Groups the chain restore entries with one flag, replaceAll. The flag is a primitive boolean, so
 * it is false unless set. The entries are JobChainSaveRequest objects, which name their jobs by
 * nickname.
 */
package com.renvilia.ops.api.bean.system.restore;

import java.util.List;

/**
 * Restore {@link (List)JobChain}
 *
 */
public class ChainsRequest {
    private boolean replaceAll;
    private List<JobChainSaveRequest> items;

    public boolean isReplaceAll() {
        return replaceAll;
    }

    public void setReplaceAll(boolean replaceAll) {
        this.replaceAll = replaceAll;
    }

    public ChainsRequest withReplaceAll(boolean replaceAll) {
        this.replaceAll = replaceAll;
        return this;
    }

    public List<JobChainSaveRequest> getItems() {
        return items;
    }

    public void setItems(List<JobChainSaveRequest> items) {
        this.items = items;
    }

    public ChainsRequest withItems(List<JobChainSaveRequest> items) {
        this.items = items;
        return this;
    }

    /**
     * The items list is printed under the label mItems.
     */
    @Override
    public String toString() {
        return "ChainsRequest [replaceAll=" + replaceAll + ", mItems=" + items + "]";
    }
}
