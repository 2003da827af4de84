package com.renvilia.ops.job;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.job.param.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A job's view of its run: its configuration, the results it saves, the results of the run it was
 * chained from and who interrupted it. Results are saved at once in their own committed
 * transaction, so they stay even when the job fails afterwards.
 */
public class Context {
    private final Long mJobHistoryId;
    private final Long mChainedFromId;
    private final JobConfig mConfig;
    private final String mJobNickname;
    private volatile String mInterruptUser;
    private Map<String, List<Object>> mSourceJobResults;

    public Context(Long jobHistoryId, Long chainedFromId, DateTime scheduledTime, JobConfig config, Long jobId, String jobNickname, boolean adHoc) {
        mJobHistoryId = jobHistoryId;
        mChainedFromId = chainedFromId;
        mConfig = config;
        mJobNickname = jobNickname;
    }

    public JobConfig getConfig() {
        return mConfig;
    }

    public String getJobNickname() {
        return mJobNickname;
    }

    /**
     * @return the user who requested an interrupt of this run, null if none was requested
     */
    public String getInterruptUser() {
        return mInterruptUser;
    }

    public void setInterruptUser(String user) {
        mInterruptUser = user;
    }

    /**
     * Saves a named result of this run. Strings, integers, longs, decimals, booleans and classes
     * keep their type for chain conditions; any other value is saved as its string form.
     */
    public void saveJobResult(String name, Object value) throws Database.DBException {
        saveMultipleJobResults(name, Collections.singletonList(value));
    }

    /**
     * Saves several values under one result name.
     */
    public void saveMultipleJobResults(String name, Collection<?> values) throws Database.DBException {
        final List<JobHistoryResultBean> beans = new ArrayList<JobHistoryResultBean>();
        for (Object value : values) {
            JobHistoryResultBean bean = new JobHistoryResultBean();
            bean.setJobHistoryId(mJobHistoryId);
            bean.setName(name);
            bean.setValue(toValue(value));
            bean.setValueType(getValueType(value));
            beans.add(bean);
        }
        runAutonomous(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (JobHistoryResultBean bean : beans) {
                    bean.persist();
                }
                return null;
            }
        });
    }

    /**
     * @return the results of the run this run was chained from, by name; empty when not chained
     */
    public synchronized Map<String, List<Object>> getSourceJobResults() throws Database.DBException {
        if (mSourceJobResults == null) {
            Map<String, List<Object>> results = new LinkedHashMap<String, List<Object>>();
            if (mChainedFromId != null) {
                List<JobHistoryResultBean> beans = runAutonomous(new Callable<List<JobHistoryResultBean>>() {
                    @Override
                    public List<JobHistoryResultBean> call() throws Exception {
                        return JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(mChainedFromId,
                                JobHistoryResultBean.Columns.JOB_HISTORY_RESULT_ID.asc());
                    }
                });
                for (JobHistoryResultBean bean : beans) {
                    List<Object> list = results.get(bean.getName());
                    if (list == null) {
                        list = new ArrayList<Object>();
                        results.put(bean.getName(), list);
                    }
                    list.add(toTypedValue(bean));
                }
            }
            mSourceJobResults = Collections.unmodifiableMap(results);
        }
        return mSourceJobResults;
    }

    private static String toValue(Object value) {
        if (value instanceof Class) {
            return ((Class<?>) value).getName();
        }
        return value == null ? null : value.toString();
    }

    private static String getValueType(Object value) {
        if (value != null) {
            for (Type type : Type.values()) {
                if (type.getBackingType() == value.getClass() || (type == Type.CLASS && value instanceof Class)) {
                    return type.getBackingType().getName();
                }
            }
        }
        return String.class.getName();
    }

    private static Object toTypedValue(JobHistoryResultBean bean) {
        try {
            return TypeUtil.getTypedValue(bean.getName(), bean.getValue(), bean.getValueType());
        } catch (Exception e) {
            // a value that no longer converts (e.g. a class no longer present) is given as saved
            return bean.getValue();
        }
    }

    private <T> T runAutonomous(Callable<T> work) throws Database.DBException {
        try {
            return ThreadContext.runAutonomous(work, Constant.getDatabase(), mJobNickname);
        } catch (Database.DBException e) {
            throw e;
        } catch (Exception e) {
            throw new Database.DBException(e);
        }
    }
}
