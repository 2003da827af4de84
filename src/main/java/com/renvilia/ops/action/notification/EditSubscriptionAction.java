/*
 * Loads one event subscriber, or a blank one when no id is given, and prepares everything the
 * subscription edit page needs. execute reads the subscriber's general and job subscriptions
 * sorted by id and wraps each job subscription with its statuses, job ids and conditions. It then
 * appends a blank placeholder wrapper and lists every job status, every condition operator, the
 * category subscription map and the supported levels for the view. The nested wrapper turns a job
 * subscription's child rows into plain collections the page can render.
 */
package com.renvilia.ops.action.notification;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Database;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobSubModeConditionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.SubscriptionConfigurator;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.MissingPageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EditSubscriptionAction extends Action<DashboardNotificationBean> {
	private EventSubscriberBean mSubscriber;
	private List<EventSubscriptionBean> mSubscriptions;
	private List<JobSubscriptionWrapper> mJobSubscriptions;
	private List<JobSubModeConditionBean.Operator> mConditionOperators;
	private List<JobSubscriptionModeBean.Status> mJobStatuses;
	private TreeMap<Category, Map<Long, String>> mCategorySubs;

	@Override
	protected void execute(DashboardNotificationBean t) throws Exception {
		mCategorySubs = Category.getSubscriptionMap();
		// No id means a new subscriber, so an empty bean stands in and no lookup is made.
		if (t.getSubscriberId() == null) {
			mSubscriber = new EventSubscriberBean();
		} else {
			try {
				mSubscriber = EventSubscriberBean.getEventSubscriberBeanByPrimaryKey(t.getSubscriberId());
			} catch (Database.NoDataFoundException nde) {
				// A missing row is reported as a missing page rather than a database error, so a
				// stale or invalid id does not surface as a query failure.
				throw new MissingPageException(nde);
			}
		}

		// Sorting by id keeps the order stable from one page load to the next.
		mSubscriptions = BeanUtil.createSortedListById(mSubscriber.getEventSubscriptionBeanChildrenByEventSubscriberId());
		mJobSubscriptions = new ArrayList<JobSubscriptionWrapper>();
		// Saved job subscriptions are wrapped in id order, so the placeholder added next is always
		// last.
		for (JobSubscriptionBean b : BeanUtil.createSortedListById(mSubscriber.getJobSubscriptionBeanChildrenByEventSubscriberId())) {
			mJobSubscriptions.add(new JobSubscriptionWrapper(b));
		}
		// always add an empty one to be the placeholder
		mJobSubscriptions.add(new JobSubscriptionWrapper(null));
		// Every status and operator is exposed, in enum declaration order, for the page's pick
		// lists.
		mJobStatuses = Arrays.asList(JobSubscriptionModeBean.Status.values());
		mConditionOperators = Arrays.asList(JobSubModeConditionBean.Operator.values());
	}

	/**
	 * @return the categorySubs
	 */
	public TreeMap<Category, Map<Long, String>> getCategorySubs() {
		return mCategorySubs;
	}

	public EventSubscriberBean getSubscriber() {
		return mSubscriber;
	}

	public List<EventSubscriptionBean> getSubscriptions() {
		return mSubscriptions;
	}

	public List<JobSubscriptionWrapper> getJobSubscriptions() {
		return mJobSubscriptions;
	}

	public List<JobSubscriptionModeBean.Status> getJobStatuses() {
		return mJobStatuses;
	}

	public List<JobSubModeConditionBean.Operator> getConditionOperators() {
		return mConditionOperators;
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		map.put("subscriber", getSubscriber());
		map.put("subscriptions", getSubscriptions());
		map.put("jobSubscriptions", getJobSubscriptions());
		map.put("jobStatuses", getJobStatuses());
		map.put("conditionOperators", getConditionOperators());
		map.put("categorySubs", getCategorySubs());
		// Levels come from the configurator's supported set rather than from all Level values.
		map.put("levels", SubscriptionConfigurator.SUPPORTED_LEVELS);
	}

	/**
	 * After construction, the condition list always holds at least one entry, because a default
	 * EQUALS condition is added when none were loaded.
	 */
	public static class JobSubscriptionWrapper {
		private final JobSubscriptionBean mSubscription;
		private final List<JobSubscriptionModeBean.Status> mStatuses = new ArrayList<JobSubscriptionModeBean.Status>();
		private final Set<Long> mJobIds = new HashSet<Long>();
		private final List<JobSubModeConditionBean> mConditions = new ArrayList<JobSubModeConditionBean>();

		/**
		 * @param js
		 *            if null then create placeholder with default settings.
		 *            Placeholder is always the last element in list and has null ID
		 * @throws Database.DBException
		 */
		private JobSubscriptionWrapper(JobSubscriptionBean js) throws Database.DBException {
			// The placeholder is a new, active, all-jobs subscription with DIED, FAILED and
			// RECOVERY preselected, giving the form its defaults for a new entry.
			if (js == null) {
				mSubscription = new JobSubscriptionBean();
				mSubscription.setActive(true);
				mSubscription.setAllJobs(true);
				mStatuses.add(JobSubscriptionModeBean.Status.DIED);
				mStatuses.add(JobSubscriptionModeBean.Status.FAILED);
				mStatuses.add(JobSubscriptionModeBean.Status.RECOVERY);
			} else {
				mSubscription = js;
				// Each mode row adds its status, but only CONDITIONAL modes add conditions, sorted
				// by id. Two conditional modes would therefore have their conditions concatenated.
				List<JobSubscriptionModeBean> modes = js.getJobSubscriptionModeBeanChildrenByJobSubscriptionId();
				for (JobSubscriptionModeBean m : modes) {
					mStatuses.add(m.getStatus());
					if (m.getStatus() == JobSubscriptionModeBean.Status.CONDITIONAL) {
						mConditions.addAll(BeanUtil.createSortedListById(m.getJobSubModeConditionBeanChildrenByJobSubscriptionModeId()));
					}
				}
				// Job ids go into a set, so a job listed twice appears once.
				for (JobSubscriptionJobBean j : js.getJobSubscriptionJobBeanChildrenByJobSubscriptionId()) {
					mJobIds.add(j.getJobId());
				}
			}
			// Saved subscriptions with no conditional modes also get one blank EQUALS condition,
			// so the condition editor always has a row to show.
			if (mConditions.isEmpty()) {
				JobSubModeConditionBean cond = new JobSubModeConditionBean();
				cond.setOperator(JobSubModeConditionBean.Operator.EQUALS);
				mConditions.add(cond);
			}
		}

		public JobSubscriptionBean getSubscription() {
			return mSubscription;
		}

		public Set<Long> getJobIds() {
			return mJobIds;
		}

		public List<JobSubscriptionModeBean.Status> getStatuses() {
			return mStatuses;
		}

		public List<JobSubModeConditionBean> getConditions() {
			return mConditions;
		}

		/**
		 * Depends on the primary key being null for an unsaved bean; the placeholder is built with
		 * new JobSubscriptionBean and is never saved here.
		 */
		public boolean isPlaceholder() {
			return mSubscription.getPrimaryKeyId() == null;
		}
	}
}
