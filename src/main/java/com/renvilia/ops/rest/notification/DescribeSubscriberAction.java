/*
 * Returns one subscriber by id, with its general and job-execution subscriptions, built by the
 * inherited describeSubscriber; a missing id caught as NoDataFoundException gives a null view.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.suite.servlet.view.JsonView;

public class DescribeSubscriberAction extends AbstractNotificationAction {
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
			EventSubscriberBean bean = EventSubscriberBean.getEventSubscriberBeanByPrimaryKey(getId());
			Subscriber s = describeSubscriber(bean);

			return new JsonView(s);
		}
		catch (Database.NoDataFoundException e) {
			return null;
		}
	}
}
