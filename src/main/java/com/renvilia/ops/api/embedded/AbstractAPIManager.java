/*
 * Runs REST actions in-process instead of over HTTP. runApiTarget turns the caller's inputs into
 * an EmbeddedRequestExtractor and sets the action's properties from actionParams by reflection. It
 * then runs the action through an ActionCallable inside withTransaction and converts the returned
 * JsonView into the requested type by a REST JSON round trip. withTransaction reuses a connection
 * already bound to the thread or opens one, and binds thread-local Parameters and Dispatcher
 * instances only when none exist. Nested calls therefore share the outer call's connection and
 * thread-local state, and only the outermost call commits and releases.
 */
package com.renvilia.ops.api.embedded;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.Reflection;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.text.Json;
import com.renvilia.ops.Constant;
import com.renvilia.ops.api.internal.EmbeddedRequestExtractor;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Base class for embedded API management operations. Includes a Callable Action class that will be used to execute rest operations in an embedded db
 * transaction.
 */
public abstract class AbstractAPIManager {
  
  private static final Logger LOGGER = Logger.get();
  
  // commits the transaction only if this call started the connection context; no rollback is performed here.
  public <T> T withTransaction(String auditUser, Callable<T> callable) throws Exception {
    // A non-null connection means an enclosing call owns the context, so this call neither commits
    // nor releases it.
    Connection conn = ThreadContext.get();
    boolean init = false; // only end connection context if this call started one.
    if (conn == null) {
      conn = ThreadContext.initConnection(Constant.getDatabase(), defaultRegisteredUser(auditUser));
      init = true;
    }
    LocalParameters params = null;
    LocalDispatcher dispatcher = null;
    try {
      // Builds a new instance only when the thread has none. A null here marks state owned by an
      // outer call, which the finally block must leave alone.
      params = LocalParameters.exists() ? null : new LocalParameters();
      dispatcher = LocalDispatcher.exists() ? null : new LocalDispatcher();
      T retVal=callable.call();
      if (init) {
        // Commit happens only after the callable returns normally; on an exception the code
        // reaches the finally block without committing.
        conn.commit();
      }
      return retVal;
    }
    catch (Exception e) {
      // unwrap ExecutionException and rethrow its cause.
      Exception toThrow = e;
      if (e instanceof ExecutionException) {
        // Unwraps the cause so callers see the action's own exception rather than the executor
        // wrapper.
        toThrow = (Exception)((ExecutionException)e).getCause();
      }
      throw toThrow;
    }
    finally {
      if (params != null) {
        params.destroy();
      }
      if (dispatcher != null) {
        dispatcher.destroy();
      }
      // Releases the thread's connection last, after the thread-local helpers this call created
      // are destroyed.
      if (init) {
        ThreadContext.release();
      }
    }
  }
  
  private String defaultRegisteredUser(String auditUser) {
    // A null, empty or whitespace-only user such as "  " becomes "embeddedAPI"; any other value is
    // kept untrimmed.
    return auditUser == null || auditUser.trim().length() == 0 ? "embeddedAPI" : auditUser;
  }
  
  /**
   * Thread-scoped Parameters whose exists and destroy methods let withTransaction create and
   * remove it only around the outermost call.
   */
  static class LocalParameters extends Parameters {
    
    LocalParameters() {
      super(true);
    }
    
    protected static boolean exists() {
      return existsInThreadLocal();
    }
    
    @Override
    protected List<OperationsParameterBean> getParamsCache() throws Database.DBException {
      // Loads every parameter once, on first use, and serves later reads from the cached list for
      // the instance's lifetime.
      if (mParametersCache == null) {
        mParametersCache = getAll();
      }
      return mParametersCache;
    }
    
    protected void destroy() {
      removeThreadLocal();
    }
  }
  
  static class LocalDispatcher extends Dispatcher {
    LocalDispatcher() {
      super(true);
    }
    
    protected static boolean exists() {
      return existsInThreadLocal();
    }
    
    protected void destroy() {
      removeThreadLocal();
    }
  }
  
