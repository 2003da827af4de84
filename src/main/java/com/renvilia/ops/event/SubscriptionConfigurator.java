/*
 * Validates and stores an email subscriber's event and job subscriptions, and deletes subscribers
 * with their dependent rows. saveSubscriptions is the entry point. It normalizes the subscriber,
 * checks the address, then validates each event and job subscription while attaching it to the
 * subscriber. All messages go into one ValidationException, and nothing is persisted unless that
 * exception ends up empty. deleteSubscriptions is shared by save and delete, so a save replaces a
 * known subscriber's subscriptions instead of adding to them.
 */
package com.renvilia.ops.event;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.EventSubscriberBean;
import com.renvilia.ops.bean.EventSubscriptionBean;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobSubModeConditionBean;
import com.renvilia.ops.bean.JobSubscriptionBean;
import com.renvilia.ops.bean.JobSubscriptionJobBean;
import com.renvilia.ops.bean.JobSubscriptionModeBean;
import com.renvilia.ops.bean.NotificationBean;
import com.renvilia.suite.action.ValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SubscriptionConfigurator {

  /**
   * The private constructor leaves this instance as the only one, reached through get().
   */
  private static final SubscriptionConfigurator INSTANCE = new SubscriptionConfigurator();
  private static final String EMAIL_REGEX = ".+@.+\\.[a-zA-Z]+";
  /**
   * The only Level values accepted as a subscription minimum level; any other constant fails at
   * the "invalid for subscriptions" check.
   */
  public static final Level[] SUPPORTED_LEVELS = { Level.ERROR, Level.WARNING, Level.INFO };

  private SubscriptionConfigurator(){}
  public static SubscriptionConfigurator get(){ return INSTANCE; }
  
  public  EventSubscriberBean saveSubscriptions(EventSubscriberBean sub, List<EventSubscriptionBean> subscriptions, List<JobSubscriptionBean> jobSubscriptions) throws ValidationException, Database.DBException{
    // we don't allow other address types than EMAIL currently
    sub.setAddressType(EventSubscriberBean.AddressType.EMAIL);
    // A null active flag becomes false, so only an explicit TRUE stays active.
    sub.setActive(Boolean.TRUE.equals(sub.getActive()));
    
    ValidationException ex = new ValidationException();
    // The format check runs only when an address is present, and the uniqueness lookup runs only
    // when the format passes, which avoids a database query for a malformed address.
    if(ex.validateMandatoryValue("Email address", sub.getAddress())){
      if(!Pattern.matches(EMAIL_REGEX, sub.getAddress())){
        ex.add("Email address is invalid.");
      } else {
        validateUniqueAddress(sub, ex);
      }
    }
    
    // A subscriber that already has a key loses its stored subscriptions here, so the submitted
    // lists below become the complete set.
    if(sub.getPrimaryKeyId() != null){
      deleteSubscriptions(sub);
    }
    // Each entry is validated against the whole list so duplicates across entries can be found.
    for(EventSubscriptionBean e : subscriptions){
      validateSubscription(e, subscriptions, ex);
      sub.addEventSubscriptionBeanChildByEventSubscriberId(e); 
    }
    
    for (JobSubscriptionBean j : jobSubscriptions) {
      validateJobSubscription(j, jobSubscriptions, ex);
      sub.addJobSubscriptionBeanChildByEventSubscriberId(j);
    }
    
    // Messages from every check are gathered before throwing, so the caller sees all problems at
    // once; persist runs only when none were added.
    if(!ex.getMessages().isEmpty()){
      throw ex;
    }
    sub.persist();
    return sub;
  }

  /**
   * A NoDataFoundException means no subscriber uses the address, so it is treated as unique.
   */
  private void validateUniqueAddress(EventSubscriberBean sub, ValidationException ex) throws Database.DBException {
    try {
      EventSubscriberBean existing = EventSubscriberBean.getEventSubscriberBeanByAddressAndAddressType(sub.getAddress(), sub.getAddressType());
      // A match is allowed only when it is this same subscriber being edited. For a new subscriber
      // the key is null, so any existing match reports the address as in use.
      if(existing != null && !existing.getPrimaryKeyId().equals(sub.getPrimaryKeyId())){
        ex.add("The email address specified is already in use.");
      }
    } catch (Database.NoDataFoundException e) {
    }
  }
  
  private void validateSubscription(EventSubscriptionBean e, List<EventSubscriptionBean> allSubs, ValidationException ex) throws Database.DBException {
    // Records the message count so the duplicate check below runs only if this entry added no new
    // message.
    int preSize = ex.getMessages().size();
    boolean catExists = ex.validateMandatoryValue("Category", e.getCategory());
    boolean levelExists = ex.validateMandatoryValue("Level", e.getMinLevel());
    // Same null-to-false normalization as the subscriber's active flag.
    e.setActive(Boolean.TRUE.equals(e.getActive()));
    if(levelExists){
      Level l = LangUtil.safeValueOf(Level.class, e.getMinLevel());
      if(l == null){
        ex.add("Level is invalid: " + e.getMinLevel() + ".");
      } else if(!Arrays.asList(SUPPORTED_LEVELS).contains(l)){
        ex.add("Level is invalid for subscriptions: " + e.getMinLevel() + ".");
      }
    }
    if(catExists){
      Category cat = LangUtil.safeValueOf(Category.class, e.getCategory());
      if(cat == null){
        ex.add("Category is invalid: " + e.getCategory() + ".");
      } else if(!cat.isGenericallySubscribable()){
        ex.add("Category is not subscribable: " + cat + ".");
      } else if(e.getEntityId() != null && !cat.isValidEntityId(e.getEntityId())){
        ex.add("Invalid entity selected for " + cat + ": " + e.getEntityId() + ".");
      }
    }
    // Because no message was added, the category resolved at 217, so Category.valueOf below gets a
    // valid name.
    if(preSize == ex.getMessages().size()){
      for(EventSubscriptionBean altSub : allSubs){
        // Pairs match on category plus entity id with null-safe equality; for two "All" entries of
        // one category, each entry finds the other.
        if(altSub != e && LangUtil.objsEquals(e.getCategory(), altSub.getCategory()) && LangUtil.objsEquals(e.getEntityId(), altSub.getEntityId())){
          Category cat = Category.valueOf(e.getCategory());
          if(e.getEntityId() == null){
            ex.add("You have specified multiple 'All' subscriptions for category " + cat.getDisplayName() + ". " + 
                "Please review your selections and try again.");
          } else {
            String name = cat.getEntityName(e.getEntityId());
            ex.add("You have specified multiple subscriptions for category " + cat.getDisplayName() + " with target '" + name + "'. " +
                "Please review your selections and try again.");
          }
        }
      }
    }
  }
  
  private void validateJobSubscription(JobSubscriptionBean e, List<JobSubscriptionBean> allSubs, ValidationException ex) throws Database.DBException {
    List<JobSubscriptionModeBean> allModes = e.getJobSubscriptionModeBeanChildrenByJobSubscriptionId();
    // A job subscription needs at least one trigger mode; the job checks below still run either
    // way.
    boolean stateExists = allModes.size() > 0;
    for (JobSubscriptionJobBean jsj : e.getJobSubscriptionJobBeanChildrenByJobSubscriptionId()) {
      validateJob(ex, jsj.getJobId());
    }
    if (!stateExists) {
      ex.add("At least one trigger state must be specified.");
    } else {
      for (JobSubscriptionModeBean jmb : allModes) {
        // Only Conditional modes carry conditions, and each one needs at least one condition.
        if (jmb.getStatus() == JobSubscriptionModeBean.Status.CONDITIONAL) {
          List<JobSubModeConditionBean> conds = jmb.getJobSubModeConditionBeanChildrenByJobSubscriptionModeId();
          if (conds.size() == 0) {
            ex.add("At least one condition must be defined for each Conditional trigger.");
          } else {
            for (JobSubModeConditionBean c : conds) {
              if (c.getContextKey() == null || c.getOperator() == null) {
                ex.add("Condition context key and operator are required.");
                continue;
              }
              // EXISTS and NOT_EXISTS test only for the key, so every other operator also needs a
              // non-empty value.
              if (c.getOperator() != JobSubModeConditionBean.Operator.EXISTS && c.getOperator() != JobSubModeConditionBean.Operator.NOT_EXISTS && StringUtil.isEmpty(c.getValue())) {
                ex.add("Condition value is required for operator [" + c.getOperator() + "].");
              }
            }
          }
          // Completed and Conditional are mutually exclusive within one job subscription.
          if (jobStatusExists(JobSubscriptionModeBean.Status.COMPLETED, e, allModes)) {
            ex.add("The Completed state cannot be used when the Conditional state is selected. Please select only one or the other and resubmit your changes.");
          }
        }
      }
    }
  }
  
  
  private void validateJob(ValidationException ex, Long jobId) throws Database.DBException {
    try {
      // The result is discarded; the lookup is only made so a missing job raises
      // NoDataFoundException.
      JobBean.getJobBeanByPrimaryKey(jobId);
    } catch (Database.NoDataFoundException nde) {
      ex.add("Job with ID [" + jobId + "] does not exist.");
    }
  }
  
  
  private boolean jobStatusExists(JobSubscriptionModeBean.Status status, JobSubscriptionBean e, List<JobSubscriptionModeBean> allModes) throws Database.DBException {
    for (JobSubscriptionModeBean jmb : allModes) {
      if (jmb.getStatus() == status) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Both statements take the subscriber id as their single LONG parameter.
   */
  private static final StatementDefinition.WriteStmtDefinition DELETE_SUBSCRIBER_NOTIFICATIONS_DEF =
      new StatementDefinition.WriteStmtDefinition("delete from $px$NOTIFICATION where " + NotificationBean.Columns.EVENT_SUBSCRIBER_ID + " = ?", Connection.DBType.LONG);
  private static final StatementDefinition.WriteStmtDefinition DELETE_SUBSCRIBER_SUBSCRIPTIONS_DEF =
      new StatementDefinition.WriteStmtDefinition("delete from $px$EVENT_SUBSCRIPTION where " + EventSubscriptionBean.Columns.EVENT_SUBSCRIBER_ID + " = ?", Connection.DBType.LONG);
  
  /**
   * Notifications, then subscriptions, are removed before the subscriber row itself. The lookup
   * first fails for an unknown id before any delete runs.
   */
  public void deleteSubscriber(Long id) throws Database.DBException{
    EventSubscriberBean sub = EventSubscriberBean.getEventSubscriberBeanByPrimaryKey(id);
    ThreadContext.get().executeDML(DELETE_SUBSCRIBER_NOTIFICATIONS_DEF, id);
    deleteSubscriptions(sub);
    sub.delete();
  }
  
  /**
   * Event subscriptions are removed by one bulk statement, while job subscriptions are deleted one
   * bean at a time.
   */
  private void deleteSubscriptions(EventSubscriberBean sub) throws Database.DBException{
    ThreadContext.get().executeDML(DELETE_SUBSCRIBER_SUBSCRIPTIONS_DEF, sub.getPrimaryKeyId());
    for (JobSubscriptionBean js : sub.getJobSubscriptionBeanChildrenByEventSubscriberId()) {
      js.delete(true);
    }
  }
}
