package com.renvilia.ops.parameter;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database.DBException;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.NamedThreadFactory;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.event.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to operations parameters stored in the database. Parameters are cached and the cache is reloaded periodically in
 * the background.
 */
public class Parameters {

   private static final Logger LOGGER = Logger.get();
   /**
    * Holds an instance registered by the protected constructor; get() returns it only while no
    * shared instance exists, and it is never stored in sInstance.
    */
   static final ThreadLocal<Parameters> THREAD_LOCAL = new ThreadLocal<Parameters>();
   private static Parameters sInstance = null;

   private ScheduledThreadPoolExecutor mExecutor;

   /**
    * Volatile so a list swapped in by the background reload is seen by readers without locking;
    * the whole list is replaced on each load, never changed in place.
    */
   protected volatile List<OperationsParameterBean> mParametersCache;

   /**
    * Optionally registers this instance in a thread local, so that {@link #get()} returns it on the current thread while no shared
    * instance exists.
    */
   protected Parameters(boolean registerThreadlocal) {
      if (registerThreadlocal) {
         THREAD_LOCAL.set(this);
      }
   }

   protected static void removeThreadLocal() {
      THREAD_LOCAL.remove();
   }

   protected static boolean existsInThreadLocal() {
      return THREAD_LOCAL.get() != null;
   }

