/*
 * Extends the suite login servlet for Ops. It swaps in login and auto-login actions that, after
 * executing, read dashboard settings and add them, with a flag showing whether the configured
 * authenticator is a DBAuthenticator, to the result map. getAction attaches observers that call
 * RememberMeFilter: after login when the bean asks to be remembered, and after logout for the user
 * captured before logout. All outcomes are rendered as JSON.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Request.Method;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.AbstractSearchAction;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.action.ActionObserver;
import com.renvilia.suite.bean.LoginBean;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.LoginServlet;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Servlet handling all actions to log in and log out of Ops.
 */
public class OpsLoginServlet extends LoginServlet {
  private static final long serialVersionUID = 1L;

  @Override
  public Action<LoginBean> getAction(final LoginBean bean, final Request req, final Response resp) {
    Action<LoginBean> action = super.getAction(bean, req, resp);

    // The user is read when the action is chosen, before it executes, so the logout observer still
    // holds the user that was logged in.
    final User userBeforeLogout = getUser(req);
    if (action instanceof LoginAction) {
      action.addObserver(new ActionObserver() {
        @Override
        public void update() throws Exception {
          if (bean.isRememberMe()) {
            // Here the user is read from the request when the observer fires, not from the value
            // captured above.
            new RememberMeFilter().rememberUser(BaseSecureServlet.getUser(req), resp);
          }
        }
      });
    } else if (action instanceof LogoutAction) {
      action.addObserver(new ActionObserver() {
        @Override
        public void update() throws Exception {
          if (userBeforeLogout != null) {
            RememberMeFilter.forgetUser(userBeforeLogout, resp);
          }
        }
      });
    }

    return action;
  }

  @Override
  protected AutoLoginAction createAutoLoginAction(Request req) {
    return new OpsAutoLoginAction(req);
  }

  @Override
  protected LoginAction createLoginAction(LoginBean bean, Request req) {
    return new OpsLoginAction(req, bean);
  }

  @Override
  protected String getType(Request req) {
    // Only the first segment matters. A GET on "login" yields an empty type, while a POST on
    // "login" yields "login", and any other first segment passes through unchanged.
    String[] segments = getPathSegments(req, 0);
    String path = segments[0];
    return "login".equals(path) && req.getMethod() == Method.GET ? "" : path;
  }

  // load the settings that every dashboard session needs, returned with each login and auto login.
  protected static Map<String, Object> loadDashboardSettings() throws ParameterException {
    // Each request gets a new map holding three entries read through Parameters.get(). false,
    // false and AbstractSearchAction.DEFAULT_MAX_RECORDS are the third arguments to getSingle.
    Map<String, Object> result = new HashMap<>();
    Parameters p = Parameters.get();

    result.put("globalParamEditAdminRequired", p.getSingle(Boolean.class, "globalParamEditAdminRequired", false));
    result.put("globalParamReadAdminRequired", p.getSingle(Boolean.class, "globalParamReadAdminRequired", false));
    result.put("maxRecords", p.getSingle(Integer.class, "maxRecords", AbstractSearchAction.DEFAULT_MAX_RECORDS));

    return result;
  }


  /**
   * Auto-login variant that adds dashboard settings and the nativeAuth flag to the result.
   * addCustomResults reads mDashboardSettings, so it holds the loaded map only once execute has
   * finished.
   */
  public static class OpsAutoLoginAction extends AutoLoginAction {

    private Map<String, Object> mDashboardSettings;

    public OpsAutoLoginAction(Request req) {
      super(req);
    }

    @Override
    public void execute(LoginBean t) throws Exception {
      super.execute(t);
      // The settings are loaded only after super.execute returns, so an exception from the parent
      // skips the parameter read. A ParameterException thrown here fails the action after the
      // parent's work has run.
      mDashboardSettings = loadDashboardSettings();
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
      super.addCustomResults(map);
      map.put("dashboardSettings", mDashboardSettings);
      // nativeAuth is true only when the configured authenticator is a DBAuthenticator. It is
      // computed each time results are built.
      map.put("nativeAuth", Constant.getAuthenticator() instanceof DBAuthenticator);
    }
  }

  /**
   * Explicit-login counterpart of OpsAutoLoginAction, with the same ordering: settings are loaded
   * after the parent executes, and they are added to the map together with nativeAuth.
   */
  public static class OpsLoginAction extends LoginAction {

    private Map<String, Object> mDashboardSettings;

    public OpsLoginAction(Request req, LoginBean bean) {
      super(req, bean);
    }

    @Override
    public void execute(LoginBean t) throws Exception {
      super.execute(t);
      mDashboardSettings = loadDashboardSettings();
    }

    @Override
    protected void addCustomResults(Map<String, Object> map) {
      super.addCustomResults(map);
      map.put("dashboardSettings", mDashboardSettings);
      map.put("nativeAuth", Constant.getAuthenticator() instanceof DBAuthenticator);
    }
  }

  /**
   * Login, logout and auto-login results are all returned as JSON from the action's result map.
   */
  @Override
  public ResponseView getSuccessPage(Action<LoginBean> action, LoginBean bean) {
    return new JsonView(action.getResultMap());
  }

  @Override
  public ResponseView getErrorPage(Request request, Action<LoginBean> action, LoginBean bean, List<Exception> exceptions) {
    return new JsonErrorView(exceptions);
  }
}
