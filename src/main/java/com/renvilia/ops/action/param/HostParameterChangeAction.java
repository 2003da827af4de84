/*
 * Enables or disables a host from the parameter page and then reruns the inherited parameter
 * search. validateInput asks RunningHostManager to check the requested change, but only when base
 * validation found no errors. execute enables or disables the host according to the active flag
 * for the current user and records JSPUtil's host status. addCustomResults adds "hostStatus" next
 * to the inherited "results".
 */
package com.renvilia.ops.action.param;

import com.renvilia.jdk.collection.Pair;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.ops.tag.JSPUtil;
import com.renvilia.suite.action.Action;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

@Action.ActionValidation(requiresValidation=true,requiredRole="Admin")
public class HostParameterChangeAction extends ParameterSearchAction {
    private Pair<Boolean, String> mHostStatus;

    @Override public void validateInput(DashboardParameterBean t) {
        super.validateInput(t);
        if (getExceptions().isEmpty()){
            String hostName = t.getHostName();
            boolean hostActive = t.isHostActive();
            try {
                new RunningHostManager().validateUpdateHostStatus(hostName, hostActive);
            } catch(Exception e) {
                // Unwraps InvocationTargetException so the user sees the underlying cause rather
                // than the reflective wrapper.
                Exception toAdd = (e instanceof InvocationTargetException ? (Exception)e.getCause() : e);
                getExceptions().add(toAdd);
            }
        }
    }

    @Override
    protected void execute(DashboardParameterBean t) throws Exception {
        String hostName = t.getHostName();
        boolean hostActive = t.isHostActive();
        if(hostActive) {
            new RunningHostManager().enableHost(hostName, ThreadContext.get().getRegisteredUser());
        } else {
            new RunningHostManager().disableHost(hostName, ThreadContext.get().getRegisteredUser());
        }
        // Read after the enable or disable call so that the reported status includes the change
        // just made.
        mHostStatus = JSPUtil.getHostStatus();
        super.execute(t);
    }

    @Override protected void addCustomResults(Map<String, Object> map) {
        super.addCustomResults(map);
        // mHostStatus is assigned only in execute, so this call relies on execute having completed
        // first.
        map.put("hostStatus", mHostStatus.toMap());
    }

}