   private Parameters() throws DBException {
      LOGGER.info("Initializing");
      // One daemon thread, so the periodic reload never keeps the JVM alive on its own.
      mExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("obsidian-param-async") {
         public Thread newThread(Runnable r) {
            Thread t = super.newThread(r);
            t.setDaemon(true);
            return t;
         }
      });
      // After shutdownNow() the pending reload is dropped rather than run again.
      mExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
      mExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      // The first load runs on the calling thread before any reload is scheduled. If it throws,
      // construction fails and no shared instance is kept.
      initCache();
      // Reloads every 15 seconds, counted from the end of the previous run, so two reloads never
      // overlap.
      mExecutor.scheduleWithFixedDelay(new UpdateParametersCache(), 15L, 15L, TimeUnit.SECONDS);
   }

   protected void initCache() throws DBException {
      // Opens a connection only when this thread has none, and releases only the connection it
      // opened here.
      boolean create = ThreadContext.get() == null;
      if (create) {
         ThreadContext.initConnection(Constant.getDatabase(), this.getClass().getSimpleName());
      }
      try {
         mParametersCache = getAll();
      } finally {
         if (create) {
            ThreadContext.release();
         }
      }
   }

   /**
    * The instance is detached under the class lock but stopped outside it; a later get() builds
    * and loads a fresh instance.
    */
   public static void shutdown() {
      Parameters p = null;
      synchronized (Parameters.class) {
         p = sInstance;
         sInstance = null;
      }
      if (p != null) {
         LOGGER.info("Shutting down");
         p.mExecutor.shutdownNow();
      }
   }

   public static synchronized Parameters get() throws ParameterException {
      if (sInstance == null) {
         try {
            Parameters threadInstance = THREAD_LOCAL.get();
            if (threadInstance != null) {
               return threadInstance;
            }
            sInstance = new Parameters();
         } catch (DBException e) {
            throw new ParameterException(e);
         }
      }
      return sInstance;
   }

   static void setInstance(Parameters instance) {
      sInstance = instance;
   }

   /**
    * Get only one parameter matching the specified name.
    *
    * @param clazz The parameter type to cast the result to
    * @param name The name of the parameter
    * @return cast value of the parameter
    * @throws ParameterException if the parameter does not exist or there is more than one instance of the parameter
    */
   public <T> T getSingle(Class<T> clazz, String name) throws ParameterException {
      return getSingle(clazz, name, false, null);
   }

   /**
    * With no match, returns the default or throws. More than one match always throws, even when a
    * default is given.
    */
   private <T> T getSingle(Class<T> clazz, String name, boolean useDefault, T defaultValue) throws ParameterException {
      List<T> params = getAll(clazz, name);
      if (params.isEmpty()) {
         if (useDefault) {
            return defaultValue;
         } else {
            throw new ParameterException("No matching parameters for the name " + name);
         }
      }
      if (params.size() > 1) {
         throw new ParameterException("Too many matching parameters for the name " + name);
      }
      return params.get(0);
   }

   /**
    * Get a single parameter, using the defaultValue when the parameters does not exist
    *
    * @param clazz The parameter type
    * @param name The parameter name
    * @param defaultValue The default value to use for the parameter when it does not exist in the database. Does not override type information for the given parameter
    * @return cast value of the parameter or the default value if it does not exist.
    * @throws ParameterException if there is more than one instance of the parameter
    */
   public <T> T getSingle(Class<T> clazz, String name, T defaultValue) throws ParameterException {
      return getSingle(clazz, name, true, defaultValue);
   }

   /**
    * Get all parameters matching the specified name.
    *
    * @param clazz The parameter type
    * @param name The parameter name
    * @return value of all parameters with the given name.
    * @throws ParameterException if the parameter type returned is incompatible with the specified parameter type.
    */
   private <T> List<T> getAll(Class<T> clazz, String name) throws ParameterException {
      List<T> retVal = new ArrayList<T>();
      try {
         for (OperationsParameterBean bean : getBeans(name)) {
            // The type is checked only when the row names one, and the class must match exactly,
            // so a subclass or supertype is rejected.
            if (bean.getType() != null) {
               Class<?> beanType = ClassUtil.forName(bean.getType());
               if (!beanType.equals(clazz)) {
                  throw new ParameterException(String.format("requested type %s is incompatible with type specified on bean %s", clazz.getName(), beanType.getName()));
               }
            }
            String value = bean.getValue();
            // Values are built through the class's public String constructor, e.g. Integer("2500")
            // gives 2500.
            T t = clazz.getConstructor(String.class).newInstance(value);
            retVal.add(t);
         }
         return retVal;
      } catch (RuntimeException e) {
         throw e;
      } catch (ParameterException e) {
         throw e;
      } catch (Exception e) {
         throw new ParameterException(e);
      }
   }

   protected List<OperationsParameterBean> getBeans(String name) throws ParameterException, DBException {
      List<OperationsParameterBean> parameters = getParamsCache();
      // Null means no list has been loaded for this instance.
      if (parameters == null) {
         throw new ParameterException("Parameters not loaded - review logs for connectivity issues");
      }
      return getBeansByName(name, parameters);
   }

   /**
    * Returns the cached parameters; may be overridden by subclasses.
    */
   protected List<OperationsParameterBean> getParamsCache() throws ParameterException, DBException {
      return mParametersCache;
   }

   private List<OperationsParameterBean> getBeansByName(String name, List<OperationsParameterBean> parameters) {
      List<OperationsParameterBean> retVal = new ArrayList<OperationsParameterBean>();
      for (OperationsParameterBean bean : parameters) {
         if (bean.getName().equals(name)) {
            retVal.add(bean);
         }
      }
      return retVal;
   }

   private <T> void updateFields(String name, Class<T> clazz, T value, Category category, OperationsParameterBean param, boolean isEditable,
         String description) throws DBException {
      param.setName(name);
      param.setType((clazz == null ? null : clazz.getName()));
      param.setValue(value == null ? null : value.toString());
      param.setCategory(category.toString());
      param.setUpdateTime(new DateTime());
      param.setEditable(isEditable);
      param.setDescription(description);
      persist(param);
   }

   /**
    * @param name Parameter name
    * @param clazz Parameter type
    * @param value Parameter value (must be of type clazz)
    * @param category Parameter category
    * @param isEditable Whether the parameter is editable
    * @param description Description of the parameter
    */
   public <T> void setSingleValue(String name, Class<T> clazz, T value, Category category, boolean isEditable, String description) throws DBException, ParameterException {
      // Reads rows straight from the database, not the cache. The change shows in lookups only
      // after the next reload or reloadCache().
      List<OperationsParameterBean> newCopy = getAll();
      List<OperationsParameterBean> params = getBeansByName(name, newCopy);

      OperationsParameterBean param;
      if (params.isEmpty()) {
         param = new OperationsParameterBean();
      } else {
         // The first row with this name is updated in place. Any other rows with the same name are
         // deleted after that update is persisted.
         param = params.remove(0);
      }

      updateFields(name, clazz, value, category, param, isEditable, description);

      for (OperationsParameterBean p : params) { // remove any duplicates with the same name
         p.delete();
      }
   }

   protected void persist(OperationsParameterBean param) throws DBException {
      param.persist();
   }

   protected List<OperationsParameterBean> getAll() throws DBException {
      return OperationsParameterBean.getAllOperationsParameterBeanRows();
   }

   private static class UpdateParametersCache implements Runnable {
      @Override
      public void run() {
         Connection conn = null;
         try {
            LOGGER.debug("Reloading parameters cache");
            conn = ThreadContext.initConnection(Constant.getDatabase(), this.getClass().getSimpleName());
            Parameters inst = sInstance;
            inst.mParametersCache = inst.getAll();
         } catch (DBException e) {
            LOGGER.error("Error reloading parameters", e);
         } finally {
            // conn is non-null only if initConnection returned, so release runs only for a
            // connection this run opened.
            if (conn != null) {
               ThreadContext.release();
            }
         }
      }
   }

   public void reloadCache() throws DBException {
      mParametersCache = getAll();
   }
}
