/*
 * Routes notification requests by path-info prefix: "/subscribers" covers subscription create,
 * read, update and delete, and "/notifications" covers a notification search. For a single id
 * segment, the subscriber id is stored in the bean before the action is chosen. Results go out as
 * JSON, errors as JsonErrorView. Any combination that no branch matches throws ServletException
 * instead of returning null.
 */
package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Request.Method;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.action.notification.DashboardNotificationBean;
import com.renvilia.ops.action.notification.DeleteSubscriptionAction;
import com.renvilia.ops.action.notification.EditSubscriptionAction;
import com.renvilia.ops.action.notification.NotificationSearchAction;
import com.renvilia.ops.action.notification.SaveSubscriptionAction;
import com.renvilia.ops.action.notification.ViewSubscriptionsAction;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.servlet.BaseSecureServlet;
import com.renvilia.suite.servlet.RequestHandler;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;

import javax.servlet.ServletException;

/**
 * Servlet handling all actions for notifications.
 */
public class NotificationServlet extends BaseSecureServlet implements RequestHandler<DashboardNotificationBean> {

  private static final long serialVersionUID = 1L;

  @Override
  protected RequestHandler<DashboardNotificationBean> getRequestHandler(Request request) {
    return this;
  }

  @Override
  public Class<DashboardNotificationBean> getBeanClass() {
    return DashboardNotificationBean.class;
  }

  @Override
  public Action<DashboardNotificationBean> getAction(DashboardNotificationBean bean, Request req, Response resp) throws Exception {
    Action<DashboardNotificationBean> action = null;
    String[] path = getPathSegments(req);

    // subscribers
    if (req.getRequest().getPathInfo().startsWith("/subscribers")) {

      // :id or new
      if (path.length == 1 && (isId(path[0]) || "new".equals(path[0]))) {
        // "new" leaves subscriberId unset. A GET on ["new"] runs the edit action with no id, and a
        // PUT on ["new"] saves without one.
        if (isId(path[0])) {
          bean.setSubscriberId(Long.parseLong(path[0]));
        }

        // With one segment, an unmatched method such as POST leaves the action null and leads to
        // the exception below.
        if (req.getMethod() == Method.GET) {
          action = new EditSubscriptionAction();
        } else if (req.getMethod() == Method.PUT) {
          action = new SaveSubscriptionAction();
        } else if (req.getMethod() == Method.DELETE) {
          action = new DeleteSubscriptionAction();
        }
      } else if (path.length == 0) {
        // With no segments, POST creates and GET lists. Other methods, and paths of two or more
        // segments, stay unmapped.
        if (req.getMethod() == Method.POST) {
          action = new SaveSubscriptionAction();
        } else if (req.getMethod() == Method.GET) {
          action = new ViewSubscriptionsAction();
        }
      }

      // notifications
    } else if (req.getRequest().getPathInfo().startsWith("/notifications")) {
      // Notifications accept only a GET with no segments. A GET on ["3"] is rejected.
      if (path.length == 0 && req.getMethod() == Method.GET) {
        action = new NotificationSearchAction();
      }
    }

    // A path info with neither prefix also reaches this exception.
    if (action == null) {
      throw new ServletException("No action mapping found.");
    }

    return action;
  }

  @Override
  public ResponseView getSuccessPage(Action<DashboardNotificationBean> action, DashboardNotificationBean bean) {
    return new JsonView(action.getResultMap());
  }

  @Override
  public ResponseView getErrorPage(Request request, Action<DashboardNotificationBean> action, DashboardNotificationBean bean, List<Exception> exceptions) {
    return new JsonErrorView(exceptions);
  }


}
