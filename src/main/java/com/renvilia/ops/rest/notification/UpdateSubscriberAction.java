/*
 * Creates or updates an email subscriber and all its subscriptions from a JSON request body. With
 * no id a fresh bean is filled in; with an id the stored bean is loaded first, and a missing row
 * returns null. saveSubscription copies the subscriber fields, builds the general event
 * subscriptions and the job execution subscriptions with their trigger modes, conditions and job
 * links, then passes all three to SubscriptionConfigurator. The bean it returns is described back
 * as JSON.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.bean.notification.GeneralSubscriptionUpdateRequest;
import com.renvilia.ops.api.bean.notification.JobExecutionSubscriptionUpdateRequest;
import com.renvilia.ops.api.bean.notification.JobSubscriptionCondition;
import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.bean.notification.SubscriberUpdateRequest;
import com.renvilia.ops.api.enums.SubscriptionJobStatus;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobSubModeConditionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.event.SubscriptionConfigurator;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateSubscriberAction extends AbstractNotificationAction {
	/**
	 * Primary key of the subscriber to update; null means a new subscriber is created.
	 */
	private Long mId;

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		mId = id;
	}

	@Override
	public JsonView process(RequestExtractor req) throws Exception {
		EventSubscriberBean bean;

		if (getId() == null) {
			bean = saveSubscription(new EventSubscriberBean(), req);
		}
		else {
			try {
				bean = EventSubscriberBean.getEventSubscriberBeanByPrimaryKey(getId());
			}
			catch (Database.NoDataFoundException e) {
				return null;
			}

			bean = saveSubscription(bean, req);
		}

		Subscriber s = describeSubscriber(bean);

		return new JsonView(s);
	}

	/**
	 * The address type is always set to EMAIL whatever the request says, and process describes the
	 * bean returned by saveSubscriptions, not the one passed in.
	 */
	private EventSubscriberBean saveSubscription(EventSubscriberBean subscriber, RequestExtractor req) throws ValidationException, Database.DBException {
		SubscriberUpdateRequest updateReq = buildRequestBody(SubscriberUpdateRequest.class, req);
		subscriber.setActive(updateReq.isActive());

		subscriber.setAddressType(EventSubscriberBean.AddressType.EMAIL);
		subscriber.setAddress(updateReq.getEmailAddress());

		List<EventSubscriptionBean> subscriptions = buildSubscriptions(updateReq);

		List<JobSubscriptionBean> jobSubscriptions = buildJobSubscriptions(updateReq);

		return SubscriptionConfigurator.get().saveSubscriptions(subscriber, subscriptions, jobSubscriptions);
	}

	private List<JobSubscriptionBean> buildJobSubscriptions(SubscriberUpdateRequest updateReq) throws Database.DBException, ValidationException {
		List<JobSubscriptionBean> subs = new ArrayList<>();

		if (updateReq.getJobExecutionSubscriptions() != null) {
			for (JobExecutionSubscriptionUpdateRequest js : updateReq.getJobExecutionSubscriptions()) {
				// validate runs before validateJobSubscription, and that runs before
				// buildConditions, so by the time conditions are built a CONDITIONAL trigger is
				// known to have a non-empty condition list.
				validate(js);

				validateJobSubscription(js);

				JobSubscriptionBean s = new JobSubscriptionBean();
				s.setActive(js.isActive());
				s.setJobSubscriptionModeBeanChildrenByJobSubscriptionId(buildConditions(js));

				s.setAllJobs(js.isAllJobs());

				// Job links are added only when allJobs is false; with allJobs true or a null job
				// id list the subscription gets no job children.
				if (!js.isAllJobs() && js.getJobIds() != null) {
					for (Long jobId : js.getJobIds()) {
						JobSubscriptionJobBean jsj = new JobSubscriptionJobBean();
						jsj.setJobId(jobId);
						s.addJobSubscriptionJobBeanChildByJobSubscriptionId(jsj);
					}
				}

				subs.add(s);
			}
		}

		return subs;
	}

	/**
	 * Result conditions must appear exactly when CONDITIONAL is among the trigger states:
	 * CONDITIONAL with null or empty conditions fails, and conditions without CONDITIONAL fail
	 * too.
	 */
	private void validateJobSubscription(JobExecutionSubscriptionUpdateRequest js) throws ValidationException {
		if (js.getTriggerStates().contains(SubscriptionJobStatus.CONDITIONAL)) {
			if (js.getResultConditions() == null || js.getResultConditions().isEmpty()) {
				throw new ValidationException("Conditional trigger state was selected but result conditions were not supplied.");
			}
		}
		else if (js.getResultConditions() != null && !js.getResultConditions().isEmpty()) {
			throw new ValidationException("Result conditions were supplied but the Conditional trigger state was not selected.");
		}
	}

	/**
	 * Builds one mode bean per trigger state, mapping the API status to the bean status by
	 * constant name; only the CONDITIONAL mode gets condition children.
	 */
	private List<JobSubscriptionModeBean> buildConditions(JobExecutionSubscriptionUpdateRequest js) throws ValidationException, Database.DBException {
		List<JobSubscriptionModeBean> list = new ArrayList<>();

		for (SubscriptionJobStatus ts : js.getTriggerStates()) {
			JobSubscriptionModeBean m = new JobSubscriptionModeBean();
			m.setStatus(JobSubscriptionModeBean.Status.valueOf(ts.name()));

			if (ts == SubscriptionJobStatus.CONDITIONAL) {
				for (JobSubscriptionCondition cond : js.getResultConditions()) {
					validate(cond);

					JobSubModeConditionBean conditionObj = new JobSubModeConditionBean();
					conditionObj.setContextKey(cond.getVariableName());
					conditionObj.setOperator(JobSubModeConditionBean.Operator.valueOf(cond.getOperator().name()));
					// multiple condition values are stored newline-separated
					List<String> conditionValues = cond.getValues() == null ? Collections.<String>emptyList() : cond.getValues();
					conditionObj.setValue(StringUtil.join(conditionValues, "\n"));

					m.addJobSubModeConditionBeanChildByJobSubscriptionModeId(conditionObj);
				}
			}

			list.add(m);
		}

		return list;
	}

	/**
	 * Maps each general subscription to an event subscription bean, with the job id as entity id
	 * and level and category stored by constant name; a null list yields an empty result.
	 */
	private List<EventSubscriptionBean> buildSubscriptions(SubscriberUpdateRequest updateReq) throws ValidationException {
		List<EventSubscriptionBean> subs = new ArrayList<>();

		if (updateReq.getGeneralSubscriptions() != null) {
			for (GeneralSubscriptionUpdateRequest gs : updateReq.getGeneralSubscriptions()) {
				validate(gs);

				EventSubscriptionBean es = new EventSubscriptionBean();
				es.setActive(gs.isActive());
				es.setEntityId(gs.getJobId());
				es.setMinLevel(gs.getLevel().name());
				es.setCategory(gs.getCategory().name());

				subs.add(es);
			}
		}

		return subs;
	}
}
