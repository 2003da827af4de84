/*
 * Returns every event subscriber as a JSON listing, ordered by ADDRESS.ascCI(), with each row
 * converted by the inherited describeSubscriber helper.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.ops.api.bean.notification.Subscriber;
import com.renvilia.ops.api.bean.notification.SubscriberListing;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

public class ListSubscribersAction extends AbstractNotificationAction {
    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        List<EventSubscriberBean> beans = EventSubscriberBean.getAllEventSubscriberBeanRows(EventSubscriberBean.Columns.ADDRESS.ascCI());

        // Sized to the row count because each bean yields exactly one Subscriber, kept in the
        // query's order.
        List<Subscriber> subscribers = new ArrayList<>(beans.size());

        for (EventSubscriberBean s : beans) {
            subscribers.add(describeSubscriber(s));
        }

        SubscriberListing listing = new SubscriberListing().withSubscribers(subscribers);

        return new JsonView(listing);
    }
}
