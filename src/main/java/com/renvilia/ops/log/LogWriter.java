/*
 * Turns an event into an event log bean, echoes it to the caller's named logger and hands the bean
 * to the shared AsynchronousBeanWriter. writeLog calls createAndLog, which builds the bean with
 * constructBean and logs the message, then write queues the bean. Persistence happens only when
 * the writer's queue is next drained, not during writeLog.
 */
package com.renvilia.ops.log;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.ops.bean.NotificationBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.SchedulerStarter;

import java.util.Set;

public class LogWriter
{
   private static final Logger LOGGER = Logger.get();

   /**
    * Package-visible and reassignable, so code in this package can substitute the writer that
    * every write goes to.
    */
   static AsynchronousBeanWriter sBeanWriter = AsynchronousBeanWriter.getInstance();

   private EventLogBean constructBean(Category category, Level level, String hostName, String summary, String details, Set<Long> eventSubscribers)
   {
      EventLogBean log = new EventLogBean();
      log.setHost(hostName);
      log.setEventLevel(level.toString());
      // Event time is taken here at construction, so delayed asynchronous persistence does not
      // shift it.
      log.setEventTime(new DateTime());
      // Summaries over 255 characters become 252 characters plus an ellipsis, exactly 255; a
      // 300-character summary keeps its first 252 characters, and its full text goes into details,
      // on a new line when details already exist.
      if (summary != null && summary.length() > 255)
      {
         if (details == null)
         {
            details = "Summary was truncated. Full message is: " + summary;
         }
         else
         {
            details += ("\nSummary was truncated. Full message is: " + summary);
         }
         summary = summary.substring(0, 252) + "...";
      }
      log.setSummary(summary);
      log.setMessage(details);
      log.setCategory(category.toString());

      // One notification child is added per subscriber id; a failure is logged and skipped so the
      // log bean is still returned.
      if (eventSubscribers != null)
      {
         for (Long id : eventSubscribers)
         {
            NotificationBean notBean = new NotificationBean();
            notBean.setEventSubscriberId(id);
            try
            {
               log.addNotificationBeanChildByEventLogId(notBean);
            }
            catch (Database.DBException e)
            {
               LOGGER.error("Error adding notification child to log bean", e);
            }
         }
      }

      return log;
   }

   EventLogBean createAndLog(String callerClassName, Category category, Level level, String summary, String details, Set<Long> eventSubscribers)
   {
      String hostname = SchedulerStarter.getHostNameSafely(true);
      EventLogBean logBean = constructBean(category, level, hostname, summary, details, eventSubscribers);

      // Uses the untruncated summary and original details, since constructBean reassigns only its
      // own copies of those references.
      String msg = hostname + ": " + summary;
      if (details != null)
      {
         msg += "\n" + details;
      }
      Logger logger = Logger.getLogger(callerClassName);
      // Maps each event level to the matching logger method; a level outside these cases logs
      // nothing, but the bean is still returned.
      switch (level)
      {
         case TRACE:
            logger.trace(msg);
            break;
         case DEBUG:
            logger.debug(msg);
            break;
         case INFO:
            logger.info(msg);
            break;
         case WARNING:
            logger.warn(msg);
            break;
         case ERROR:
            logger.error(msg);
            break;
         case FATAL:
            logger.fatal(msg);
            break;
      }

      return logBean;
   }

   @SuppressWarnings("javadoc")
   public void writeLog(String callerClassName, Category category, Level level, String summary, String details, Set<Long> eventSubscribers)
   {
      write(createAndLog(callerClassName, category, level, summary, details, eventSubscribers));
   }

   @SuppressWarnings("javadoc")
   public void writeLog(String callerClassName, Category category, Level level, String hostname, String summary, String details, Set<Long> eventSubscribers)
   {
      EventLogBean logBean = createAndLog(callerClassName, category, level, summary, details, eventSubscribers);
      // A non-null hostname replaces the host on the bean only, because the logged message already
      // used the scheduler's host name.
      if (hostname != null)
      {
         logBean.setHost(hostname);
      }
      write(logBean);
   }

   private void write(EventLogBean logBean)
   {
      try
      {
         // A validation failure is logged and the event is dropped instead of being thrown to the
         // caller.
         sBeanWriter.submitBeanToPersist(logBean);
      }
      catch (Database.CollectionException e)
      {
         LOGGER.warn("Error submitting event log", e);
      }
   }
}
