/*
 * Renders every configured job chain as plain-text trees, one tree per root job, with a blank line
 * between trees. buildChainTree loads the chains, the chain modes grouped by chain id, the job
 * states in effect at the next schedulable time, and all jobs. buildMap merges the states and jobs
 * so that each loaded job id maps to a state, and a job with no current state row gets a new state
 * marked DISABLED. buildResult then points each chain at the shared job objects and sorts the
 * chains by nickname. It picks root jobs, expands their children depth-first while tracking the
 * current path to flag cycles, and prints the resulting TreeNode trees.
 */
package com.renvilia.ops.job.chain;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.collection.Stack;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobChainBean;
import com.renvilia.ops.bean.JobChainModeBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.config.JobConfigurator;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChainVisualizer {
    /**
     * Selects the job-state rows whose EFFECTIVE_DATE to END_DATE range contains the single
     * DATETIME parameter. BETWEEN is inclusive at both ends, so a state that ends exactly at that
     * moment still counts as current.
     */
    private static final StatementDefinition.ReadStmtDefinition GET_CURRENT_STATES_DEF = new StatementDefinition.ReadStmtDefinition(
        "select JOB_STATE.JOB_STATE_ID, JOB_STATE.CUSTOM_CALENDAR_ID, JOB_STATE.EFFECTIVE_DATE, " +
            "JOB_STATE.END_DATE, JOB_STATE.JOB_ID, JOB_STATE.JOB_STATUS, JOB_STATE.SCHEDULE, JOB_STATE.REVISION " +
            " from $px$JOB_STATE JOB_STATE " +
            " WHERE ? BETWEEN " + JobStateBean.Columns.EFFECTIVE_DATE.name() + " AND " + JobStateBean.Columns.END_DATE, Connection.DBType.DATETIME);

    /**
     * Returns a fixed message when no chains exist. Otherwise it loads all the data once up front,
     * and the later steps work only on these in-memory lists and maps.
     */
    public String buildChainTree() throws Exception {
        List<JobChainBean> chains = JobChainBean.getAllJobChainBeanRows();
        String result;
        if (chains.isEmpty()) {
            result = "No chains are configured.";
        } else {
            Map<Long, List<JobChainModeBean>> allModes = loadAllChainModes();
            // States are read as of the next schedulable date-time, not the present one, so the
            // markers in the tree reflect the statuses effective at that moment.
            DateTime nextDate = JobConfigurator.get().getNextSchedulableDateTime();
            List<JobStateBean> currentStates = JobStateBean.getJobStateBeanRows(GET_CURRENT_STATES_DEF, nextDate);
            List<JobBean> allJobBeanRows = JobBean.getAllJobBeanRows();
            Map<Long, JobStateBean> jobLookupMap = buildMap(allJobBeanRows, currentStates);
            result = buildResult(chains, allModes, jobLookupMap);
        }
        return result;
    }

    /**
     * Groups the mode rows by chain id. A chain with no mode rows gets no entry, so allModes.get
     * returns null for it, and JobNode accepts null modes.
     */
    private Map<Long, List<JobChainModeBean>> loadAllChainModes() throws Database.DBException {
        Map<Long, List<JobChainModeBean>> allModes = new HashMap<>();
        for (JobChainModeBean cmb : JobChainModeBean.getAllJobChainModeBeanRows()) {
            List<JobChainModeBean> list = allModes.get(cmb.getJobChainId());
            if (list == null) {
                list = new ArrayList<>(2);
                allModes.put(cmb.getJobChainId(), list);
            }
            list.add(cmb);
        }
        return allModes;
    }

    /**
     * The order matters: the sort comparator calls getSourceJob and getChainedToJob, which declare
     * DBException, so preventJobReloads first sets on each chain the JobBean instances already
     * held in jobLookupMap.
     */
    private String buildResult(List<JobChainBean> chains, Map<Long, List<JobChainModeBean>> allModes, Map<Long, JobStateBean> jobLookupMap) throws Database.DBException, IOException {
        preventJobReloads(chains, jobLookupMap);
        sortChains(chains);
        List<TreeNode> nodes = buildNodes(chains, allModes, jobLookupMap);
        StringWriter writer = new StringWriter();
        try {
            for (int i = 0; i < nodes.size(); i++) {
                // Each tree already ends its last line with a newline, so this extra separator
                // leaves a blank line between consecutive trees.
                if (i != 0) {
                    writer.write("\n");
                }
                TreeNode treeNode = nodes.get(i);
                treeNode.print(writer);
            }
        } finally {
            // Closing a StringWriter does not discard its buffer, so calling toString after close
            // still returns the full text.
            writer.close();
        }
        return writer.toString();
    }

    /**
     * Sorts chains by source nickname, then by target nickname. This order decides the order of
     * siblings under each node. A DBException cannot pass through Comparator, so it is wrapped in
     * a RuntimeException that propagates out of buildResult unchecked.
     */
    private void sortChains(List<JobChainBean> chains) {
        Collections.sort(chains, new Comparator<JobChainBean>() {
            @Override
            public int compare(JobChainBean a, JobChainBean b) {
                try {
                    int cmp = a.getSourceJob().getNickname().compareTo(b.getSourceJob().getNickname());
                    if (cmp == 0) {
                        cmp = a.getChainedToJob().getNickname().compareTo(b.getChainedToJob().getNickname());
                    }
                    return cmp;
                } catch (Database.DBException dbe) {
                    throw new RuntimeException(dbe);
                }
            }
        });
    }

    /**
     * Collections.sort is stable, so roots with equal nicknames keep the order they had in the
     * list it is given.
     */
    private void sortNodes(List<JobNode> chains) {
        Collections.sort(chains, new Comparator<JobNode>() {
            @Override
            public int compare(JobNode a, JobNode b) {
                return a.mJob.getNickname().compareTo(b.mJob.getNickname());
            }
        });
    }

    private List<TreeNode> buildNodes(List<JobChainBean> chains, Map<Long, List<JobChainModeBean>> allModes, Map<Long, JobStateBean> jobLookupMap) throws Database.DBException {
        List<JobNode> rootNodes = buildChainRoots(chains, allModes, jobLookupMap);
        List<TreeNode> nodes = new ArrayList<>(rootNodes.size());
        for (JobNode root : rootNodes) {
            nodes.add(buildTree(root));
        }
        return nodes;
    }

    /**
     * Converts a JobNode subtree into TreeNodes recursively, keeping each node's child order and
     * using JobNode.toString as the printed label.
     */
    private TreeNode buildTree(JobNode root) {
        List<TreeNode> children = new ArrayList<>();
        for (JobNode child : root.mChildren) {
            children.add(buildTree(child));
        }
        return new TreeNode(root.toString(), children);
    }

    /**
     * Two passes pick the roots. The first makes each source job whose state is ENABLED a root
     * once, even if another root also reaches it. The second adds sources that are not ENABLED
     * only when they do not already appear in any tree built so far, including trees added earlier
     * in this pass. Example: with chains A→B and B→C, A disabled and B enabled, pass one roots B
     * (B→C), and pass two roots A, because A is in no tree. If A is enabled and B is disabled,
     * only A is a root.
     */
    private List<JobNode> buildChainRoots(List<JobChainBean> chains, Map<Long, List<JobChainModeBean>> allModes, Map<Long, JobStateBean> jobLookupMap) throws Database.DBException {
        Set<JobNode> rootSet = new HashSet<>();
        Set<Long> rootSources = new HashSet<>();
        for (JobChainBean j : chains) {
            // check for enabled jobs first
            if (!rootSources.contains(j.getSourceJobId()) && doesStateMatch(j.getSourceJobId(), jobLookupMap, JobStateBean.JobStatus.ENABLED)) {
                rootSources.add(j.getSourceJobId());
                rootSet.add(buildRootJobNode(j, chains, allModes, jobLookupMap));
            }
        }
        for (JobChainBean j : chains) {
            // Some chains may start from a disabled job
            if (!rootSources.contains(j.getSourceJobId()) && jobLookupMap.containsKey(j.getSourceJobId()) && !isInChain(rootSet, j)) {
                rootSources.add(j.getSourceJobId());
                rootSet.add(buildRootJobNode(j, chains, allModes, jobLookupMap));
            }
        }
        // HashSet iteration order is arbitrary, so the roots are sorted by nickname to get a
        // repeatable output order.
        List<JobNode> list = new ArrayList<>(rootSet);
        sortNodes(list);
        return list;
    }

    /**
     * A root has no incoming chain, so it carries no mode statuses and never gets the "#" marker.
     * Each root starts with a fresh path stack, so cycle detection is limited to its own tree.
     */
    private JobNode buildRootJobNode(JobChainBean chain, List<JobChainBean> chains, Map<Long, List<JobChainModeBean>> allModes, Map<Long, JobStateBean> jobLookupMap) throws Database.DBException {
        Stack<Long> jobIdStack = new Stack<>();
        JobStateBean state = jobLookupMap.get(chain.getSourceJobId());
        JobNode node = new JobNode(state, null, null);
        node.mChildren = buildChildrenFromSource(chain.getSourceJobId(), chains, allModes, jobIdStack, jobLookupMap);
        node.mCircular = false;
        return node;
    }

    /**
     * Scans all chains for those leaving sourceJobId, so each expanded node costs one pass over
     * the full chain list. The source is pushed before the scan and popped after it, which keeps
     * the stack equal to the current path from the root. A job reached through two different paths
     * is expanded under each path; only a repeat on the same path counts as a cycle.
     */
    private List<JobNode> buildChildrenFromSource(Long sourceJobId, List<JobChainBean> chains, Map<Long, List<JobChainModeBean>> allModes, Stack<Long> jobIdStack, Map<Long, JobStateBean> jobLookupMap) throws Database.DBException {
        List<JobNode> nodes = new ArrayList<>();
        jobIdStack.push(sourceJobId);
        for (JobChainBean j : chains) {
            if (sourceJobId.equals(j.getSourceJobId())) {
                Long targetJobId = j.getChainedToJobId();
                JobStateBean state = jobLookupMap.get(targetJobId);
                // Targets with no state in the map are left out of the tree entirely.
                if (state == null)
                {
                    continue;
                }
                JobNode node = new JobNode(state, j, allModes.get(j.getPrimaryKeyId()));
                // A target already on the path becomes a leaf flagged circular and is not
                // expanded, which stops infinite recursion. Example: with A→B and B→A, the root is
                // A with stack [A], child B is expanded with stack [A,B], and B's child A is found
                // on the stack, so it prints as "A - cycle detected".
                node.mCircular = jobIdStack.contains(targetJobId);
                if (!node.mCircular) {
                    node.mChildren = buildChildrenFromSource(targetJobId, chains, allModes, jobIdStack, jobLookupMap);
                }
                nodes.add(node);
            }
        }
        jobIdStack.pop();
        return nodes;
    }

    /**
     * Searches every root tree depth-first for the chain's source job id.
     */
    private boolean isInChain(Set<JobNode> rootSet, JobChainBean j) {
        for (JobNode node : rootSet) {
            if (node.contains(j.getSourceJobId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the job has no state in the map.
     */
    private boolean doesStateMatch(Long sourceJobId, Map<Long, JobStateBean> jobLookupMap, JobStateBean.JobStatus jobStatus) {
        JobStateBean state = jobLookupMap.get(sourceJobId);
        return state != null && jobStatus.equals(state.getJobStatus());
    }

    /**
     * For each chain, sets the source and target jobs to the JobBean held by that job's state in
     * the map. When there is no state, it calls the chain's own getter and stores the result back
     * through the setter.
     */
    private void preventJobReloads(List<JobChainBean> chains, Map<Long, JobStateBean> jobLookupMap) throws Database.DBException {
        for (JobChainBean cb : chains) {
            JobStateBean loadedSource = jobLookupMap.get(cb.getSourceJobId());
            if (loadedSource != null) {
                cb.setSourceJob(loadedSource.getJob());
            } else {
                cb.setSourceJob(cb.getSourceJob());
            }

            JobStateBean loadedTarget = jobLookupMap.get(cb.getChainedToJobId());
            if (loadedTarget != null) {
                cb.setChainedToJob(loadedTarget.getJob());
            } else {
                cb.setChainedToJob(cb.getChainedToJob());
            }
        }
    }

    /**
     * Each current state gets its JobBean attached from the job list; a state whose job is not in
     * that list keeps whatever job it already had. If two states share a job id, the later one
     * replaces the earlier in the map. Then each job without a state gets a new state marked
     * DISABLED, so every loaded job ends up with a map entry.
     */
    private Map<Long, JobStateBean> buildMap(List<JobBean> jobs, List<JobStateBean> currentStates) {
        Map<Long, JobBean> jobMap = BeanUtil.toMap(jobs);
        Map<Long, JobStateBean> map = new HashMap<>();
        for (JobStateBean jsb : currentStates) {
            JobBean loadedJob = jobMap.get(jsb.getJobId());
            if (loadedJob != null) {
                jsb.setJob(loadedJob);
            }
            map.put(jsb.getJobId(), jsb);
        }
        for (JobBean j : jobs) {
            if (!map.containsKey(j.getPrimaryKeyId())) {
                JobStateBean disabled = new JobStateBean();
                disabled.setJob(j);
                disabled.setJobStatus(JobStateBean.JobStatus.DISABLED);
                map.put(j.getPrimaryKeyId(), disabled);
            }
        }
        return map;
    }

    /**
     * Text tree node drawn with box-drawing connectors. The constructor clears mRoot on every
     * child, so only a node never passed as a child prints without a connector.
     */
    public static class TreeNode {
        private final String mName;
        private final List<TreeNode> mChildren;
        private boolean mRoot = true;

        public TreeNode(String name, TreeNode... children) {
            // Arrays.asList wraps the varargs array in a fixed-size list backed by that array.
            this(name, Arrays.asList(children));
        }

        public TreeNode(String name, List<TreeNode> children) {
            mName = name;
            mChildren = children;
            for (TreeNode n : children) {
                n.mRoot = false;
            }
        }

        public void print(Writer writer) throws IOException {
            print(writer, "", true);
        }

        /**
         * A non-last child gets "├─► " and extends its descendants' prefix with "│      " so the
         * vertical bar continues; the last child gets "└─► " and extends it with spaces. Children
         * of the root add a single space. Example: root R with children X and Y, where Y has child
         * Z, prints "R", " ├─► X", " └─► Y", then Z behind ten spaces (one plus nine) as "└─► Z".
         */
        private void print(Writer writer, String prefix, boolean isTail) throws IOException {
            writer.write(prefix + (isTail ? (mRoot ? "" : "└─► ") : "├─► ") + mName + "\n");
            // Stops before the last child, which is printed separately with isTail true. With no
            // children, size() - 1 is -1, so the loop does not run.
            for (int i = 0; i < mChildren.size() - 1; i++) {
                mChildren.get(i).print(writer, prefix + (isTail ? (mRoot ? " " : "         ") : "│      "), false);
            }
            if (mChildren.size() > 0) {
                mChildren.get(mChildren.size() - 1).print(writer, prefix + (isTail ? (mRoot ? " " : "         ") : "│      "), true);
            }
        }
    }

    /**
     * One occurrence of a job in a chain tree. mSourceChain is the chain leading into this node
     * and is null for roots; mChildren stays an empty list for leaves and for circular nodes.
     */
    public static class JobNode {
        private final JobBean mJob;
        private final JobStateBean mJobState;
        private final JobChainBean mSourceChain;
        private List<JobNode> mChildren = new ArrayList<>(0);
        private List<JobChainModeBean.Status> mSourceChainStatuses = new ArrayList<>();
        private boolean mCircular;

        /**
         * state must be non-null because its job is read immediately. The statuses are sorted by
         * Status's natural ordering, so the label lists them in the same order regardless of row
         * order.
         */
        public JobNode(JobStateBean state, JobChainBean sourceChain, List<JobChainModeBean> modes) throws Database.DBException {
            mJobState = state;
            mJob = state.getJob();
            mSourceChain = sourceChain;
            if (modes != null) {
                for (JobChainModeBean cmb : modes) {
                    mSourceChainStatuses.add(cmb.getStatus());
                }
                Collections.sort(mSourceChainStatuses);
            }
        }

        /**
         * Depth-first search that checks this node first and then its subtrees. Circular nodes
         * have no children, so the recursion always ends.
         */
        public boolean contains(Long jobId) {
            if (mJob.getPrimaryKeyId().equals(jobId)) {
                return true;
            }
            for (JobNode child : mChildren) {
                if (child.contains(jobId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Label format: the nickname, then the mode statuses in parentheses joined by "/", then
         * the cycle note, then "*" for a state that cannot fire, then "#" for a disabled incoming
         * chain. Example: job "nightly" with statuses X and Y, on a cycle, with a DISABLED state
         * and chaining turned off, prints "nightly (X/Y) - cycle detected * #".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(mJob.getNickname());
            if (mSourceChainStatuses != null && !mSourceChainStatuses.isEmpty()) {
                sb.append(" (");
                for (int i = 0; i < mSourceChainStatuses.size(); i++) {
                    JobChainModeBean.Status status = mSourceChainStatuses.get(i);
                    if (i != 0) {
                        sb.append("/");
                    }
                    sb.append(status.getDisplayName());
                }
                sb.append(")");
            }
            if (mCircular) {
                sb.append(" - cycle detected");
            }
            boolean cannotFire = mJobState.getJobStatus() == JobStateBean.JobStatus.DISABLED || mJobState.getJobStatus() == JobStateBean.JobStatus.AD_HOC_ACTIVE;
            // Only an explicit FALSE marks the chain inactive; a null chaining flag does not.
            boolean inactiveChain = mSourceChain != null && Boolean.FALSE.equals(mSourceChain.getChainingEnabled());
            if (cannotFire) {
                sb.append(" *");
            }
            if (inactiveChain) {
                sb.append(" #");
            }
            return sb.toString();
        }
    }
}
