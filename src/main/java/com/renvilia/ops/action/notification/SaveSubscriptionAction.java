/*
 * Saves one notification subscriber from a dashboard form. execute starts a new subscriber or
 * loads the existing one checked against the submitted revision, then copies the address and
 * active flag. It converts the form's general and job subscriptions into beans and passes all
 * three to SubscriptionConfigurator.saveSubscriptions. Job subscriptions become nested beans: job
 * links unless all jobs are chosen, one mode per status string, and for the CONDITIONAL status one
 * condition per parameter. validateInput adds per-subscription Validator errors, and
 * addCustomResults returns the saved subscriber under "subscriber".
 */
package com.renvilia.ops.action.notification;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.action.job.DashboardParameter;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobSubModeConditionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.event.SubscriptionConfigurator;
import com.renvilia.ops.job.chain.ChainConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.action.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Action.ActionValidation(requiresValidation=true,requiredRole="Write")
public class SaveSubscriptionAction extends Action<DashboardNotificationBean> {
    /**
     * Shared by both revision-conflict catches, so the user sees one message whichever layer
     * detects the stale edit.
     */
    private static final String STALE_MESSAGE = "This subscriber has been updated since the page was loaded. Please refresh and re-attempt your changes.";

    /**
     * Set only when saveSubscriptions returns; it stays null if execute fails before or during the
     * save.
     */
    private EventSubscriberBean mSubscriber;

    @Override
    protected void execute(DashboardNotificationBean t) throws Exception {
        try {
            // createSub already checks the submitted revision, so a stale edit can fail here
            // before any subscription bean is built, as well as later inside saveSubscriptions.
            EventSubscriberBean subscriber = createSub(t);
            subscriber.setAddress(t.getAddress());
            subscriber.setActive(t.isActive());
            List<EventSubscriptionBean> subscriptions = buildSubscriptions(t);
            List<JobSubscriptionBean> jobSubscriptions = buildJobSubscriptions(t);
            mSubscriber = SubscriptionConfigurator.get().saveSubscriptions(subscriber, subscriptions, jobSubscriptions);
        } catch(Database.OptimisticLockException optEx) {
            throw new ValidationException(STALE_MESSAGE);
        } catch(AbstractBean.IncorrectRevisionException revEx) {
            throw new ValidationException(STALE_MESSAGE);
        }
    }

