/*
 * Pauses or resumes a running host, then rebuilds the host listing. After base validation passes,
 * validateInput loads the host's active parameter, read-locks it, and compares the requested state
 * with whether "<host>.disabled" rows exist, rejecting requests that would change nothing. A
 * missing host gives a "no longer running" message. execute calls updateHostStatus with the
 * current user, and the inherited listing execute then fills "hosts" and "activeCount".
 */
package com.renvilia.ops.action.param;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.suite.action.Action;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

@Action.ActionValidation(requiresValidation=true,requiredRole="Admin")
public class HostStatusChangeAction extends HostListingAction {

    @Override public void validateInput(DashboardParameterBean t) {
        super.validateInput(t);
        if (getExceptions().isEmpty()) {
            String hostName = t.getHostName();
            boolean hostActive = t.isHostActive();
            try {
                OperationsParameterBean paramBean = new RunningHostManager().getActiveHostBean(hostName);
                // Takes a read lock on the host's parameter bean before the disabled rows are
                // inspected.
                paramBean.readLock();
                // The paused state is read from the existence of rows named host plus ".disabled":
                // host "app1" counts as paused when a row named "app1.disabled" exists.
                List<OperationsParameterBean> disabledHostBeans = OperationsParameterBean.getOperationsParameterBeanRowsByName(hostName + ".disabled");
                // Resuming an already resumed host, or pausing an already paused one, is reported
                // as an input error instead of being repeated.
                if (hostActive && disabledHostBeans.isEmpty()) throw new Exception(String.format("Host %s has already been resumed.",hostName));
                if (!hostActive && !disabledHostBeans.isEmpty()) throw new Exception(String.format("Host %s has already been paused.",hostName));

            } catch(Database.NoDataFoundException e) {
                getExceptions().add(new Exception(String.format("Host %s is no longer running and its state cannot be modified.", hostName)));
            } catch(Exception e) {
                // Same unwrapping as the host parameter action: the cause of an
                // InvocationTargetException is reported instead of the wrapper.
                Exception toAdd = (e instanceof InvocationTargetException ? (Exception)e.getCause() : e);
                getExceptions().add(toAdd);
            }
        }
    }


    @Override
    protected void execute(DashboardParameterBean t) throws Exception {
        String hostName = t.getHostName();
        boolean hostActive = t.isHostActive();
        new RunningHostManager().updateHostStatus(hostName, hostActive, ThreadContext.get().getRegisteredUser());
        super.execute(t);
    }
    
}
