/*
 * Deletes a subscriber by id and returns its description as it stood before the delete. The bean
 * is loaded and described first, and then SubscriptionConfigurator deletes the subscriber by the
 * described id. A missing id shows up as NoDataFoundException and gives a null view, with nothing
 * deleted.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.event.SubscriptionConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

public class DeleteSubscriberAction extends AbstractNotificationAction {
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

			SubscriptionConfigurator.get().deleteSubscriber(s.getId());

			return new JsonView(s);
		}
		catch (Database.NoDataFoundException e) {
			return null;
		}
	}
}
