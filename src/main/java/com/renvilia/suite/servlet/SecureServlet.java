/*
 * Base servlet that gates every GET and POST behind a session login and per-servlet action rights,
 * then hands the request to a subclass. doRequest handles logout, looks for a user in the session,
 * and accepts posted credentials on POST only. It then loads the user's role-to-action mappings
 * into a RequestContext and calls processRequest only when the user has admin rights, or rights
 * for the submitted action. The subclass steers the outcome by setting a forward or redirect on
 * the RequestContext. The connection it receives is committed after success and released in every
 * case once created.
 */
package com.renvilia.suite.servlet;

import com.renvilia.jdk.collection.CollectionUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.html.HyperLink;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.suite.Constant;
import com.renvilia.suite.bean.RoleActionMapBean;
import com.renvilia.suite.bean.RoleBean;
import com.renvilia.suite.security.Authenticator;
import com.renvilia.suite.security.DBAuthenticator;
import com.renvilia.suite.security.Role;
import com.renvilia.suite.security.User;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class SecureServlet extends HttpServlet {

	private final static Logger LOGGER = Logger.get();
	private static final long serialVersionUID = 3833183648844494128L;
	private static final String ACCESS_DENIED_JSP = "accessDenied.jsp";
	private static final String ERROR_JSP = "error.jsp";
	private static final String LANDING_JSP = "landing.jsp";
	public static final String DELETE = "delete";
	public static final String ADMINISTER = "admin";
	public static final String EDIT = "edit";
	public static final String ADD = "add";
	public static final String SAVE_CHANGES = "savechanges";
	public static final String LOAD_NEW = "loadnew";
	public static final String LOAD_EXISTING = "loadexisting";
	public static final String SAVE_NEW = "savenew";
	public static final String LOAD_SUBSEQUENT_REL = "createsubsequentrel";
	public static final String VIEW = "view";
	public static final String MANAGE = "manage";
	public static final String KEY_SESSION_USER = "user";
	public static final String KEY_SESSION_ACTION_MAPPINGS = "userActionMappings";
	public static final String ACTION = "action";
	public static final String SIMPLE_FORM_TEXT = "simpleFormText";
	public static final String ID = "id";
	public static final String REVISION = "rev";
	private static final String ADMIN_ACCESS = "admin_access";
	private static final String ADD_ACCESS = "add_access";
	private static final String EDIT_ACCESS = "edit_access";
	private static final String DELETE_ACCESS = "delete_access";
	private static final String ALLOWED_POSTED_ACTION = "allowed_action";

	/**
	 * handle POST
	 * 
	 * @throws ServletException
	 */
	@Override
	final protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// POST is the only path on which posted user and pass parameters are treated as a login
		// attempt.
		doRequest(request, response, true);
	}

	/**
	 * handle GET
	 * 
	 * @throws ServletException
	 */
	@Override
	final protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doRequest(request, response, false);
	}

	/**
	 * this method handles GET or POST requests
	 * 
	 * @param request
	 * @param response
	 * @param allowLogin
	 *            whether posted login credentials may be processed
	 * @throws IOException
	 */
	protected void doRequest(HttpServletRequest request, HttpServletResponse response, boolean allowLogin) throws IOException {
		// conn stays null until a user is known, which is how the finally block decides whether to
		// release it.
		Connection conn = null;
		RequestContext context = new RequestContext();
		try {
			// begin logout
			if (isPostingLogout(request)) {
				// Invalidating the session first means the getUser call below finds no user, so
				// the request continues as an anonymous one.
				logout(request);
			}
			// end logout

			User user = getUser(request);
			if (user != null) {
				conn = createConnection(request);
				loadAccess(request, request.getParameter(ACTION), user, conn, context);
				// Admin rights bypass both the per-action check and the subclass's extra security
				// hook. Otherwise the submitted action must be mapped for this servlet and
				// isServletSecurityViolated must return false. commit runs only if processRequest
				// returns normally; an exception jumps to the catch block without committing.
				if (hasAdminAccess(context) || (isAllowedPostedAction(context) && !isServletSecurityViolated(conn, request))) {
					// Block Begin: process the correct action the user has
					// submitted or the correct pre-form action
					processRequest(conn, request, response, context);
					// Block End: process the correct action the user has
					// submitted or the correct pre-form action
					commit(conn);
				} else {
					context.setForward(ACCESS_DENIED_JSP);
				}
			} else if (allowLogin && isPostingLogin(request)) {
				// After a successful login the same access check runs as for an existing session,
				// so the login request itself can be served.
				if (authenticate(request, response)) {
					// We only need a connection and access rights if they are
					// authenticated. Otherwise
					// we can't prove they have the proper access rights.

					user = getUser(request);
					conn = createConnection(request);
					loadAccess(request, request.getParameter(ACTION), user, conn, context);
					if (hasAdminAccess(context) || (isAllowedPostedAction(context) && !isServletSecurityViolated(conn, request))) {
						processRequest(conn, request, response, context);
						commit(conn);
					} else {
						context.setForward(ACCESS_DENIED_JSP);
					}
				} else {
					// Credentials were posted but rejected, so the login page is shown with the
					// failure flag set.
					showLogin(request, response, context, true);
				}
			} else {
				showLogin(request, response, context, false);
			}

			// A redirect set by processRequest wins over any forward; with neither set, the
			// request lands on landing.jsp.
			if (context.getRedirect() != null) {
				redirect(response, context);

			} else {
				if (context.getForward() == null) {
					context.setForward(LANDING_JSP);
				}
				// Menu links and rights are only published for a logged-in user, since access
				// rights were only loaded for one.
				if (user != null) {
					request.setAttribute("links", getActionLinks(request, context));
					request.setAttribute("accessRights", context.getAccessRights());
				}
				forward(request, response, context);
			}
		} catch (Exception e) {
			LOGGER.warn("error performing request", e);
			List<HyperLink> actionLinks = null;
			// getActionLinks may itself fail here, so its error is logged at debug level and the
			// error page then gets null links.
			try {
				// not always possible to load
				actionLinks = getActionLinks(request, context);
			} catch (Throwable e2) {
				LOGGER.debug(e2);
			}
			request.setAttribute("links", actionLinks);
			request.setAttribute("accessRights", context.getAccessRights());
			// A ServletException while forwarding to the error page is logged; an IOException from
			// it propagates out of doRequest after the finally block runs.
			try {
				showErrorPage(request, response, context, e);
			} catch (ServletException ex) {
				LOGGER.error("Error showing error page", ex);
			}

		} finally {
			// Released only when a connection was created, which happens only after a user is
			// known.
			if (conn != null) {
				closeAndClearConnection();
			}
		}
	}

	protected void commit(Connection conn) throws Exception {
		conn.commit();

	}

	protected void closeAndClearConnection() {
		ThreadContext.release();
	}

	protected Connection createConnection(HttpServletRequest request) throws Database.DBException {
		// Binds a connection for the configured database to the current thread, tagged with the
		// session user's id. It therefore needs a user in the session, and doRequest only calls it
		// after finding one.
		return ThreadContext.initConnection(Database.getDatabaseByKey(Constant.getDatabaseKey()), getUser(request).getUserId());
	}

	protected boolean hasAdminAccess(RequestContext context) {
		// Boolean.TRUE.equals treats a missing key as false, so a context whose rights were never
		// loaded grants nothing; the same holds for the other access checks below.
		return Boolean.TRUE.equals(context.getAccessRights().get(ADMIN_ACCESS));
	}

	protected boolean isAllowedPostedAction(RequestContext context) {
		return Boolean.TRUE.equals(context.getAccessRights().get(ALLOWED_POSTED_ACTION));
	}

	protected boolean hasEditAccess(RequestContext context) {
		return Boolean.TRUE.equals(context.getAccessRights().get(EDIT_ACCESS));
	}

	protected boolean hasAddAccess(RequestContext context) {
		return Boolean.TRUE.equals(context.getAccessRights().get(ADD_ACCESS));
	}

	protected boolean hasDeleteAccess(RequestContext context) {
		return Boolean.TRUE.equals(context.getAccessRights().get(DELETE_ACCESS));
	}

	protected void forward(HttpServletRequest request, HttpServletResponse response, RequestContext context) throws ServletException, IOException {
		request.getRequestDispatcher(context.getForward()).forward(request, response);
	}

	protected void redirect(HttpServletResponse response, RequestContext context) throws IOException {
		response.sendRedirect(context.getRedirect());
	}

	/**
	 * TRUE is put for every action mapped to this exact servlet class name, then the derived flags
	 * are written into the same map. Example: mappings for this class with actions view and edit,
	 * and a request action of view, give view, edit, allowed_action and edit_access as TRUE, and
	 * admin_access, add_access and delete_access as FALSE.
	 */
	protected void loadAccess(HttpServletRequest request, String action, User user, Connection conn, RequestContext context) throws Database.DBException {
		List<RoleActionMapBean> mappings = CollectionUtil.verifyTypeSafety(
				(List<?>) request.getSession().getAttribute(KEY_SESSION_ACTION_MAPPINGS), RoleActionMapBean.class);
		// The first request in a session loads the mappings from the user's roles. Later requests
		// reuse the cached list until the session is invalidated, so role changes made meanwhile
		// are not seen by that session.
		if (mappings == null) {
			mappings = loadUserAccess(request, user);
			request.getSession().setAttribute(KEY_SESSION_ACTION_MAPPINGS, mappings);
		}
		for (RoleActionMapBean mapping : mappings) {
			if (mapping.getServletClass().equals(getClass().getName())) {
				context.getAccessRights().put(mapping.getActionName(), Boolean.TRUE);
			}
		}
		// Computed before the derived flags are added, so it is judged from the mapped action
		// names.
		setAllowedPostedAction(context, hasAccess(action, context));
		setHasAdminAccess(context, hasAccess(ADMINISTER, context));
		setHasAddAccess(context, hasAccess(ADD, context));

		setHasEditAccess(context, hasAccess(EDIT, context));

		setHasDeleteAccess(context, hasAccess(DELETE, context));

	}

	/**
	 * Roles are resolved by numeric primary key when the configured authenticator is the database
	 * one, and by role name otherwise. A role with no database row is logged and skipped, so the
	 * user simply lacks that role's actions.
	 */
	private List<RoleActionMapBean> loadUserAccess(HttpServletRequest request, User user) throws Database.DBException {
		List<RoleBean> userRoles = new ArrayList<RoleBean>();
		for (Role role : user.getRoles()) {
			try {
				RoleBean dbRole;
				if (Constant.getAuthenticator() instanceof DBAuthenticator) {
					dbRole = RoleBean.getRoleBeanByPrimaryKey(Long.valueOf(role.getRoleIdentifier()));
				} else {
					dbRole = RoleBean.getRoleBeanByRoleName(role.getRoleName());
				}
				userRoles.add(dbRole);
			} catch (Database.NoDataFoundException e) {
				LOGGER.warn("No data found for role", e);
				LOGGER.warn("User has role not synced to db: " + role.getRoleName());
			}
		}
		List<RoleActionMapBean> mappings = new ArrayList<RoleActionMapBean>();
		for (RoleBean bean : userRoles) {
			// Mappings of all roles are concatenated; overlaps are harmless because loadAccess
			// only ever puts TRUE per action.
			List<RoleActionMapBean> roleMappings = RoleActionMapBean.getRoleActionMapBeanRowsByRole(bean);
			mappings.addAll(roleMappings);
		}
		return mappings;

	}

	protected boolean hasAccess(String action, RequestContext context) {
		// A null action counts as allowed, so requests without an action parameter pass the
		// posted-action check.
		return (action == null) || Boolean.TRUE.equals(context.getAccessRights().get(action));
	}

	protected void setHasDeleteAccess(RequestContext context, boolean b) {
		context.getAccessRights().put(DELETE_ACCESS, b);
	}

	protected void setHasEditAccess(RequestContext context, boolean b) {
		context.getAccessRights().put(EDIT_ACCESS, b);
	}

	protected void setHasAddAccess(RequestContext context, boolean b) {
		context.getAccessRights().put(ADD_ACCESS, b);
	}

	private void setHasAdminAccess(RequestContext context, boolean b) {
		context.getAccessRights().put(ADMIN_ACCESS, b);
	}

	protected void setAllowedPostedAction(RequestContext context, boolean b) {
		context.getAccessRights().put(ALLOWED_POSTED_ACTION, b);
	}

	/**
	 * Hook for extra checks the action map can't express; it runs only for non-admin users whose
	 * action is otherwise allowed, and returning true sends them to accessDenied.jsp.
	 */
	protected boolean isServletSecurityViolated(Connection conn, HttpServletRequest req) throws Database.DBException {
		// sometimes the context is not enough to know if they've submitted a
		// prohibited action.
		// in these cases explicitly override this method
		return false;
	}

	private void showErrorPage(HttpServletRequest request, HttpServletResponse response, RequestContext context, Exception e) throws IOException,
			ServletException {

		request.setAttribute("message", e.getMessage());
		// Newlines become <BR/> so the trace can be shown line by line in HTML.
		request.setAttribute("stackTrace", ThrowableUtil.getStackTrace(e).replaceAll("\n", "<BR/>"));
		request.setAttribute("sourceException", e);
		context.setForward(ERROR_JSP);
		forward(request, response, context);

	}

	private final void logout(HttpServletRequest request) {
		request.getSession().invalidate();
	}

	private final boolean isPostingLogin(HttpServletRequest request) {
		String user = request.getParameter("user");
		String pass = request.getParameter("pass");
		// Presence is enough: empty strings still count as a login attempt and reach the
		// authenticator.
		return user != null && pass != null;
	}

	private final boolean isPostingLogout(HttpServletRequest request) {
		return request.getParameter(ACTION) != null && request.getParameter(ACTION).equals("logout");

	}

	/**
	 * subclasses must specify how to process the request and handle business
	 * logic
	 * 
	 * @param conn
	 * @param request
	 * @param response
	 * @param context
	 * @throws Exception
	 */
	public abstract void processRequest(Connection conn, HttpServletRequest request, HttpServletResponse response, RequestContext context)
			throws Exception;

	/**
	 * returns a list of {@link HyperLink} objects to be displayed on the menu
	 * strip.
	 * 
	 * @return the menu links
	 */
	public abstract List<HyperLink> getActionLinks(HttpServletRequest request, RequestContext context);

	protected final User getUser(HttpServletRequest request) {
		return (User) request.getSession().getAttribute(KEY_SESSION_USER);
	}

	/**
	 * On success the session is renewed before the user is stored, so the logged-in user gets a
	 * new session id while keeping earlier attributes. A rejected login is only logged, while
	 * other exceptions from the authenticator reach doRequest's error page. The last branch
	 * accepts an existing session user when no credentials were posted.
	 */
	private final boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
		boolean authenticated = false;
		String userName = request.getParameter("user");
		String pass = request.getParameter("pass");
		if (userName != null && pass != null) {
			try {
				User user = Constant.getAuthenticator().authenticate(userName, pass);
				renewSession(request);
				request.getSession().setAttribute(KEY_SESSION_USER, user);
				LOGGER.info("User " + userName + " logged in at " + (new DateTime()).toString() + ".");
				authenticated = true;
			} catch (Authenticator.AuthenticationFailedException e) {
				LOGGER.info("User " + userName + " login failed at " + (new DateTime()).toString() + ".");
				authenticated = false;
			}
		} else if (request.getSession().getAttribute(KEY_SESSION_USER) != null) {
			authenticated = true;
		}
		return authenticated;
	}

	private void renewSession(HttpServletRequest request) {
		// Without an existing session there is nothing to carry over, and the caller's getSession
		// then creates one.
		HttpSession oldSession = request.getSession(false);
		if (oldSession == null) {
			return;
		}
		// Attributes and the timeout are copied out before invalidate, because the old session can
		// no longer be read afterwards.
		Map<String, Object> attributes = new HashMap<String, Object>();
		Enumeration<?> names = oldSession.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			attributes.put(name, oldSession.getAttribute(name));
		}
		int maxInactiveInterval = oldSession.getMaxInactiveInterval();
		oldSession.invalidate();
		HttpSession session = request.getSession(true);
		session.setMaxInactiveInterval(maxInactiveInterval);
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			session.setAttribute(entry.getKey(), entry.getValue());
		}
	}

	private final void showLogin(HttpServletRequest request, HttpServletResponse response, RequestContext context, boolean failed) {
		// The timeout, in seconds, comes from the sessionTimeout configuration property and is
		// applied to the session before the login page is shown.
		int maxInactiveSeconds = Configurator.getConfigurator().getIntProperty("sessionTimeout");
		HttpSession session = request.getSession(true);
		session.setMaxInactiveInterval(maxInactiveSeconds);
		// Servlet path without its leading slash; for example, /orders becomes orders.
		request.setAttribute("sourceServlet", request.getServletPath().substring(1));
		request.setAttribute("loginFailed", failed);
		context.setForward("login.jsp");
	}

	protected boolean identifierSupplied(String id) {
		return id != null && id.length() > 0;
	}

	/**
	 * Gets a map of the servlets names as keys and their supported actions as
	 * values
	 * 
	 * @param servlets
	 *            - the servlets to be found
	 * @return a map of the supported actions
	 */
	public static Map<String, String[]> getSupportedServletActions(Class<?>[] servlets) {
		// TreeMap keeps the result sorted by class name. Every class passed must carry
		// ServletAllowedActions, since getAnnotation returns null otherwise and the call fails.
		Map<String, String[]> map = new TreeMap<String, String[]>();
		for (Class<?> clazz : servlets) {
			String name = clazz.getName();
			ServletAllowedActions annotation = clazz.getAnnotation(ServletAllowedActions.class);
			map.put(name, annotation.allowedActions());

		}
		return map;
	}

	@Target({ ElementType.TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	/**
	 * contains information about what actions are supported by the containing servlet
	 */
	public static @interface ServletAllowedActions {
		/** servlet's display name **/
		public String displayName();

		/** actions that this servlet allows **/
		public String[] allowedActions();
	}

	/**
	 * Per-request state shared between doRequest and the subclass: where to forward or redirect,
	 * plus one map holding both the raw action names and the derived access flags.
	 */
	public static final class RequestContext {

		private String mForward;
		private String mRedirect;
		private Map<String, Boolean> mAccessRights = new HashMap<String, Boolean>();

		public Map<String, Boolean> getAccessRights() {
			return mAccessRights;
		}

		public void setAccessRights(Map<String, Boolean> accessRights) {
			mAccessRights = accessRights;
		}

		public String getForward() {
			return mForward;
		}

		public void setForward(String forward) {
			mForward = forward;
		}

		public String getRedirect() {
			return mRedirect;
		}

		public void setRedirect(String redirect) {
			mRedirect = redirect;
		}

	}

}
