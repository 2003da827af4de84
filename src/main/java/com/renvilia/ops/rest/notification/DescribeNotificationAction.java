/*
 * Returns one notification by id, together with its event log and subscriber in API form. process
 * loads the NotificationBean, and describe follows its linked event log and subscriber beans to
 * build the response. A missing notification shows up as NoDataFoundException and gives a null
 * view.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.log.Log;
import com.renvilia.ops.api.bean.notification.Notification;
import com.renvilia.ops.api.bean.notification.NotificationSubscriber;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.NotificationBean;
import com.renvilia.suite.servlet.view.JsonView;

public class DescribeNotificationAction extends AbstractNotificationAction {
	private Long mId;

	public Long getId() {
		return mId;
	}
	public void setId(Long id) {
		mId = id;
	}

	@Override
	public JsonView process(RequestExtractor req) throws Exception {
		try {
			NotificationBean notif = NotificationBean.getNotificationBeanByPrimaryKey(getId());
			return new JsonView(describe(notif));
		}
		catch (Database.NoDataFoundException nde) {
			return null;
		}
	}

	/**
	 * Builds the Log inline using the same field mapping as the log endpoints' describe, because
	 * this class extends the notification base instead of the log base.
	 */
	private Notification describe(NotificationBean notif) throws Database.DBException {
		EventLogBean eventLog = notif.getEventLog();
		// The category and level strings go through valueOf and throw if they name no constant.
		Log log = new Log()
			.withCategory(Category.valueOf(eventLog.getCategory()))
			.withEventTime(eventLog.getEventTime())
			.withHost(eventLog.getHost())
			.withId(eventLog.getPrimaryKeyId())
			.withLevel(LogLevel.valueOf(eventLog.getEventLevel()))
			.withMessage(eventLog.getMessage())
			.withSummary(eventLog.getSummary());

		EventSubscriberBean eventSub = notif.getEventSubscriber();
		// The subscriber summary carries only the id, address and active flag, without the
		// subscription lists that describeSubscriber builds.
		NotificationSubscriber sub = new NotificationSubscriber()
			.withId(eventSub.getPrimaryKeyId())
			.withEmailAddress(eventSub.getAddress())
			.withActive(Boolean.TRUE.equals(eventSub.getActive()));

		return new Notification()
			.withLog(log)
			.withSubscriber(sub)
			.withId(notif.getPrimaryKeyId());
	}
}
