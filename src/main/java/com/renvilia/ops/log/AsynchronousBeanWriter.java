/*
 * Queues beans for persistence and writes them in batches on one database connection.
 * submitBeanToPersist validates a bean and appends it to a lock-guarded list. run drains that
 * list, persists each bean under its own savepoint and commits the batch once at the end.
 * completeProcessing performs the same drain on the calling thread.
 */
package com.renvilia.ops.log;

import com.renvilia.jdk.bean.AbstractBean;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.ops.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * a class which allows beans to be persisted asynchronously.
 */
public class AsynchronousBeanWriter implements Runnable
{
   private static final Logger LOGGER = Logger.get();
   private static final AsynchronousBeanWriter SINGLETON = new AsynchronousBeanWriter();

   private AsynchronousBeanWriter()
   {
   }

   public static AsynchronousBeanWriter getInstance()
   {
      return SINGLETON;
   }

   /**
    * Guarded by its own monitor, and touched only by submitBeanToPersist and the drain in run.
    */
   private List<AbstractBean<?>> mBeans = new ArrayList<AbstractBean<?>>();

   public void submitBeanToPersist(AbstractBean<?> bean) throws Database.CollectionException
   {
      // Validation happens before queuing, so an invalid bean throws to the caller and never
      // enters a batch.
      bean.validate();
      synchronized (mBeans)
      {
         mBeans.add(bean);
      }
   }

   @Override
   public void run()
   {
      List<AbstractBean<?>> beans = new ArrayList<AbstractBean<?>>();
      // Copying and clearing under the lock lets submitters keep adding while the slow database
      // work runs unlocked, and beans submitted meanwhile wait for the next run.
      synchronized (mBeans)
      {
         beans.addAll(mBeans);
         mBeans.clear();
      }
      if (!beans.isEmpty())
      {
         Connection conn = null;
         try
         {
            conn = ThreadContext.initConnection(Constant.getDatabase(), AsynchronousBeanWriter.class.getSimpleName());
            for (AbstractBean<?> bean : beans)
            {
               // A savepoint per bean lets one failed persist be undone alone, so the rest of the
               // batch still commits.
               conn.setSavepoint();
               try
               {
                  bean.persist();
               }
               catch (Exception e)
               {
                  LOGGER.warn(String.format("could not persist bean asynchronously [%s]", bean.toString()), e);
                  conn.rollbackToLastSavepoint();
               }
            }
            conn.commit();
         }
         catch (Exception e)
         {
            // A failure outside a single bean's persist rolls back the whole batch, and the
            // drained beans are not put back on the queue.
            LOGGER.warn(String.format("could not persist batch of %d beans asynchronously", beans.size()), e);
            if (conn != null)
            {
               try
               {
                  conn.rollback();
               }
               catch (Exception rollbackEx)
               {
                  LOGGER.warn("Error during rollback", rollbackEx);
               }
            }
         }
         finally
         {
            // Releases the thread's connection whether the batch committed or rolled back.
            ThreadContext.release();
         }
      }
   }

   public void completeProcessing()
   {
      run(); // equivalent to processing the async queue synchronously
   }
}