    /**
     * A null list gives an empty list, so the configurator always receives a non-null collection;
     * each general subscription maps field for field to one EventSubscriptionBean.
     */
    private List<EventSubscriptionBean> buildSubscriptions(DashboardNotificationBean t) {
        List<EventSubscriptionBean> list = new ArrayList<EventSubscriptionBean>();
        if (t.getGeneralSubscriptions() != null) {
            for(DashboardNotificationBean.GeneralSubscription sub : t.getGeneralSubscriptions()) {
                EventSubscriptionBean e = new EventSubscriptionBean();
                e.setCategory(sub.getSubscriptionCategory());
                e.setEntityId(sub.getSubscriptionEntityId());
                e.setMinLevel(sub.getSubscriptionLevel());
                e.setActive(sub.getSubscriptionActive());
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Uses the same null handling as buildSubscriptions. A ValidationException from
     * convertJobSubscription is not caught in execute and reaches the caller unchanged.
     */
    protected List<JobSubscriptionBean> buildJobSubscriptions(DashboardNotificationBean t) throws Exception {
        List<JobSubscriptionBean> list = new ArrayList<JobSubscriptionBean>();
        if (t.getJobSubscriptions() != null) {
            for(DashboardNotificationBean.JobSubscription sub : t.getJobSubscriptions()) {
                list.add(convertJobSubscription(sub));
            }
        }
        return list;
    }

    private JobSubscriptionBean convertJobSubscription(DashboardNotificationBean.JobSubscription sub) throws Database.DBException, ValidationException {
        JobSubscriptionBean bean = new JobSubscriptionBean();
        bean.setActive(sub.isActive());
        bean.setAllJobs(sub.isAllJobs());
        // Job ids are ignored when allJobs is set, so an all-jobs subscription never carries
        // individual job links even if the form sent some.
        if (!sub.isAllJobs() && sub.getJobIds() != null) {
            for(Long jobId : sub.getJobIds()) {
                JobSubscriptionJobBean jj = new JobSubscriptionJobBean();
                jj.setJobId(jobId);
                bean.addJobSubscriptionJobBeanChildByJobSubscriptionId(jj);
            }
        }
        if (sub.getStatuses() != null) {
            for(String strStatus : sub.getStatuses()) {
                // Each status string becomes its own mode child; two statuses give two modes, and
                // only a CONDITIONAL one can carry conditions.
                JobSubscriptionModeBean mode = convertJobSubscriptionMode(sub, strStatus);
                bean.addJobSubscriptionModeBeanChildByJobSubscriptionId(mode);
            }
        }
        return bean;
    }

    private JobSubscriptionModeBean convertJobSubscriptionMode(DashboardNotificationBean.JobSubscription sub, String strStatus) throws ValidationException, Database.DBException {
        // Status.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null, and neither is caught here or in execute.
        JobSubscriptionModeBean.Status status = JobSubscriptionModeBean.Status.valueOf(strStatus);
        JobSubscriptionModeBean subMode = new JobSubscriptionModeBean();
        subMode.setStatus(status);
        // Conditions are attached only to the CONDITIONAL mode and are ignored for every other
        // status; with null conditions a CONDITIONAL mode gets no condition children.
        if (JobSubscriptionModeBean.Status.CONDITIONAL.equals(status) && sub.getConditions() != null) {
            for(DashboardParameter cond : sub.getConditions()) {
                JobSubModeConditionBean conditionObj = new JobSubModeConditionBean();
                // A blank variable name rejects the whole save, not just this condition.
                if (StringUtil.isEmpty(cond.getName())) throw new ValidationException("Condition variable name must not be empty.");
                conditionObj.setContextKey(cond.getName());
                // The operator name comes from the parameter's type string, with the same valueOf
                // failure behaviour as the status lookup.
                conditionObj.setOperator(JobSubModeConditionBean.Operator.valueOf(cond.getType()));
                List<String> conditionValues = new ArrayList<String>();
                if (cond.getValues() != null) {
                    for(String value : cond.getValues()) {
                        // Empty values are allowed only for operators listed in
                        // ChainConfigurator.VALID_EMPTY_VALUE_TYPES; after that check null values
                        // are dropped and empty strings are kept.
                        if (StringUtil.isEmpty(value)
                          && !ChainConfigurator.VALID_EMPTY_VALUE_TYPES.contains(conditionObj.getOperator().name()))
                          throw new ValidationException("Condition value must not be empty.");
                        if (value != null) conditionValues.add(value);
                    }
                }
                // All values are stored in one newline-joined string, so values "a" and "b" are
                // saved as "a\nb".
                conditionObj.setValue(StringUtil.join(conditionValues, "\n"));
                subMode.addJobSubModeConditionBeanChildByJobSubscriptionModeId(conditionObj);
            }
        }
        return subMode;
    }

    /**
     * With no subscriber id a new, unsaved subscriber is returned. Otherwise the row is loaded by
     * primary key together with the submitted EVENT_SUBSCRIBER revision, which is how a concurrent
     * edit shows up as stale data.
     */
    private EventSubscriberBean createSub(DashboardNotificationBean t) throws Database.DBException {
        if (t.getSubscriberId() == null) return new EventSubscriberBean();
        return EventSubscriberBean.getEventSubscriberBeanByPrimaryKeyAndRevision(t.getSubscriberId(), new StatementDefinition.Revision("EVENT_SUBSCRIBER", t.getRevision()));
    }

    public EventSubscriberBean getSubscriber() { return mSubscriber; }

    @Override protected void addCustomResults(Map<String, Object> map) {
        map.put("subscriber", getSubscriber());
    }

    /**
     * Starts from the exceptions the base validation collected and appends Validator field errors
     * for each job and general subscription. It then replaces the action's exception list with the
     * combined one.
     */
    @Override public void validateInput(DashboardNotificationBean t) {
        super.validateInput(t);
        ArrayList<Exception> exceptions = new ArrayList<Exception>();
        exceptions.addAll(getExceptions());
        if (t.getJobSubscriptions() != null)
          for(DashboardNotificationBean.JobSubscription sub : t.getJobSubscriptions()) {
              exceptions.addAll(new Validator().validate(sub));
        }
        if (t.getGeneralSubscriptions() != null)
          for(DashboardNotificationBean.GeneralSubscription sub : t.getGeneralSubscriptions()) {
            exceptions.addAll(new Validator().validate(sub));
        }
        setExceptions(exceptions);
    }
}
