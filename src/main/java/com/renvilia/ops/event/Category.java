/*
 * Defines the categories an event can belong to, each with an optional parent category and a flag
 * saying whether users can subscribe to it in general. The job-related constants override three
 * lookups so that entity ids resolve against job rows through JobBean. All other constants fall
 * back to defaults that report no elements, reject every id and return no name. getSubscriptionMap
 * and getSubscribableCategories both walk values() and keep only the constants whose flag is set.
 */
package com.renvilia.ops.event;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.JobBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public enum Category {
    SYSTEM_PARAMETER(null, true),
    QUEUE(null, true),
    /**
     * JOB and its three children share identical overrides, so each delegates to the static job
     * helpers below.
     */
    JOB(null, true) {
        @Override
        public Map<Long, String> getSubscriptionElements() throws Database.DBException {
            return getJobPairs();
        }

        @Override
        public boolean isValidEntityId(Long entityId) throws Database.DBException {
            return validateJob(entityId);
        }

        @Override
        public String getEntityName(Long entityId) throws Database.DBException {
            return getJobName(entityId);
        }
    },
    JOB_CHAIN(JOB, true) {
        @Override
        public Map<Long, String> getSubscriptionElements() throws Database.DBException {
            return getJobPairs();
        }

        @Override
        public boolean isValidEntityId(Long entityId) throws Database.DBException {
            return validateJob(entityId);
        }

        @Override
        public String getEntityName(Long entityId) throws Database.DBException {
            return getJobName(entityId);
        }
    },
    JOB_CONFIG(JOB, true) {
        @Override
        public Map<Long, String> getSubscriptionElements() throws Database.DBException {
            return getJobPairs();
        }

        @Override
        public boolean isValidEntityId(Long entityId) throws Database.DBException {
            return validateJob(entityId);
        }

        @Override
        public String getEntityName(Long entityId) throws Database.DBException {
            return getJobName(entityId);
        }
    },
    /**
     * JOB_RUN can list and resolve jobs, but its false flag keeps it out of getSubscriptionMap and
     * getSubscribableCategories.
     */
    JOB_RUN(JOB, false) {
        @Override
        public Map<Long, String> getSubscriptionElements() throws Database.DBException {
            return getJobPairs();
        }

        @Override
        public boolean isValidEntityId(Long entityId) throws Database.DBException {
            return validateJob(entityId);
        }

        @Override
        public String getEntityName(Long entityId) throws Database.DBException {
            return getJobName(entityId);
        }
    },
    JOB_QUEUER(null, false),
    JOB_RECOVERY(JOB_QUEUER, true),
    JOB_SPAWNER(JOB_QUEUER, false),
    LICENCE(null, true),
    DISPATCH(null, false),
    DASHBOARD(null, false);

    /**
     * Null for top-level categories. A parent constant must be declared above its children,
     * because Java rejects a forward reference to a constant that is not yet initialized.
     */
    private final Category mParent;
    private final boolean mGenerallySubscribable;

    private Category(Category parent, boolean subscribable) {
        mParent = parent;
        mGenerallySubscribable = subscribable;
    }

    public Category getParent() {
        return mParent;
    }

    public boolean isGenericallySubscribable() {
        return mGenerallySubscribable;
    }

    /**
     * Default for categories without addressable entities: every id is rejected.
     */
    public boolean isValidEntityId(Long entityId) throws Database.DBException {
        return false;
    }

    /**
     * Only a missing row yields false; any other DBException from the lookup propagates to the
     * caller.
     */
    private static boolean validateJob(Long entityId) throws Database.DBException {
        try {
            JobBean.getJobBeanByPrimaryKey(entityId);
        } catch (Database.NoDataFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Default is the shared immutable empty map, so callers must not add to it.
     */
    public Map<Long, String> getSubscriptionElements() throws Database.DBException {
        return Collections.emptyMap();
    }

    public String getEntityName(Long entityId) throws Database.DBException {
        return null;
    }

    /**
     * Unlike validateJob, this does not catch the no-data case, so an unknown id surfaces as the
     * lookup's exception.
     */
    private static String getJobName(Long entityId) throws Database.DBException {
        return JobBean.getJobBeanByPrimaryKey(entityId).getNickname();
    }

    /**
     * LinkedHashMap keeps the query's case-insensitive nickname order, so ids such as 7 "alpha"
     * and 3 "Beta" come back in that order rather than sorted by id.
     */
    private static Map<Long, String> getJobPairs() throws Database.DBException {
        List<JobBean> jobs = JobBean.getAllJobBeanRows(JobBean.Columns.NICKNAME.ascCI());
        Map<Long, String> map = new LinkedHashMap<Long, String>();
        for (JobBean job : jobs) {
            map.put(job.getPrimaryKeyId(), job.getNickname());
        }
        return map;
    }

    /**
     * The TreeMap orders enum keys by declaration order. JOB, JOB_CHAIN and JOB_CONFIG are all
     * subscribable, so each call runs the same job query three times.
     */
    public static TreeMap<Category, Map<Long, String>> getSubscriptionMap() throws Database.DBException {
        TreeMap<Category, Map<Long, String>> retVal = new TreeMap<Category, Map<Long, String>>();
        for (Category c : values()) {
            if (c.isGenericallySubscribable()) {
                retVal.put(c, c.getSubscriptionElements());
            }
        }
        return retVal;
    }

    public String getDisplayName() {
        return StringUtil.getDisplayName(this);
    }

    /**
     * Applies the same filter as getSubscriptionMap without touching the database and keeps
     * declaration order.
     */
    public static List<Category> getSubscribableCategories() {
        List<Category> retVal = new ArrayList<Category>();
        for (Category c : values()) {
            if (c.isGenericallySubscribable()) {
                retVal.add(c);
            }
        }
        return retVal;
    }
}
