/*
 * Serves a page of sent notifications as JSON, pairing each notification with its log event and
 * its subscriber. buildSearch turns the request parameters into a NotificationSearch bounded by
 * time window, categories, levels and a start key. process runs that search, trims the extra row
 * used to detect another page, and maps every remaining row through transformRow into the listing.
 */
package com.renvilia.ops.rest.notification;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.action.notification.NotificationSearch;
import com.renvilia.ops.api.bean.log.Log;
import com.renvilia.ops.api.bean.notification.Notification;
import com.renvilia.ops.api.bean.notification.NotificationListing;
import com.renvilia.ops.api.bean.notification.NotificationSubscriber;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

public class ListNotificationsAction extends AbstractNotificationAction {
    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        int maxRecords = getMaxRecordsConfig();

        NotificationSearch search = buildSearch(req, maxRecords);

        List<Connection.Row> results = search.query();

        // Example: with a cap of 50 the search can return 51 rows; the 51st row's notification_id
        // becomes the next page's start key and only the first 50 rows are returned.
        boolean capped = results.size() > maxRecords;

        String pagingKey = null;

        if (capped) {
            pagingKey = results.get(results.size() - 1).getLong("notification_id").toString();

            results = results.subList(0, maxRecords);
        }

        List<Notification> logs = new ArrayList<>(results.size());

        for (Connection.Row row : results) {
            logs.add(transformRow(row));
        }

        NotificationListing listing = new NotificationListing().withNotifications(logs).withNextPageStartKey(pagingKey);

        return new JsonView(listing);
    }

    private Notification transformRow(Connection.Row row) {
        // Category and level come back from the row as constant names; a stored name with no
        // matching constant makes valueOf throw, which fails the whole listing.
        Log log = new Log().withCategory(Category.valueOf(row.getString("category")))
                            .withEventTime(row.getDateTime("event_time"))
                            .withHost(row.getString("host"))
                            .withId(row.getLong("event_log_id"))
                            .withLevel(LogLevel.valueOf(row.getString("event_level")))
                            .withMessage(row.getString("message"))
                            .withSummary(row.getString("summary"));

        NotificationSubscriber sub = new NotificationSubscriber().withId(row.getLong("event_subscriber_id"))
                                                                    .withEmailAddress(row.getString("address"))
                                                                    .withActive(row.getBoolean("active"));

        return new Notification().withLog(log).withSubscriber(sub).withId(row.getLong("notification_id"));
    }

    private NotificationSearch buildSearch(RequestExtractor req, int maxRecords) throws ValidationException {
        // Asking for maxRecords + 1 rows supplies the look-ahead row that process needs to decide
        // whether to set a paging key.
        NotificationSearch search = new NotificationSearch(maxRecords + 1, true);

        Long startKey = req.getParameter("startKey") == null ? null : safeParse(req.getParameter("startKey"));
        search.setStartKey(startKey);

        String start = req.getParameter("start");

        // Without a start parameter the window begins one day back from the current time with
        // seconds cleared, plus one minute; at 10:30:45 that is 10:31 on the previous day.
        if (start == null) {
            search.setFromTime(new DateTime().clearSeconds().addDays(-1).addMinutes(1));
        }
        else {
            search.setFromTime(safeParseDateTime(start));
        }

        String end = req.getParameter("end");

        // An absent end is one day after the start, whether that start came from the request or
        // from the default.
        if (end == null) {
            search.setToTime(search.getFromTime().addDays(1));
        }
        else {
            search.setToTime(safeParseDateTime(end));
        }

        String[] categories = req.getParameterMap().get("category");

        search.setCategories(categories);

        // Each category and level name is passed to valueOfCategory or valueOfLevel with the
        // result unused, while the search keeps the raw strings; an absent parameter skips the
        // loop.
        if (categories != null) {
            for (String c : categories) {
                valueOfCategory(c);
            }
        }

        String[] levels = req.getParameterMap().get("level");
        search.setLevels(levels);

        if (levels != null) {
            for (String l : levels) {
                valueOfLevel(l);
            }
        }

        return search;
    }
}
