/*
 * Converts notification templates and subscribers from their stored beans into API beans for the
 * notification endpoints. describeTemplate builds a Template and attaches its linked jobs only
 * when its category starts with JOB. describeSubscriber loads every job once into an id map and
 * passes it down through the general and job-execution subscription builders, which read child
 * beans sorted by id and look jobs up in that map. A job reference missing from the map is dropped
 * from a job list, or becomes a null job on a general subscription.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.api.bean.job.Job;
import com.renvilia.ops.api.bean.notification.GeneralSubscription;
import com.renvilia.ops.api.bean.notification.JobExecutionSubscription;
import com.renvilia.ops.api.bean.notification.JobSubscriptionCondition;
import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.bean.notification.Template;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.JobSubscriptionConditionOperator;
import com.renvilia.ops.api.enums.LogLevel;
import com.renvilia.ops.api.enums.SubscriptionJobStatus;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobSubModeConditionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.bean.NotifTemplateBean;
import com.renvilia.ops.bean.NotifTemplateEntityBean;
import com.renvilia.ops.rest.RestAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public abstract class AbstractNotificationAction extends RestAction {
	/**
	 * jobs stays null for categories that are not job categories, so withJobs receives null rather
	 * than an empty list.
	 */
	protected Template describeTemplate(NotifTemplateBean b) throws Exception {
		List<Job> jobs = null;
		boolean appliesToJobs = b.getCategory() != null && b.getCategory().startsWith("JOB");
		if (appliesToJobs) {
			// The nickname order of this query is lost once the beans go into the map, so the jobs
			// are sorted again below.
			List<JobBean> allJobs = JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.ascCI());
			Map<Long,JobBean> jobMap = BeanUtil.toMap(allJobs);

			jobs = new ArrayList<>();

			List<NotifTemplateEntityBean> beans = b.getNotifTemplateEntityBeanChildrenByNotifTemplateId();
			for (NotifTemplateEntityBean e : beans) {
				// remove is used instead of get so that a job linked by two entity rows is added
				// only once, because the second lookup finds nothing; entity ids that match no job
				// are skipped.
				JobBean jobBean = jobMap.remove(e.getEntityId());
				if (jobBean != null) {
					jobs.add(describeSimpleJobTyped(jobBean));
				}
			}

			// Sorts by nickname, ignoring case; the comparator calls compareToIgnoreCase on each
			// nickname directly.
			Collections.sort(jobs, new Comparator<Job>() {
				@Override
				public int compare(Job o1, Job o2) {
					return o1.getNickname().compareToIgnoreCase(o2.getNickname());
				}
			});
		}

		Template t = new Template()
			.withActive(Boolean.TRUE.equals(b.getActive()))
			.withName(b.getName())
			.withId(b.getPrimaryKeyId())
			.withSubjectTemplate(b.getSubject())
			.withBodyTemplate(b.getBody())
			.withCategory(b.getCategory() == null || "ALL".equals(b.getCategory()) ? null: Category.valueOf(b.getCategory()))
			.withDefaultForJobs(appliesToJobs && Boolean.TRUE.equals(b.getDefaultTemplate()))
			.withJobs(jobs);

		return t;
	}

	protected Subscriber describeSubscriber(EventSubscriberBean bean) throws Database.DBException {
		// Loads all jobs once per call and shares the map between both subscription builders.
		List<JobBean> allJobs = JobBean.getAllJobBeanRows();
		Map<Long, JobBean> jobMap = BeanUtil.toMap(allJobs);

		return new Subscriber()
			.withActive(Boolean.TRUE.equals(bean.getActive()))
			.withEmailAddress(bean.getAddress())
			.withId(bean.getPrimaryKeyId())
			.withGeneralSubscriptions(buildGeneralSubscriptions(bean, jobMap))
			.withJobExecutionSubscriptions(buildJobSubscriptions(bean, jobMap));
	}

	private List<JobExecutionSubscription> buildJobSubscriptions(EventSubscriberBean bean, Map<Long, JobBean> jobMap) throws Database.DBException {
		// Sorting by id gives a stable order to the job-execution subscriptions.
		List<JobSubscriptionBean> subs = BeanUtil.createSortedListById(bean.getJobSubscriptionBeanChildrenByEventSubscriberId());
		List<JobExecutionSubscription> result = new ArrayList<>();
		for (JobSubscriptionBean sub: subs) {
			result.add(transformJobSubscription(sub, jobMap));
		}
		return result;
	}

	private JobExecutionSubscription transformJobSubscription(final JobSubscriptionBean bean, Map<Long, JobBean> jobMap) throws Database.DBException {
		boolean allJobs = Boolean.TRUE.equals(bean.getAllJobs());
		final JobExecutionSubscription sub = new JobExecutionSubscription()
			.withActive(Boolean.TRUE.equals(bean.getActive()))
			.withAllJobs(allJobs)
			.withJobs(allJobs ? Collections.<Job>emptyList(): buildJobs(bean, jobMap))
			.withResultConditions(new ArrayList<JobSubscriptionCondition>())
			.withTriggerStates(new LinkedHashSet<SubscriptionJobStatus>());

		addTriggersAndConditions(sub, bean);
		return sub;
	}

	private void addTriggersAndConditions(final JobExecutionSubscription sub, JobSubscriptionBean bean) throws Database.DBException {
		List<JobSubscriptionModeBean> modes = BeanUtil.createSortedListById(bean.getJobSubscriptionModeBeanChildrenByJobSubscriptionId());
		for (JobSubscriptionModeBean js: modes) {
			// Converts the status by enum name; the LinkedHashSet keeps first-seen order and drops
			// repeated statuses.
			sub.getTriggerStates().add(SubscriptionJobStatus.valueOf(js.getStatus().name()));

			// Only CONDITIONAL modes add conditions, and the conditions of all such modes go into
			// one flat list.
			if (js.getStatus() == JobSubscriptionModeBean.Status.CONDITIONAL) {
				List<JobSubModeConditionBean> conds = BeanUtil.createSortedListById(js.getJobSubModeConditionBeanChildrenByJobSubscriptionModeId());
				for (JobSubModeConditionBean c: conds) {
					sub.getResultConditions().add(transformCondition(c));
				}
			}
		}
	}

	private JobSubscriptionCondition transformCondition(JobSubModeConditionBean c)  {
		return new JobSubscriptionCondition()
			.withVariableName(c.getContextKey())
			.withOperator(JobSubscriptionConditionOperator.valueOf(c.getOperator().name()))
			.withValues(getValues(c));
	}

	private List<String> getValues(JobSubModeConditionBean c) {
		// The stored value holds one entry per line, so "a\nb" gives [a, b]; a value that
		// StringUtil.isEmpty reports as empty gives an empty list.
		return StringUtil.isEmpty(c.getValue()) ? Collections.<String>emptyList(): Arrays.asList(c.getValue().split("\n"));
	}

	private List<Job> buildJobs(final JobSubscriptionBean bean, Map<Long, JobBean> jobMap) throws Database.DBException {
		List<JobSubscriptionJobBean> jobs = bean.getJobSubscriptionJobBeanChildrenByJobSubscriptionId();
		List<Job> result = new ArrayList<>(jobs.size());
		for (JobSubscriptionJobBean jsj: jobs) {
			// get is used, not remove, because the same map serves every subscription of this
			// subscriber; ids with no matching job are skipped.
			JobBean jobBean = jobMap.get(jsj.getJobId());
			if (jobBean != null) {
				result.add(describeSimpleJobTyped(jobBean));
			}
		}
		Collections.sort(result, new Comparator<Job>() {
			@Override
			public int compare(Job o1, Job o2) {
				return o1.getNickname().compareToIgnoreCase(o2.getNickname());
			}
		});
		return result;
	}

	private List<GeneralSubscription> buildGeneralSubscriptions(EventSubscriberBean bean, Map<Long, JobBean> jobMap) throws Database.DBException {
		List<EventSubscriptionBean> subs = BeanUtil.createSortedListById(bean.getEventSubscriptionBeanChildrenByEventSubscriberId());
		List<GeneralSubscription> result = new ArrayList<>();
		for (EventSubscriptionBean sub : subs) {
			result.add(transformGeneralSubscription(sub, jobMap));
		}
		return result;
	}

	private GeneralSubscription transformGeneralSubscription(EventSubscriptionBean sub, Map<Long, JobBean> jobMap) throws Database.DBException {
		Job job = null;
		// A null entityId means the subscription names no job, and an id with no matching job also
		// leaves the job null.
		if (sub.getEntityId() != null) {
			JobBean jobBean = jobMap.get(sub.getEntityId());
			job = jobBean == null ? null: describeSimpleJobTyped(jobBean);
		}
		return new GeneralSubscription()
			.withActive(Boolean.TRUE.equals(sub.getActive()))
			.withCategory(Category.valueOf(sub.getCategory()))
			.withLevel(LogLevel.valueOf(sub.getMinLevel()))
			.withJob(job);
	}
}
