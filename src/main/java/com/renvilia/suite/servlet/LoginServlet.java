package com.renvilia.suite.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.suite.Constant;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.bean.LoginBean;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.ForwardView;
import com.renvilia.suite.servlet.view.RedirectView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.util.List;
import java.util.Map;

/**
 * Controller for conducting login/logout
 *
 */
public class LoginServlet extends BaseSecureServlet implements RequestHandler<LoginBean> {
	private static final long serialVersionUID = 7794227252439155048L;
	/** The page to go to when a login is required. */
	protected static final ForwardView LOGIN_PAGE = new ForwardView("/login.jsp");
	/** The page to go to after logging in. */
	protected static final RedirectView DEFAULT_PAGE = new RedirectView("/default.jsp");

	/**
	 * Action creator called when evaluating a request with the request handler.
	 * Delegates to several constructors depending on the type of request passed.
	 * @param bean input bean.
	 * @param req request pass-through.
	 * @param resp response pass-through.
	 * @return action for request.
	 */
	@Override
	public Action<LoginBean> getAction(LoginBean bean, Request req, Response resp) {
		// requestType "login" logs in and "logout" logs out. Anything else, including no type,
		// runs the auto-login check.
		String type = getType(req);
        if ("login".equals(type)) {
			return createLoginAction(bean, req);
		} else if ("logout".equals(type)) {
			return new LogoutAction(req);
		} else {
			return createAutoLoginAction(req);
		}
	}

	/**
	 * Create auto-login action.
	 * @param req request pass-through.
	 * @return auto-login action.
	 */
	protected AutoLoginAction createAutoLoginAction(Request req) {
		return new AutoLoginAction(req);
	}

	/**
	 * Create login action.
	 * @param bean input bean.
	 * @param req request pass-through.
	 * @return login action.
	 */
	protected LoginAction createLoginAction(LoginBean bean, Request req) {
		return new LoginAction(req, bean);
	}

	/**
	 * Get type from request.
	 * @param req request to evaluate.
	 * @return the request type.
	 */
	protected String getType(Request req) {
		return getRequestType(req);
	}

	/**
	 * @return login request class.
	 */
	@Override
	public Class<LoginBean> getBeanClass() {
		return LoginBean.class;
	}

	/**
	 * @param action the action taken.
	 * @return if auto-login action, login page; otherwise, default page.
	 */
	@Override
	public ResponseView getSuccessPage(Action<LoginBean> action, LoginBean bean) {
		// Auto-login forwards back to the login page. Login and logout redirect to the default
		// page.
		return action instanceof AutoLoginAction ? LOGIN_PAGE : DEFAULT_PAGE;
	}

	/**
	 * @return login page.
	 */
	@Override
	public ResponseView getErrorPage(Request request, Action<LoginBean> action, LoginBean bean, List<Exception> exceptions) {
		// Every failure, including a failed authentication, returns to the login page.
		return LOGIN_PAGE;
	}

	/**
	 * @return this class as the request handler.
	 */
	@Override
	protected RequestHandler<LoginBean> getRequestHandler(Request request) {
		return this;
	}

	/**
	 * Login action.
	 *
	 */
	@Action.ActionValidation(requiresValidation = true)
	public static class LoginAction extends Action<LoginBean> {
		/** Request. */
		private Request mRequest;
		/** Input bean. */
		private LoginBean mBean;
		/** Redirect URL. */
		private String mRedirectUrl;
		/** Authenticated user. */
		private User mAuthedUser;
		/** "Remember me" enabled flag. */
		private boolean mRememberMeEnabled;
		/**
		 * Constructor.
		 * @param req request.
		 * @param bean input bean.
		 */
		public LoginAction(Request req, LoginBean bean) {
			mRequest = req;
			mBean = bean;
		}

		/**
		 * Executor.
		 * @param bean input bean.
		 * @throws Exception if an error occurs.
		 */
		@Override
		public void execute(LoginBean bean) throws Exception {
			// The remember-me flag comes from a request attribute, not the session, so
			// invalidating the session below does not lose it.
			mRememberMeEnabled = Boolean.TRUE.equals(mRequest.getAttribute(REMEMBER_ME_ENABLED));
			// The saved URL is read before the session is invalidated and copied into the new
			// session. It survives the switch even if authentication then throws.
			String redirectUrl = (String) mRequest.getSession().getAttribute(PRE_LOGIN_REQUEST_URI_SESSION_ATTR);
			mRequest.getSession().invalidate();
			mRequest.getSession().setAttribute(PRE_LOGIN_REQUEST_URI_SESSION_ATTR, redirectUrl);
			// The user is authenticated and stored only in the new session, never in the pre-login
			// one.
			mAuthedUser = Constant.getAuthenticator().authenticate(bean.getBusinessObject().getUserId(), mBean.getPassword());
			mRequest.getSession().setAttribute(USER, mAuthedUser);
			// Drops the login bean, which holds the password, from the request attributes.
			mRequest.removeAttribute(BEAN_NAME);
			// Kept on the action for getRedirectUrl after it is removed from the session. It is
			// null when no URL was saved.
			mRedirectUrl = redirectUrl;
            mRequest.getSession().removeAttribute(PRE_LOGIN_REQUEST_URI_SESSION_ATTR);
		}

		/**
		 * @return redirect URL.
		 */
		public String getRedirectUrl() {
			return mRedirectUrl;
		}

		/**
		 * Customize results with the authenticated user and the remember-me flag.
		 */
		@Override
		protected void addCustomResults(Map<String, Object> map) {
			map.put(USER, mAuthedUser);
			map.put(REMEMBER_ME_ENABLED, mRememberMeEnabled);
		}
	}

	/**
	 * Log out - invalidates the session.
	 *
	 */
	@Action.ActionValidation(requiresValidation = false)
	public final static class LogoutAction extends Action<LoginBean> {

		/** Request. */
		private Request mRequest;

		/**
		 * Constructor.
		 * @param req request pass-through.
		 */
		public LogoutAction(Request req) {
			mRequest = req;
		}

		/**
		 * Execute action.
		 */
		@Override
		public void execute(LoginBean bean) throws Exception {
			// Only the session is cleared. The success view then redirects to the default page.
			mRequest.getSession().invalidate();
			mRequest.removeAttribute(BEAN_NAME);
		}
	}

	/** Auto-login action.
	 *
	 */
	@Action.ActionValidation(requiresValidation = false)
	public static class AutoLoginAction extends Action<LoginBean> {
		/** Request pass-through. */
		private Request mRequest;
		/** Authenticated user. */
		private User mAuthedUser;
		/** "Remember me" enabled flag. */
		private boolean mRememberMeEnabled;
		/**
		 * Constructor.
		 * @param req request.
		 */
		public AutoLoginAction(Request req) {
			mRequest = req;
		}

		/**
		 * Auto-execute.
		 */
		@Override
		public void execute(LoginBean bean) throws Exception {
			mRememberMeEnabled = Boolean.TRUE.equals(mRequest.getAttribute(REMEMBER_ME_ENABLED));
			// Reports whoever the session already holds, or null when nobody is logged in.
			mAuthedUser = (User) mRequest.getSession().getAttribute(USER);
		}

		/**
		 * Add custom results.
		 */
		@Override
		protected void addCustomResults(Map<String, Object> map) {
			map.put(USER, mAuthedUser);
			map.put(REMEMBER_ME_ENABLED, mRememberMeEnabled);
		}
	}
}
