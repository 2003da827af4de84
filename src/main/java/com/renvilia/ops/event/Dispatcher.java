package com.renvilia.ops.event;

import com.renvilia.jdk.bean.BeanUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Connection.ConnectionEvent;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.mail.Email;
import com.renvilia.jdk.util.NamedThreadFactory;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriberBean.AddressType;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobHistoryResultBean;
import com.renvilia.ops.bean.JobSubModeConditionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean.Status;
import com.renvilia.ops.job.chain.Operator;
import com.renvilia.ops.log.LogWriter;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.template.MessageTemplater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Dispatches event-related information to event subscribers, and to the
 * {@link LogWriter}.
 *
 */
public class Dispatcher {
  private static final Logger LOGGER = Logger.get();

  private static final ThreadLocal<Dispatcher> THREAD_LOCAL = new ThreadLocal<>();
  private static Dispatcher sInstance;

  public static final String NOTIFICATION_FROM_EMAIL = "notificationFromEmail";
  public static final String DEFAULT_FROM = "ops-notification@vendor.example";

  /** The host url */
  public static final String OBSIDIAN_HOST_URL = "notificationHostUrl";

  private ThreadPoolExecutor mExecutor;
  private MessageTemplater mTemplater = new MessageTemplater();
  private LogWriter mLogWriter = new LogWriter();

  /*
   * Cached subscription data, reloaded periodically.
   */
  volatile SubscriptionData mData;
  /**
   * Only read and written while holding the lock on this dispatcher.
   */
  long mLastUpdate = Long.MIN_VALUE;

  /**
   * Protected constructor. Creates a dispatcher without an executor, so
   * dispatches run on the calling thread.
   * 
   * @param registerThreadlocal whether to register this instance as the thread
   *          local
   */
  protected Dispatcher(boolean registerThreadlocal) {
    // Instances from this constructor have no executor, so dispatchIt runs each task synchronously
    // on the calling thread.
    if (registerThreadlocal)
      THREAD_LOCAL.set(this);
  }

  protected static void removeThreadLocal() {
    THREAD_LOCAL.remove();
  }

  protected static boolean existsInThreadLocal() {
    return THREAD_LOCAL.get() != null;
  }

