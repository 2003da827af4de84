/*
 * Lists the running hosts, marks whether each is enabled and counts the enabled ones. execute asks
 * RunningHostManager for the running hosts and checks each with isHostDisabled. addCustomResults
 * publishes the result as "hosts" and "activeCount". HostStatusChangeAction calls this execute
 * after changing a host so the listing reflects the change.
 */
package com.renvilia.ops.action.param;

import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.suite.action.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation=false)
public class HostListingAction extends Action<DashboardParameterBean> {
    protected List<Host> mHosts;
    /**
     * Only ever incremented and never reset in execute, so the count is correct only when execute
     * runs once per action instance.
     */
    protected int mActiveCount;

    @Override
    protected void execute(DashboardParameterBean t) throws Exception {
        List<OperationsParameterBean> paramBeans = new RunningHostManager().getRunningHosts(false);
        List<Host> retVal = new ArrayList<Host>();
        for(OperationsParameterBean bean : paramBeans) {
            // A host counts as enabled exactly when isHostDisabled is false for its parameter
            // bean.
            boolean isHostEnabled = !new RunningHostManager().isHostDisabled(bean);
            String host = bean.getName();
            retVal.add(new Host(host,isHostEnabled));
            if(isHostEnabled) mActiveCount++;
        }
        mHosts = retVal;
    }

    @Override protected void addCustomResults(Map<String, Object> map) {
        map.put("hosts", mHosts);
        map.put("activeCount", mActiveCount);
    }

    /**
     * One listing row: the host name is taken from the parameter bean's name.
     */
    static class Host {
        private String mName;
        private boolean mActive;

        public Host(String name, boolean active) {
            setName(name);
            setActive(active);
        }

        public String getName() { return mName; }

        public void setName(String name) { mName = name; }

        public boolean isActive() { return mActive; }

        public void setActive(boolean active) { mActive = active; }
    }
}
