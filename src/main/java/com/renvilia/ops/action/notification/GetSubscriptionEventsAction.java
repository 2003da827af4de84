/*
 * On execution, loads the per-category subscription map and publishes it in the results under
 * "categorySubs"; the bean argument is ignored.
 */
package com.renvilia.ops.action.notification;

import com.renvilia.ops.event.Category;
import com.renvilia.suite.action.Action;

import java.util.Map;
import java.util.TreeMap;

public class GetSubscriptionEventsAction extends Action<DashboardNotificationBean> {

    private TreeMap<Category, Map<Long, String>> mCategorySubs;

    @Override
    protected void execute(DashboardNotificationBean t) throws Exception {
        mCategorySubs = Category.getSubscriptionMap();
    }

    public TreeMap<Category, Map<Long, String>> getCategorySubs() {
        return mCategorySubs;
    }

    /**
     * Puts null under the key if execute has not run yet, since only execute sets the field.
     */
    protected void addCustomResults(Map<String, Object> map) {
        map.put("categorySubs", getCategorySubs());
    }
}
