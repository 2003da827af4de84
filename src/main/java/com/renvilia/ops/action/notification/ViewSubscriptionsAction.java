/*
 * Lists every notification subscriber with its address, active flag, id and its counts of general
 * and job subscriptions, ordered by address. execute runs one read query through the thread
 * context, and addCustomResults exposes the rows under "subscribers"; the input bean is not read.
 */
package com.renvilia.ops.action.notification;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.suite.action.Action;

import java.util.List;
import java.util.Map;

public class ViewSubscriptionsAction extends Action<DashboardNotificationBean> {
    private List<Connection.Row> mSubscribers;
    /**
     * Each derived table counts with a left outer join grouped per subscriber, so a subscriber
     * with no subscriptions gets a count of zero instead of dropping out. The two tables are then
     * joined on subscriber id. The type arrays declare no bind parameters and five result columns
     * in select order.
     */
    private static final StatementDefinition.ReadStmtDefinition SUBSCRIBERS_DEF = new StatementDefinition.ReadStmtDefinition(
      "SELECT e.ADDRESS, e.ACTIVE, e.EVENT_SUBSCRIBER_ID, e.subscription_count, j.job_subscription_count FROM \n" +
      "(select s.ADDRESS, s.ACTIVE, s.EVENT_SUBSCRIBER_ID, count(sub.EVENT_SUBSCRIPTION_ID) as subscription_count \n" +
      "from $px$EVENT_SUBSCRIBER s \n" +
      "left outer join $px$EVENT_SUBSCRIPTION sub on s.EVENT_SUBSCRIBER_ID = sub.EVENT_SUBSCRIBER_ID \n" +
      "group by s.ADDRESS, s.ACTIVE, s.EVENT_SUBSCRIBER_ID ) e \n" +
      "INNER JOIN \n" +
      "(select sj.EVENT_SUBSCRIBER_ID, count(jsub.JOB_SUBSCRIPTION_ID) as job_subscription_count \n" +
      "from $px$EVENT_SUBSCRIBER sj \n" +
      "left outer join $px$JOB_SUBSCRIPTION jsub on sj.EVENT_SUBSCRIBER_ID = jsub.EVENT_SUBSCRIBER_ID \n" +
      "group by sj.EVENT_SUBSCRIBER_ID) j \n" +
      "ON e.EVENT_SUBSCRIBER_ID = j.EVENT_SUBSCRIBER_ID \n" +
      "order by e.ADDRESS", new Connection.DBType[0], new Connection.DBType[] {Connection.DBType.STRING, Connection.DBType.BOOLEAN, Connection.DBType.LONG, Connection.DBType.LONG, Connection.DBType.LONG});

    @Override
    protected void execute(DashboardNotificationBean t) throws Exception {
        mSubscribers = ThreadContext.get().executeQueryDisconnected(SUBSCRIBERS_DEF);
    }

    @Override protected void addCustomResults(Map<String, Object> map) {
        map.put("subscribers", mSubscribers);
    }
}
