package com.renvilia.ops.stats;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static class that provides an in-memory mapping of statistic name (execution counts and total run time)
 * 
 */

public class RuntimeStatistics {

    /**
     * This one instance is also the lock shared by track, getStatistics and clear.
     */
    private static final RuntimeStatistics SINGLETON = new RuntimeStatistics();

    private RuntimeStatistics() {
    }

    private Map<String, AtomicLong> mExecutionCounts = new ConcurrentHashMap<String, AtomicLong>();
    private Map<String, AtomicLong> mCumulativeExecutionDuration = new ConcurrentHashMap<String, AtomicLong>();

    private static RuntimeStatistics get() {
        return SINGLETON;
    }

    /**
     * Adds the current timing information (end time less startMillis) to the statistics under the given prefix and name.
     * The current time is automatically retrieved at the time of the method call.
     * 
     * @param prefix the prefix of the statistic
     * @param startMillis the start time in milliseconds
     * @param name the name of the statistic
     */
    public static void track(String prefix, long startMillis, String name) {
        long current = System.currentTimeMillis();
        RuntimeStatistics r = RuntimeStatistics.get();
        // The key joins prefix and name with a dot; for example "job" and "run" become "job.run".
        name = prefix + "." + name;
        // Both counters are created and incremented together under the lock, so a name present in
        // the counts map also has a duration entry, and a reset cannot come between.
        synchronized (r) {
            if (!r.mExecutionCounts.containsKey(name)) {
                r.mExecutionCounts.put(name, new AtomicLong());
                r.mCumulativeExecutionDuration.put(name, new AtomicLong());
            }
            r.mExecutionCounts.get(name).incrementAndGet();
            // This adds the elapsed wall-clock time; for example, start 1000 and now 1250 adds 250 ms.
            r.mCumulativeExecutionDuration.get(name).addAndGet(current - startMillis);
        }
    }

    /**
     * Returns a map containing all of the statistics. Each name in the map maps to a subsection containing
     * the following statistics:
     * 
     * executionCount -- number of executions
     * totalDuration -- total time of executions
     * average -- average execution time
     * 
     * This subsection is batched together (the total and average calculations use the execution count and
     * total without de-synchronizing the map).
     * 
     * @return a current map of statistics
     */
    public static Map<String, Object> getStatistics() {
        // A TreeMap so the keys come back sorted by name.
        Map<String, Object> map = new TreeMap<String, Object>();
        RuntimeStatistics r = RuntimeStatistics.get();
        synchronized (r) {
            for (Map.Entry<String, AtomicLong> entry : r.mExecutionCounts.entrySet()) {
                String name = entry.getKey();
                Long count = entry.getValue().get();
                Long time = r.mCumulativeExecutionDuration.get(name).get();
                map.put(name + ".executionCount", count);
                map.put(name + ".totalDuration", time);
                // Total over count, rounded half up to 2 places; for example 250 ms over 3 runs
                // gives 83.33.
                map.put(name + ".average",
                        new BigDecimal(time).divide(new BigDecimal(count), 2, RoundingMode.HALF_UP));
            }
        }
        return map;
    }

    /**
     * Resets all of the statistics
     */
    public static void clear() {
        RuntimeStatistics r = RuntimeStatistics.get();
        // Both maps are cleared under the same lock, so a reader never sees one cleared and the
        // other not.
        synchronized (r) {
            r.mExecutionCounts.clear();
            r.mCumulativeExecutionDuration.clear();
        }
    }
}