  /**
   * Adapts a RestAction to Callable so withTransaction can run it; the extractor supplies the
   * action's request data.
   */
  protected static class ActionCallable implements Callable<JsonView> {
    
    private RestAction mAction;
    private EmbeddedRequestExtractor mExtractor;
    
    public ActionCallable(RestAction action, EmbeddedRequestExtractor extractor) {
      mAction = action;
      mExtractor = extractor;
    }
    
    @Override
    public JsonView call() throws Exception {
      LOGGER.debug("Executing " + mAction.getClass().getSimpleName());
      return mAction.process(mExtractor);
    }
  }
  
  protected void validateRequired(String name, Object v) throws ValidationException {
    // Rejects null and the empty string only; a whitespace string such as " " passes.
    if (v == null || "".equals(v)) {
      throw new ValidationException(name + " must be provided.");
    }
  }
  
  /**
   * Null values add no entry at all. Collection elements are converted one by one, and elements
   * that convert to null are dropped, so a list [1, null, 3] is stored as {"1", "3"}.
   */
  protected void addParameter(Map<String, String[]> params, String name, Object val) {
    if (val != null) {
      String[] vals;
      
      if (val instanceof Collection) {
        @SuppressWarnings("unchecked")
        Collection<Object> coll = (Collection<Object>)val;
        List<String> result = new ArrayList<String>(coll.size());
        for (Object o : coll) {
          String converted = convertToString(o);
          if (converted != null) {
            result.add(converted);
          }
        }
        vals = result.toArray(new String[result.size()]);
      }
      else {
        vals = new String[] {convertToString(val)};
      }
      
      params.put(name, vals);
    }
  }
  
  private String convertToString(Object o) {
    // Strings and boxed integers and longs use toString directly.
    if (o instanceof String || o instanceof Integer || o instanceof Long) {
      return o.toString();
    }
    else if (o instanceof DateTime) {
      // A DateTime is sent as epoch milliseconds, and a Date in the REST date format; anything
      // else falls back to toString.
      return String.valueOf(((DateTime)o).getMillis());
    }
    else if (o instanceof Date) {
      return Json.REST_DATE_FORMAT.format((Date)o);
    }
    return o == null ? null : o.toString();
  }
  
  protected <T> T runApiTarget(RestAction action, Object request, Class<T> returnType, Map<String, ?> actionParams, Map<String, String[]> requestParameters, String auditUser) throws Exception {
    // Substitutes an empty map so the extractor never receives null parameters.
    if (requestParameters == null) {
      requestParameters = Collections.emptyMap();
    }
    
    EmbeddedRequestExtractor extractor = new EmbeddedRequestExtractor(defaultRegisteredUser(auditUser), requestParameters, request);
    // Runs before the transaction starts, so a reflection failure here opens no connection.
    populateAction(action, actionParams);
    JsonView view = withTransaction(auditUser, new ActionCallable(action, extractor));
    // A null view is treated as "not found". For actionParams {hostId=7}, the message lists "[7]".
    if (view == null) {
      throw new MissingEntityException("Requested entity could not be found with identifier(s) " + (actionParams == null ? "[]" : actionParams.values()) + ".");
    }
    
    // round-trip the view object through REST json to convert it into the return type.
    StringBuilder sb = new StringBuilder();
    // Serialising to REST JSON and parsing it back as returnType maps the internal result object
    // onto the public API bean.
    Json.toRestJson(view.getObject(), null, sb);
    return Json.fromRestJson(returnType, sb.toString());
  }
  
  private void populateAction(RestAction action, Map<String, ?> actionParams) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    if (actionParams != null) {
      for (Map.Entry<String, ?> argPair : actionParams.entrySet()) {
        String name = argPair.getKey();
        // Derives the setter from the key, so "customCalendarId" becomes "setCustomCalendarId".
        // The first matching method in the class hierarchy is invoked with the value as given.
        String setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
        Object val = argPair.getValue();
        Method method = Reflection.getHierarchyMethodsByName(action.getClass(), setter).get(0);
        method.invoke(action, val);
      }
    }
  }
}