  Dispatcher() {
    LOGGER.info("Initializing");
    // With an unbounded queue, the pool never grows past the 10 core threads and extra tasks wait
    // in the queue. Core timeout lets idle threads end after 60 seconds.
    mExecutor =
        new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    mExecutor.allowCoreThreadTimeOut(true);
    mExecutor.setThreadFactory(new NamedThreadFactory("obsidian-dispatcher") {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = super.newThread(r);
        // Daemon threads, so pending dispatches do not keep the JVM alive.
        t.setDaemon(true);
        return t;
      }
    });
  }

  /**
   * Returns an instance of this Dispatcher - using either the static or thread
   * local instance.
   * 
   * @return an instance of this {@link Dispatcher}
   */
  public static synchronized Dispatcher get() {
    // The thread-local instance is consulted only while no static instance exists. Once get() has
    // created the static one, every thread receives it, including threads that registered their
    // own.
    if (sInstance == null) {
      Dispatcher threadInstance = THREAD_LOCAL.get();
      if (threadInstance != null)
        return threadInstance;
      sInstance = new Dispatcher();
    }
    return sInstance;
  }

  /**
   * Shuts down the internal executor.
   * 
   * @param millisWait how many millis to wait for termination
   * @throws InterruptedException if the thread is interrupted during
   *           termination
   */
  public static void shutdown(long millisWait) throws InterruptedException {
    Dispatcher d = null;
    // The static reference is cleared under the class lock so that a later get() builds a fresh
    // dispatcher. Waiting for termination happens outside the lock, so get() is not blocked
    // meanwhile.
    synchronized (Dispatcher.class) {
      d = sInstance;
      sInstance = null;
    }
    if (d != null) {
      LOGGER.info("Shutting down");
      d.mExecutor.shutdown();
      // awaitTermination returns false on timeout. shutdownNow then interrupts running tasks, and
      // queued tasks never run.
      if (!d.mExecutor.awaitTermination(millisWait, TimeUnit.MILLISECONDS)) {
        d.mExecutor.shutdownNow();
      }
    }
  }

  /**
   * Asynchronously dispatches messages to subscribers and database logger.
   * 
   * @param detail information about the event
   */
  public void dispatch(Event detail) {
    // An empty id set means subscriptions for every entity of the category match.
    dispatch(detail, new Long[0]);
  }

  /**
   * Asynchronously dispatches messages to subscribers and database logger.
   * 
   * @param detail information about the event
   * @param ids entity ids to dispatch information for
   */
  public void dispatch(Event detail, Long... ids) {
    dispatch(detail, null, ids);
  }

  /**
   * Asynchronously dispatches messages to subscribers and database logger.
   * 
   * @param detail information about the event
   * @param status job mode status for matching JobSubscription modes
   * @param ids entity ids to dispatch information for
   */
  public void dispatch(Event detail, String status, Long... ids) {
    detail.setCallerClassName(getCallerClassName());
    DispatcherThread task = new DispatcherThread(this, status, idsToSet(ids), detail);
    dispatchIt(task);
  }

  /**
   * Asynchronously dispatches messages to subscribers and database logger on
   * commit of the current database {@link ThreadContext}
   * 
   * @param detail information about the event
   * @param ids entity ids to dispatch information for
   */
  public void dispatchOnCommit(Event detail, Long... ids) {
    dispatchOnCommit(detail, null, idsToSet(ids));
  }

  /**
   * Asynchronously dispatches messages to subscribers and database logger on
   * commit of the current database {@link ThreadContext}
   * 
   * @param detail information about the event
   * @param status job mode status for matching JobSubscription modes
   * @param ids entity ids to dispatch information for
   */
  public void dispatchOnCommit(Event detail, String status, Long... ids) {
    dispatchOnCommit(detail, status, idsToSet(ids));
  }

  /**
   * Asynchronously dispatches messages to subscribers and database logger on
   * commit of the current database {@link ThreadContext}
   * 
   * @param detail information about the event
   * @param ids entity ids to dispatch information for
   */
  public void dispatchOnCommit(Event detail, Set<Long> ids) {
    dispatchOnCommit(detail, null, ids);
  }

  /**
   * Asynchronously dispatches messages to subscribers and database logger on
   * commit of the current database {@link ThreadContext}
   * 
   * @param detail information about the event
   * @param status job mode status for matching JobSubscription modes
   * @param ids entity ids to dispatch information for
   */
  public void dispatchOnCommit(Event detail, String status, Set<Long> ids) {
    // The caller is captured here, on the calling thread, because the stack on the commit or
    // executor thread would no longer contain it.
    detail.setCallerClassName(getCallerClassName());
    final DispatcherThread task = new DispatcherThread(this, status, ids, detail);
    Connection ctx = ThreadContext.get();
    // Without a connection there is no commit to wait for, so the event is dispatched immediately.
    if (ctx == null) {
      LOGGER.warn("dispatchOnCommit called without connection");
      dispatchIt(task);
    } else {
      // If registering the post-commit event fails, the failure is only logged and the event is
      // never dispatched.
      try {
        ctx.addPostCommitEvent(new ConnectionEvent() {
          @Override
          public void fire(Connection conn) throws Exception {
            dispatchIt(task);
          }
        });
      } catch (DBException e) {
        // Best effort only
        LOGGER.warn("Dispatch on commit failed", e);
      }
    }
  }

  private void dispatchIt(DispatcherThread task) {
    if (mExecutor == null) {
      task.run();
    } else {
      mExecutor.execute(task);
    }
  }

  private Set<Long> idsToSet(Long... ids) {
    // A null array gives an empty set, which getSubscribers treats as matching any entity.
    // Duplicate ids collapse into one.
    return ids == null ? Collections.<Long> emptySet() : new HashSet<>(Arrays.asList(ids));
  }

  public void writeLog(Event detail, Set<Long> subscribers) {
    // Detail lines are joined with newlines. An event without details is written with null rather
    // than an empty string.
    mLogWriter.writeLog(detail.getCallerClassName(), detail.getCategory(), detail.getLevel(),
        detail.getSubject(), detail.getDetails().isEmpty() ? null : StringUtil.join(
            detail.getDetails(), "\n"), subscribers);
  }

  /**
   * Receives event information and event IDs, and determines which
   * {@link EventSubscriptionBean}s match the information given. Then logs the
   * event and notifies the matching subscribers.
   * 
   */
  static class DispatcherThread implements Runnable {
    /**
     * 60 * 1000 = 60000 ms, so subscriptions are reloaded at most once a minute, by the first
     * dispatch after the period ends.
     */
    private static final long RELOAD_PERIOD = 60 * 1000L;

    private final Dispatcher mDispatcher;

    private final Set<Long> mIds;
    private final Event mDetail;
    private final String mStatus;

    DispatcherThread(Dispatcher dispatcher, String status, Set<Long> ids, Event detail) {
      mDispatcher = dispatcher;
      mStatus = status;
      mIds = ids;
      mDetail = detail;
    }

    @Override
    public void run() {
      try {
        SubscriptionData data = updateSubscriptions();

        /**
         * handle catch-all for licence violations
         */
        handleLicenceViolation(data);

        // Get the subscribers that we should notify
        Set<Long> subscribers =
            mDetail.isSuppressNotifications() || data == null ? Collections.<Long> emptySet() : getSubscribers(
                data, mDetail.getCategory(), mIds, mStatus, mDetail.getSecondaryCategory(),
                mDetail.getTargetEntityId());
        // Inactive subscribers are not notified below, so no notification is recorded for them.
        subscribers.removeIf(id -> data.mSubscribers.get(id) == null
            || !Boolean.TRUE.equals(data.mSubscribers.get(id).getActive()));
        // The event is logged even when notifications are suppressed or nobody matched, in which
        // case the subscriber set is empty.
        log(subscribers);

        Map<AddressType, List<EventSubscriberBean>> subMap = getSubscribersByType(subscribers, data);
        for (Entry<AddressType, List<EventSubscriberBean>> entry : subMap.entrySet()) {
          AddressType type = entry.getKey();
          // Each address type is notified separately, so a failure for one type does not stop the
          // others.
          try {
            notify(type, entry.getValue(), data);
          } catch (Exception e) {
            LOGGER.error("Error notifying subscribers of type " + type + " of event: " + mDetail, e);
          }
        }
      } catch (Exception e) {
        LOGGER.error("Error processing event dispatch: " + mDetail, e);
      }
    }

    /**
     * Updates in memory data if older than RELOAD_PERIOD and returns the
     * up-to-date {@link SubscriptionData}.
     * 
     * @return data
     */
    private SubscriptionData updateSubscriptions() {
      // In case of exception connection may be leaked, so retain reference to
      // free before release
      Connection conn = null;
      boolean connInitialized = false;
      try {
        // Only one thread reloads the data at a time
        synchronized (mDispatcher) {
          // The staleness check and the reload share the lock on the dispatcher. Concurrent tasks
          // wait here and then see the fresh timestamp instead of reloading again. While mData is
          // null, or mLastUpdate is still Long.MIN_VALUE, the first task always reloads.
          if ((mDispatcher.mData == null)
              || (mDispatcher.mLastUpdate < System.currentTimeMillis() - RELOAD_PERIOD)) {
            conn = ThreadContext.get();
            if (conn == null) {
              connInitialized = true;
              conn = connect();
            }
            // Now execute a reload
            reloadSubs();
            // Set only after a successful reload, so a failed reload is retried by the next
            // dispatch instead of waiting a full period.
            mDispatcher.mLastUpdate = System.currentTimeMillis();
          }
        }
      } catch (Exception e) {
        // Log and continue
        LOGGER.error("Could not load subscriptions - notifications may be out of date", e);
      } finally {
        // Release the connection
        if (connInitialized && (conn != null)) {
          // Released only when this method opened the connection. A connection already in the
          // ThreadContext belongs to the caller and stays open.
          ThreadContext.release();
        }
      }

      // Read outside the lock. If no load has ever succeeded, this is null.
      return mDispatcher.mData;
    }

    /**
     * Resets the subscription data and reloads from the database
     * 
     * @throws Exception if the reload failed
     */
    void reloadSubs() throws Exception {
      LOGGER.debug("Reloading subscription state");
      // We build up the map in a local variable so we don't hit anyone in
      // the middle of a reload; swap out then the map is fully re-populated
      List<EventSubscriberBean> subscribers = getAllSubscribers();

      Map<String, List<EventSubscriptionBean>> subMap = new HashMap<>();
      List<EventSubscriptionBean> allSubs = getAllSubscriptions();
      for (EventSubscriptionBean eventSub : allSubs) {
        addSubscription(subMap, eventSub);
      }

      List<JobSubscriptionBean> allJobSubs = getAllJobSubscriptions();

      Map<Long, Set<Long>> jobSubJobs = new HashMap<>();
      List<JobSubscriptionJobBean> allJobSubJobs = getAllJobSubscriptionJobs();
      for (JobSubscriptionJobBean jobSubJob : allJobSubJobs) {
        addJobSubJob(jobSubJobs, jobSubJob);
      }

      Map<Long, List<JobSubscriptionModeBean>> jobSubModes = new HashMap<>();
      List<JobSubscriptionModeBean> allJobSubModes = getAllJobSubscriptionModes();
      for (JobSubscriptionModeBean mode : allJobSubModes) {
        addJobSubMode(jobSubModes, mode);
      }

      Map<Long, List<JobSubModeConditionBean>> jobSubConds = new HashMap<>();
      List<JobSubModeConditionBean> allJobConds = getAllJobSubConditions();
      for (JobSubModeConditionBean cond : allJobConds) {
        addJobSubModeCond(jobSubConds, cond);
      }
      SubscriptionData data = new SubscriptionData();
      data.mSubscribers = BeanUtil.toMap(subscribers);
      data.mSubscriptions = subMap;
      data.mJobSubscriptions = allJobSubs;
      data.mJobSubscriptionJobs = jobSubJobs;
      data.mJobSubscriptionModes = jobSubModes;
      data.mJobSubscriptionModeConditions = jobSubConds;

      // Read last, so a parameter failure throws before the publish and discards the whole reload.
      // The previous data stays in place and mLastUpdate is not advanced.
      data.mFromEmail = getFromEmail();

      // The whole snapshot is built in locals and published with this single volatile write. A
      // reader therefore sees either the previous data or the complete new set, never a mix.
      mDispatcher.mData = data;
    }

    protected void addJobSubModeCond(Map<Long, List<JobSubModeConditionBean>> jobSubConds,
        JobSubModeConditionBean cond) {
      addList(jobSubConds, cond, cond.getJobSubscriptionModeId());
    }

    protected void addJobSubMode(Map<Long, List<JobSubscriptionModeBean>> jobSubModes,
        JobSubscriptionModeBean mode) {
      addList(jobSubModes, mode, mode.getJobSubscriptionId());
    }

    /**
     * addSet and addList take the value before the key. Here the key is the job subscription id
     * and the value is the job id, so each job subscription maps to the set of job ids it covers.
     * This is the key matchesJob looks up by primary key.
     */
    protected void addJobSubJob(Map<Long, Set<Long>> jobSubJobs, JobSubscriptionJobBean jobSubJob) {
      addSet(jobSubJobs, jobSubJob.getJobId(), jobSubJob.getJobSubscriptionId());
    }

    protected void addSubscription(Map<String, List<EventSubscriptionBean>> subMap,
        EventSubscriptionBean eventSub) {
      addList(subMap, eventSub, eventSub.getCategory());
    }

    String getFromEmail() throws ParameterException {
      return Parameters.get().getSingle(String.class, NOTIFICATION_FROM_EMAIL);
    }

    protected List<JobSubModeConditionBean> getAllJobSubConditions() throws DBException {
      return JobSubModeConditionBean.getAllJobSubModeConditionBeanRows();
    }

    protected List<JobSubscriptionModeBean> getAllJobSubscriptionModes() throws DBException {
      return JobSubscriptionModeBean.getAllJobSubscriptionModeBeanRows();
    }

    protected List<EventSubscriptionBean> getAllSubscriptions() throws DBException {
      return EventSubscriptionBean.getAllEventSubscriptionBeanRows();
    }

    protected List<JobSubscriptionBean> getAllJobSubscriptions() throws DBException {
      return JobSubscriptionBean.getAllJobSubscriptionBeanRows();
    }

    protected List<JobSubscriptionJobBean> getAllJobSubscriptionJobs() throws DBException {
      return JobSubscriptionJobBean.getAllJobSubscriptionJobBeanRows();
    }

    protected List<EventSubscriberBean> getAllSubscribers() throws DBException {
      return EventSubscriberBean.getAllEventSubscriberBeanRows();
    }

    private <K, V> void addList(Map<K, List<V>> map, V v, K k) {
      List<V> list = map.get(k);
      if (list == null) {
        list = new ArrayList<>();
        map.put(k, list);
      }
      list.add(v);
    }

    private <K, V> void addSet(Map<K, Set<V>> map, V v, K k) {
      Set<V> list = map.get(k);
      if (list == null) {
        list = new HashSet<>();
        map.put(k, list);
      }
      list.add(v);
    }

    /**
     * Connects to the database
     * 
     * @return connection
     * @throws DBException
     */
    Connection connect() throws DBException {
      return ThreadContext.initConnection(Constant.getDatabase(), Dispatcher.class.getSimpleName());
    }

    /**
     * Log via the {@link LogWriter}
     * 
     * @param subscribers which are subscribed to the event
     */
    void log(Set<Long> subscribers) {
      mDispatcher.writeLog(mDetail, subscribers);
    }

    /**
     * Sends the event to the given subscribers. Only email subscribers are
     * notified.
     * 
     * @param type of the subscribers
     * @param subs subscribing to the given type
     * @param data the current subscription data
     * @throws Exception if the notification failed
     */
    void notify(AddressType type, List<EventSubscriberBean> subs, SubscriptionData data)
        throws Exception {
      // Only EMAIL is handled, and other address types are passed over without error. All
      // recipients go on one message as TO.
      if (type == AddressType.EMAIL) {
        StringBuilder subject = new StringBuilder();
        StringBuilder body = new StringBuilder();
        List<String> to = new ArrayList<>();
        for (EventSubscriberBean sub : subs) {
          to.add(sub.getAddress());
        }
        applyTemplate(type, subject, body, to);
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("Message to be sent has subject: " + subject + "\nand body: " + body);
        }
        String from = data.mFromEmail;
        // When the parameter is unset, the built-in sender address is used.
        if (from == null) {
          from = DEFAULT_FROM;
        }
        Email mail = Email.getEmail(from, subject.toString());
        for (String toEmail : to) {
          mail.addRecipient(toEmail, Email.RecipientType.TO_RECIPIENT_TYPE);
        }
        // The HTML body comes from the template, while the plain-text part always carries only the
        // event subject.
        mail.setBodyText(body.toString(), Email.BodyType.HTML_TEXT_TYPE);
        // Always set plain text to be the subject
        mail.setBodyText(mDetail.getSubject(), Email.BodyType.PLAIN_TEXT_TYPE);
        mail.send();
      }
    }

    protected void applyTemplate(AddressType type, StringBuilder subject, StringBuilder body,
        List<String> to) throws IOException, DBException, ParameterException {
      mDispatcher.mTemplater.applyTemplate(type, to, subject, body, mDetail, mIds);
    }

    /**
     * Find all the active subscribers for the given subscriber ids
     * 
     * @param subscribers to find
     * @return subscribers mapped to their address type
     */
    private Map<AddressType, List<EventSubscriberBean>> getSubscribersByType(
        Set<Long> subscribers, SubscriptionData data) {
      Map<Long, EventSubscriberBean> subs = data == null ? null : data.mSubscribers;
      Map<AddressType, List<EventSubscriberBean>> retVal = new HashMap<>();
      if (subs != null) {
        for (Long id : subscribers) {
          EventSubscriberBean sub = subs.get(id);
          // Ids without a known subscriber are dropped, as are inactive subscribers. A null
          // subscriber map gives an empty result.
          if (sub != null && Boolean.TRUE.equals(sub.getActive())) {
            List<EventSubscriberBean> list = retVal.get(sub.getAddressType());
            if (list == null) {
              list = new ArrayList<>();
              retVal.put(sub.getAddressType(), list);
            }
            list.add(sub);
          }
        }
      }
      return retVal;
    }

    /**
     * Finds all matching subscriptions that match the category of the current
     * {@link Event}. This will match subscriptions with the most fine-grained
     * criteria, but will also match "inherited" subscriptions for parent
     * categories.
     * 
     * @param category the category to match
     * @return a list of subscriptions that match
     */
    private List<EventSubscriptionBean> matchSubscriptions(Category category, SubscriptionData data) {
      List<EventSubscriptionBean> subscriptions = new ArrayList<>();
      loadSubscriptions(category, subscriptions, data.mSubscriptions);
      return subscriptions;
    }

    private void loadSubscriptions(Category category, List<EventSubscriptionBean> subs,
        Map<String, List<EventSubscriptionBean>> subsMap) {
      if (subsMap != null) {
        // Subscriptions are keyed by the category's toString, as in addSubscription. Walking up
        // the parents means a subscription on a parent category also receives events of its child
        // categories.
        List<EventSubscriptionBean> list = subsMap.get(category.toString());
        if (list != null) {
          subs.addAll(list);
        }
        if (category.getParent() != null) {
          loadSubscriptions(category.getParent(), subs, subsMap);
        }
      }
    }

    /**
     * Finds all the subscriptions and returns subscriber IDs for these.
     * 
     * This will first iterate through the main {@link EventSubscriptionBean}s.
     * Then, for job run events with a single job id, a status and a target
     * entity id, it will also match the {@link JobSubscriptionBean}s.
     * 
     * @param category the category to match
     * @param ids entity ids of the event; if null or empty, any entity matches
     * @param status null if none, else the job mode status to match
     * @param secondaryCategory null if none, else to match
     * @param targetEntityId null if none, else the job history id
     * @return the set of subscriber IDs
     * @throws DBException if the query failed
     */
    private Set<Long> getSubscribers(SubscriptionData data, Category category, Set<Long> ids,
        String status, Category secondaryCategory, Long targetEntityId) throws DBException {
      List<EventSubscriptionBean> subscriptions = matchSubscriptions(category, data);
      Set<Long> retVal = new HashSet<>(subscriptions.size());
      boolean noIdForEvent = (ids == null || ids.isEmpty());
      for (EventSubscriptionBean bean : subscriptions) {
        Long entityId = bean.getEntityId();
        Level notificationLevel = Level.valueOf(bean.getMinLevel());
        // minLevel must name a Level constant. An event is included when its level sorts at or
        // before the subscription's minimum in enum order and the subscription is active. It must
        // also meet one of these: the event has no ids, the subscription has no entity id, or the
        // subscription's entity id is among the event's ids.
        boolean include =
            mDetail.getLevel().compareTo(notificationLevel) <= 0
                && Boolean.TRUE.equals(bean.getActive())
                && (noIdForEvent || entityId == null || ids.contains(entityId));
        if (include) {
          retVal.add(bean.getEventSubscriberId());
        }
      }

      /** job run events also match job subscriptions **/
      if ((targetEntityId != null && ids != null && ids.size() == 1)
          && status != null
          && (Category.JOB_RUN == category || Category.JOB_RUN == secondaryCategory)) {
        // Job subscriptions apply only when all of these hold: there is exactly one id, taken as
        // the job id; there is a status; there is a target entity id, used as the job history id;
        // and JOB_RUN is the primary or secondary category.
        Long jobId = ids.iterator().next();
        for (JobSubscriptionBean sub : data.mJobSubscriptions) {
          // Subscribers already matched above are skipped, which also spares the conditional check
          // and its database read.
          if (!retVal.contains(sub.getEventSubscriberId()) && Boolean.TRUE.equals(sub.getActive())
              && matchesJob(data, sub, jobId) && matchesMode(data, sub, status, jobId, targetEntityId)) {
            // Add it!
            retVal.add(sub.getEventSubscriberId());
          }
        }
      }

      return retVal;
    }

    private boolean matchesMode(SubscriptionData data, JobSubscriptionBean sub, String status,
        Long jobId, Long jobHistoryId) throws DBException {
      List<JobSubscriptionModeBean> modes = data.mJobSubscriptionModes.get(sub.getPrimaryKeyId());
      if (modes != null) {
        for (JobSubscriptionModeBean m : modes) {
          // A COMPLETED status also satisfies CONDITIONAL modes whose conditions all hold. Any
          // other mode matches only when its status name equals the status string exactly. The
          // first matching mode ends the search.
          if (status.equals(Status.COMPLETED.name())
              && (m.getStatus() == JobSubscriptionModeBean.Status.CONDITIONAL)) {
            boolean matchesCond = matchesConditional(data, jobHistoryId, m);
            if (matchesCond) {
              return true;
            }
          }
          if (m.getStatus().name().equals(status)) {
            return true;
          }
        }
      }
      return false;
    }

    private boolean matchesConditional(SubscriptionData data, Long jobHistoryId,
        JobSubscriptionModeBean m) throws DBException {
      List<JobSubModeConditionBean> conds =
          data.mJobSubscriptionModeConditions.get(m.getPrimaryKeyId());
      // With no conditions stored for the mode, the result stays false, so a CONDITIONAL mode
      // without conditions never matches.
      boolean isModeMatch = false;

      if (conds != null) {
        // A connection is opened only if the thread has none. It is released right after the read,
        // so it is not held during evaluation.
        boolean createConn = (ThreadContext.get() == null);
        if (createConn) {
          ThreadContext.initConnection(Constant.getDatabase(), "dispatcher");
        }
        List<JobHistoryResultBean> jobHistoryResultBeans;
        try {
          jobHistoryResultBeans = loadJobHistoryResults(jobHistoryId);
        } finally {
          if (createConn) {
            ThreadContext.release();
          }
        }

        // Conditions are combined with AND, and the loop stops at the first one that fails.
        isModeMatch = true;
        Iterator<JobSubModeConditionBean> condIter = conds.iterator();

        while (isModeMatch && condIter.hasNext()) {
          JobSubModeConditionBean condition = condIter.next();
          List<JobHistoryResultBean> values = new ArrayList<>();
          List<String> stringValues = new ArrayList<>();
          // Only results whose name equals the condition's context key are passed to the operator.
          for (JobHistoryResultBean result : jobHistoryResultBeans) {
            if (condition.getContextKey().equals(result.getName())) {
              values.add(result);
              stringValues.add(result.getValue());
            }
          }

          // The operator is resolved by the name of the condition's operator, so both enums must
          // share constant names.
          Operator op =
              com.renvilia.ops.job.chain.Operator.valueOf(condition.getOperator().toString());
          // Several expected values are stored separated by newlines, and a null value gives an
          // empty list. Any exception from evaluation counts as a failed match.
          try {
            // Value is separated by newline
            List<String> expectedValues =
                Arrays.asList(condition.getValue() == null ? new String[] {} : condition.getValue()
                    .split("\n"));
            boolean currentEval = op.evaluate(expectedValues, values);
            isModeMatch &= currentEval;
            if (!isModeMatch) {
              LOGGER.warn(String.format(
                  "Did not match conditional job notification for job history id [%s] and "
                      + "variable name [%s].", jobHistoryId, condition.getContextKey()));
            }
          } catch (Exception e) {
            isModeMatch = false;
            LOGGER.warn("Did not match conditional job notification due to exception", e);
          }

        }
      }

      LOGGER.debug(String.format("%s conditional job notification for job history id [%s].",
          isModeMatch ? "Matched" : "Did not match", jobHistoryId));

      return isModeMatch;
    }

    protected List<JobHistoryResultBean> loadJobHistoryResults(Long jobHistoryId) throws DBException {
      return JobHistoryResultBean.getJobHistoryResultBeanRowsByJobHistoryId(jobHistoryId);
    }

    private boolean matchesJob(SubscriptionData data, JobSubscriptionBean sub, Long jobId) {
      // allJobs covers every job. Otherwise the job must be in the set built by addJobSubJob for
      // this subscription.
      if (Boolean.TRUE.equals(sub.getAllJobs())) {
        return true;
      }
      Set<Long> subbedJobIds = data.mJobSubscriptionJobs.get(sub.getPrimaryKeyId());
      return (subbedJobIds != null && subbedJobIds.contains(jobId));
    }

    /**
     * One email subscriber, built once and shared by all tasks. Arrays.asList gives a fixed-size
     * list.
     */
    private static final List<EventSubscriberBean> LICENCE_VIOLATION_SUBS = Arrays
        .asList(new EventSubscriberBean());
    static {
      LICENCE_VIOLATION_SUBS.get(0).setAddress("licence-violation@vendor.example");
      LICENCE_VIOLATION_SUBS.get(0).setAddressType(EventSubscriberBean.AddressType.EMAIL);
    }

    /**
     * Send out notification for licence violations
     * 
     * @param data
     */
    private void handleLicenceViolation(SubscriptionData data) {
      // FATAL LICENCE events go to this fixed address regardless of subscriptions or
      // suppressNotifications, before normal matching.
      if (mDetail.getLevel().equals(Level.FATAL) && mDetail.getCategory().equals(Category.LICENCE)) {
        try {
          notify(AddressType.EMAIL, LICENCE_VIOLATION_SUBS, data);
        } catch (Exception e) {
          LOGGER
              .error("Error notifying subscribers of type " + AddressType.EMAIL + " of event: "
                  + mDetail, e);
        }
      }
    }
  }

  /**
   * Holds one reload's snapshot. Each reload replaces the instance instead of updating it in
   * place.
   */
  static class SubscriptionData {
    Map<String, List<EventSubscriptionBean>> mSubscriptions;
    List<JobSubscriptionBean> mJobSubscriptions;
    Map<Long, Set<Long>> mJobSubscriptionJobs;
    Map<Long, List<JobSubscriptionModeBean>> mJobSubscriptionModes;
    Map<Long, List<JobSubModeConditionBean>> mJobSubscriptionModeConditions;
    Map<Long, EventSubscriberBean> mSubscribers;
    String mFromEmail;
  }

  private String getCallerClassName() {
    StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
    // Starts at 1 to skip the getStackTrace frame. Frames of Dispatcher itself and of classes
    // whose name starts with java.lang.Thread are skipped, so the first frame outside these is
    // returned. If none is found, the dispatcher's own name is used.
    for (int i = 1; i < stElements.length; i++) {
      StackTraceElement ste = stElements[i];
      if (ste.getClassName() != null && !ste.getClassName().equals(Dispatcher.class.getName())
          && (ste.getClassName().indexOf("java.lang.Thread") != 0)) {
        return ste.getClassName();
      }
    }
    return Dispatcher.class.getName();
  }
}
