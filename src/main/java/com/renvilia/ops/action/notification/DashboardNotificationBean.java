/*
 * Carries the notification dashboard's form data for two uses. One is search criteria for the
 * notification search: the inherited date range, levels, categories and a filter-info flag. The
 * other is a subscriber edit form: id, address, active flag, revision, and nested job and general
 * subscriptions. Each nested static class models one row of the job or general subscription
 * section, and the field annotations give the validator display names, length limits and required
 * flags. Getters return the stored values as they are, so array fields are null when nothing was
 * set.
 */
package com.renvilia.ops.action.notification;

import com.renvilia.ops.action.DateBoundBean;
import com.renvilia.ops.action.job.DashboardParameter;
import com.renvilia.suite.action.Validator;

public class DashboardNotificationBean extends DateBoundBean {
	private static final long serialVersionUID = 1L;

	/**
	 * The search action uses this flag to apply default dates and to load the level and category
	 * choices for the form.
	 */
	private boolean mIncludeFilterInfo;

	/**
	 * A null id means a new subscriber: the edit action then starts from an empty subscriber
	 * instead of loading one.
	 */
	@Validator.FieldProperty(displayName = "Subscriber Id", maxLength = 0, required = false)
	private Long mSubscriberId;

	/**
	 * Marked required, so validation rejects a form that lacks an address.
	 */
	@Validator.FieldProperty(displayName = "Email Address", maxLength = 255, required = true)
	private String mAddress;

	@Validator.FieldProperty(displayName = "Active", maxLength = 5, required = false)
	private boolean mActive;

	private JobSubscription[] mJobSubscriptions;
	private GeneralSubscription[] mGeneralSubscriptions;

	private Long mRevision;
	/**
	 * Categories and levels pass unchanged into NotificationSearch, where they become filters on
	 * the event log's category and level columns.
	 */
	private String[] mCategories;
	private String[] mLevels;

	public boolean isIncludeFilterInfo() {
		return mIncludeFilterInfo;
	}

	public void setIncludeFilterInfo(boolean includeFilterInfo) {
		mIncludeFilterInfo = includeFilterInfo;
	}

	public Long getSubscriberId() {
		return mSubscriberId;
	}

	public void setSubscriberId(Long subscriberId) {
		mSubscriberId = subscriberId;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public Long getRevision() {
		return mRevision;
	}

	public void setRevision(Long revision) {
		mRevision = revision;
	}

	public String[] getCategories() {
		return mCategories;
	}

	public void setCategories(String[] categories) {
		mCategories = categories;
	}

	public String[] getLevels() {
		return mLevels;
	}

	public void setLevels(String[] levels) {
		mLevels = levels;
	}

	public JobSubscription[] getJobSubscriptions() {
		return mJobSubscriptions;
	}

	public void setJobSubscriptions(JobSubscription[] jobSubscriptions) {
		mJobSubscriptions = jobSubscriptions;
	}

	public GeneralSubscription[] getGeneralSubscriptions() {
		return mGeneralSubscriptions;
	}

	public void setGeneralSubscriptions(GeneralSubscription[] generalSubscriptions) {
		mGeneralSubscriptions = generalSubscriptions;
	}

	/**
	 * One job subscription row: its active flag, whether it covers all jobs or only the listed job
	 * ids, the statuses it selects, and any attached conditions.
	 */
	public static class JobSubscription {
		@Validator.FieldProperty(displayName = "Active", required = false)
		private boolean mActive;

		private boolean mAllJobs;

		@Validator.FieldProperty(displayName = "Job Id", required = false)
		private Long[] mJobIds;

		@Validator.FieldProperty(displayName = "Status", required = false)
		private String[] mStatuses;

		private DashboardParameter[] mConditions;

		public boolean isActive() {
			return mActive;
		}

		public void setActive(boolean active) {
			mActive = active;
		}

		public boolean isAllJobs() {
			return mAllJobs;
		}

		public void setAllJobs(boolean allJobs) {
			mAllJobs = allJobs;
		}

		public Long[] getJobIds() {
			return mJobIds;
		}

		public void setJobIds(Long[] jobIds) {
			mJobIds = jobIds;
		}

		public String[] getStatuses() {
			return mStatuses;
		}

		public void setStatuses(String[] statuses) {
			mStatuses = statuses;
		}

		public DashboardParameter[] getConditions() {
			return mConditions;
		}

		public void setConditions(DashboardParameter[] conditions) {
			mConditions = conditions;
		}
	}

	/**
	 * One general subscription row, keyed by level, category and an optional entity id. Active is
	 * a Boolean object, so a missing value stays null instead of turning into false.
	 */
	public static class GeneralSubscription {
		@Validator.FieldProperty(displayName = "Level", maxLength = 0, required = false)
		private String mSubscriptionLevel;

		@Validator.FieldProperty(displayName = "Category", maxLength = 0, required = false)
		private String mSubscriptionCategory;

		@Validator.FieldProperty(displayName = "Entity Id", maxLength = 0, required = false)
		private Long mSubscriptionEntityId;

		@Validator.FieldProperty(displayName = "Active", maxLength = 0, required = false)
		private Boolean mSubscriptionActive;

		public String getSubscriptionLevel() {
			return mSubscriptionLevel;
		}

		public void setSubscriptionLevel(String subscriptionLevel) {
			mSubscriptionLevel = subscriptionLevel;
		}

		public String getSubscriptionCategory() {
			return mSubscriptionCategory;
		}

		public void setSubscriptionCategory(String subscriptionCategory) {
			mSubscriptionCategory = subscriptionCategory;
		}

		public Long getSubscriptionEntityId() {
			return mSubscriptionEntityId;
		}

		public void setSubscriptionEntityId(Long subscriptionEntityId) {
			mSubscriptionEntityId = subscriptionEntityId;
		}

		public Boolean getSubscriptionActive() {
			return mSubscriptionActive;
		}

		public void setSubscriptionActive(Boolean subscriptionActive) {
			mSubscriptionActive = subscriptionActive;
		}
	}
}
