/*
 * Static helpers for JSP pages: reading a boolean request parameter, checking the logged-in user's
 * roles, checking which authenticator is configured, building the page's base href, and reporting
 * how many scheduler hosts are active. Only the host-status lookup touches the database, and it
 * uses the thread's connection when one is already bound.
 */
package com.renvilia.ops.tag;

import com.renvilia.jdk.collection.Pair;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.Constant;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.User;
import com.renvilia.suite.security.remember.Authenticator;
import com.renvilia.suite.servlet.LoginServlet;

import javax.servlet.http.HttpServletRequest;

public class JSPUtil
{
  private static final Logger LOGGER = Logger.get();

  public static boolean getBooleanParam(final String name) throws ParameterException
  {
    // The third argument is the value used when the parameter is absent, so a missing parameter
    // reads as false.
    return Parameters.get().getSingle(Boolean.class, name, Boolean.FALSE);
  }
  
  public static boolean hasRole(final HttpServletRequest req, final String roleName)
  {
    final User user = LoginServlet.getUser(new Request(req));
    // A request with no logged-in user has no roles, so this returns false rather than failing.
    return user == null ? false : user.isMemberOfRole(roleName);
  }
  
  public static boolean userHasRole(final User p_user, final String roleName)
  {
    return p_user == null ? false : p_user.isMemberOfRole(roleName);
  }
  
  public static boolean dbAuthEnabled()
  {
    return Constant.getAuthenticator() instanceof DBAuthenticator;
  }
  
  public static boolean authSupportsRememberMe()
  {
    // Only an Authenticator instance is asked; any other authenticator is treated as supporting
    // remember-me.
    return !(Constant.getAuthenticator() instanceof Authenticator) || 
           ((Authenticator)Constant.getAuthenticator()).supportsRememberMe();
  }
  
  public static <T extends Enum<T>> String getDisplayName(final T value)
  {
    return StringUtil.getDisplayName(value);
  }
  
  public static String getBaseHref(final HttpServletRequest request)
  {
    final String overrideBase = Configurator.getConfigurator().getProperty("com.renvilia.obsidian.baseHrefUrl");
    String baseUrl;
    if (overrideBase == null)
    {
      baseUrl = request.getRequestURL().toString();
      final String uri = request.getRequestURI();
      if (baseUrl != null && uri != null)
      {
        baseUrl = baseUrl.substring(0, baseUrl.length() - uri.length()) +
                  request.getContextPath();
      }
    }
    else
    {
      baseUrl = overrideBase;
    }
    if (baseUrl != null && !baseUrl.endsWith("/"))
    {
      baseUrl += "/";
    }
    return baseUrl;
  }
  
  public static Pair<Boolean, String> getHostStatus()
  {
    final Connection existingConn = ThreadContext.get();
    try
    {
      // A connection is opened only when the thread has none, and the finally block releases only
      // that one, so a connection owned by the caller stays open.
      if (existingConn == null)
      {
        ThreadContext.initConnection(com.renvilia.ops.Constant.getDatabase(), "getHostStatus");
      }
      final int num = new RunningHostManager().getActiveHostCount();
      // A count of 0 gives "No Hosts Active", 1 gives "1 Host Active" and 3 gives "3 Hosts
      // Active".
      final String desc = num == 0 ? "No Hosts Active" : num + " Host" + (num == 1 ? "" : "s") + " Active";
      return new Pair<Boolean, String>(num > 0, desc);
    }
    catch (final Database.DBException e)
    {
      LOGGER.warn("Database exception getting active host count", e);
      // A database failure is logged and reported as an inactive, unknown status instead of being
      // thrown to the page.
      return new Pair<Boolean, String>(false, "Scheduler Status Unknown");
    }
    finally
    {
      if (existingConn == null)
      {
        ThreadContext.release();
      }
    }
  }
}
