package com.renvilia.suite.servlet;

import com.renvilia.jdk.Constant;
import com.renvilia.jdk.bean.Introspector;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.jdk.text.Json;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.suite.action.Action;
import com.renvilia.suite.bean.LoginBean;
import com.renvilia.suite.security.User;
import com.renvilia.suite.servlet.view.ForwardView;
import com.renvilia.suite.servlet.view.JsonErrorView;
import com.renvilia.suite.servlet.view.RedirectView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for session-managed servlets requiring login.
 *
 */
public abstract class BaseSecureServlet extends HttpServlet {

	/**
	 * Session key for the full URL an unauthenticated browser asked for. It is saved before the
	 * login redirect and read back by LoginAction.
	 */
	public static final String PRE_LOGIN_REQUEST_URI_SESSION_ATTR = "preLoginRequestUri";

	/** Serial version UID. */
	private static final long serialVersionUID = -6179038615073518317L;
	/** Logger. */
	private static final Logger LOGGER = Logger.get();
	/** Name of bean var present for each request (from introspection). */
	protected static final String BEAN_NAME = "renvilia_bean";
	/** A redirect back to the login page (usually used when invalidating the user session). */
	protected static final RedirectView DEFAULT_LOGIN_REDIRECT = new RedirectView("/login");
	/** Internal server error forwarder. */
	private final static ForwardView ERROR_JSP_VIEW = new ForwardView("/error.jsp");
	/** Not found error forwarder. */
	private final static ForwardView ERROR_404_JSP_VIEW = new ForwardView("/error404.jsp");
	/** Request attribute key for holding the exception list. */
	protected static final String ERRORS = "errors";

	/** Name of user bean in request attribute. */
	public static final String USER = "user";
	/** Boolean value determining whether the user is remember-able. */
	public static final String REMEMBER_ME_ENABLED = "rememberMeEnabled";

	/** Number of leading path segments to skip when splitting request paths. */
	private int mPathDepth = 0;

	/**
	 * Mutator method for path depth (default = 0).
	 * @param pathDepth depth of startpoint.
	 */
	public void setPathDepth(int pathDepth) { mPathDepth = pathDepth; }

	/**
	 * Gets the normalized request URI for an incoming request.
	 * @param req request to inspect.
	 * @return normalized URI.
	 */
	protected String getIncomingRequestUri(Request req) {
		// Strips the context path and the slash after it, e.g. "/app/jobs/5" with context "/app"
		// gives "jobs/5". An absent or empty URI gives an empty string.
		String requestURI = req.getRequestURI();
		return requestURI != null && requestURI.length() != 0 ?
			requestURI.substring(req.getRequest().getContextPath().length() + 1) : "";
	}

	/**
	 * Split a pathInfo argument into path segments delimited by slashes.
	 * @param request request containing pathInfo.
	 * @return path segmented by slashes.
	 */
	protected String[] getPathSegments(Request request) {
		// Uses the depth set through setPathDepth, so servlets reached through a dispatcher skip
		// the dispatch segment.
		return getPathSegments(request, mPathDepth);
	}

	/**
	 * Split a pathInfo argument into path segments delimited by slashes.
	 * @param request request containing pathInfo.
	 * @param pathDepth depth from beginning of path to start at.
	 * @return  path segmented by slashes.
	 */
	protected String[] getPathSegments(Request request, int pathDepth) {
		String path = request.getRequest().getPathInfo();
		if (path == null || path.length() == 0) {
			return new String[0];
		}
		// Drops the leading slash before splitting, e.g. "/jobs/5" gives ["jobs", "5"]. Trailing
		// empty segments are dropped by split, and a bare "/" gives one empty segment.
		String[] split = path.substring(1).split("/");
		if (pathDepth == 0) {
			return split;
		}
		// A depth at or past the segment count yields an empty array rather than an out-of-range
		// copy. Depth 1 on ["jobs", "5"] gives ["5"].
		if (pathDepth >= split.length) {
			return new String[0];
		}
		return Arrays.copyOfRange(split, pathDepth, split.length );
	}

	/**
	 * Determine if a path segment is an ID.
	 * @param pathSeg segment to test.
	 * @return whether the path segment can be used as an ID.
	 */
	protected boolean isId(String pathSeg) {
		// Anything Long.parseLong accepts counts, including a leading sign. Null, blanks, decimals
		// and values beyond the long range give false.
		try {
			Long.parseLong(pathSeg);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Request handler creator.
	 * @param request incoming request.
	 * @return request handler to deal with outgoing response.
	 */
	protected abstract RequestHandler getRequestHandler(Request request);

	/**
	 * Process a web request.
	 * @param request incoming request.
	 * @param response outgoing response.
	 * @param method request method.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if an IO error occurs.
	 */
	public final <T> void processRequest(Request request, Response response, Request.Method method) throws ServletException, IOException {
	    // A null handler means no route matched and produces a 404. A connection is opened here
	    // only when the thread has none, and only a connection opened here is rolled back or
	    // released.
	    RequestHandler<T> handler = getRequestHandler(request);
	    T bean = null;
		Connection conn = null;
		try {
			if (handler == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found.");
			} else {
				if (ThreadContext.get() == null) {
					// No user is known yet, so the bean-population connection is opened under
					// Constant.getRandomFuturamaCharacter() as its user id.
					conn = extractConnection(Constant.getRandomFuturamaCharacter());
				}

				//set encoding to UTF-8 if not already set
				if (StringUtil.isEmpty(request.getRequest().getCharacterEncoding())) {
					request.getRequest().setCharacterEncoding("UTF-8");
				}

				//parse body if its a json request
				boolean isJson = request.getRequest().getContentType() != null && request.getRequest().getContentType().contains("application/json");
				if (isJson) {
					String json = IOUtil.streamAsString(request.getRequest().getInputStream(), "UTF-8");
					// An empty JSON body is parsed as "{}" so the handler still gets a bean
					// instance.
					bean = Json.fromRestJson(handler.getBeanClass(),json.isEmpty() ? "{}" : json);
				} else {
					bean = handler.getBeanClass().newInstance();
				}

				Introspector.introspect(bean, request);

				//release the connection used during bean population
				if (conn != null) {
					// Released before the user is looked up, so the action can reopen the
					// connection under the real user id below.
					cleanUp(conn);
					conn = null;
				}

				request.setAttribute(BEAN_NAME, bean);
				User user = getActiveUser(request);
				Action<T> action = null;
				// Login beans pass without a user so the login request itself can be processed.
				if (user == null && !(bean instanceof LoginBean)) {
					//non-authenticated users accessing page directly should be redirected to login
					// unless the request is a REST ajax call which gets a 401 status instead

					if (request.getHeader("accept") != null && request.getHeader("accept").contains("application/json")) {
						// Clients accepting JSON get a bare 401. Browsers have their full URL
						// saved for the post-login redirect.
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					} else {
						request.getSession().setAttribute(PRE_LOGIN_REQUEST_URI_SESSION_ATTR, getFullUrl(request.getRequest()));
						transfer(DEFAULT_LOGIN_REDIRECT, request, response);
					}
				} else {
					try {
						if (ThreadContext.get() == null) {
							// Reopened under the user's id when one is logged in.
							conn = extractConnection(user == null ? Constant.getRandomFuturamaCharacter() : user.getUserId());
						}


						action = handler.getAction(bean, request, response);
						// Role checks run before input validation and before any model change.
						action.validateRoles(user);
						if (action.requiresValidation()) {
							action.validateInput(bean);
						}
						// Validation errors are forwarded without executing the model, so nothing
						// is committed.
						if (action.getExceptions() != null && ! action.getExceptions().isEmpty()) {
							LOGGER.warn("Error executing web action (first stack shown):" + action.getExceptions(), action.getExceptions().get(0));
							forwardException(request, response, handler, action, bean, action.getExceptions().toArray(new Exception[action.getExceptions().size()]));
						} else {
							// The thread connection is committed only after executeModel returns
							// normally, and the success view is sent after the commit.
							action.executeModel(bean);

							// commit db changes
                            ThreadContext.get().commit();
							transfer(handler.getSuccessPage(action, bean), request, response);
						}
					} catch (Exception e) {
						LOGGER.error("Error executing web request", e);
						// Rolls back only a connection this call opened. A connection already in
						// the thread context is left to its owner.
						rollback(conn);
						forwardException(request, response, handler, action, bean, e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error executing web request", e);
			// Failures outside the action, such as bean parsing or creation, reach here with no
			// action.
			forwardException(request, response, handler, null, bean, e);
		} finally {
			//disconnect database conn
			cleanUp(conn);
		}
	}

    private String getFullUrl(HttpServletRequest request) {
        StringBuffer requestURL = request.getRequestURL();
        String queryString = request.getQueryString();

        if (queryString == null || queryString.isEmpty()) {
            return requestURL.toString();
        } else {
            return requestURL.append('?').append(queryString).toString();
        }
    }

    private Connection extractConnection(String userId) throws Database.DBException {
		return ThreadContext.initConnection(com.renvilia.suite.Constant.getDatabase(), userId);
	}

	private void rollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (Database.DBException ce) {
				LOGGER.warn("Error rolling back connection", ce);
			}
		}
	}

	private void cleanUp(Connection conn) {
		if (conn != null) {
			// Releases the thread context rather than the given connection. Callers pass null when
			// this method did not open it.
			ThreadContext.release();
		}
	}

	/**
	 * Get handler.
	 * @param req incoming request.
	 * @param resp outgoing response.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if an IO error occurs.
	 */
    @Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(new Request(req), new Response(resp), Request.Method.GET);
	}

	/**
	 * Delete handler.
	 * @param req incoming request.
	 * @param resp outgoing response.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if an IO error occurs.
	 */
    @Override
	protected final void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(new Request(req), new Response(resp), Request.Method.DELETE);
	}

	/**
	 * Post handler.
	 * @param req incoming request.
	 * @param resp outgoing response.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if an IO error occurs.
	 */
    @Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(new Request(req), new Response(resp), Request.Method.POST);
	}

	/**
	 * Put handler.
	 * @param req incoming request.
	 * @param resp outgoing response.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if an IO error occurs.
	 */
    @Override
	protected final void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(new Request(req), new Response(resp), Request.Method.PUT);
	}

	/**
	 * Subclass error processing to redirect to an error page.
	 * @param request request that caused the error.
	 * @param response response to redirect.
	 * @param handler request handler.
	 * @param action action that caused the error.
	 * @param bean bean backing action.
	 * @param e exceptions for error message display.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if an IO error occurs.
	 */
	protected final <T> void forwardException(Request request, Response response, RequestHandler<T> handler, Action<T> action, T bean, Exception... e) throws ServletException, IOException {
		// Counts error forwards on the request. The eleventh call on one request sends a 500
		// instead of forwarding again, so an error page that itself fails cannot loop.
		Integer failureForwardCount = (Integer) request.getAttribute("forwardCount");
		int newCount = failureForwardCount == null ? 1 : failureForwardCount + 1;
		if (newCount > 10) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Forward loop: " + (e.length == 0 ? "unknown cause" : e[0].toString()));
		} else {
			List<Exception> exceptions = Arrays.asList(e);
			// Servlets implementing ExceptionHandler may replace the list before it is stored
			// under ERRORS and handed to the handler.
			if (this instanceof ExceptionHandler) {
				exceptions = ((ExceptionHandler) this).handleExceptions(exceptions);
			}
			request.setAttribute(ERRORS, exceptions);
			request.setAttribute("forwardCount", newCount);
			ResponseView view = handler.getErrorPage(request, action, bean, exceptions);
			// JSON error views are sent with status 400.
			if (view instanceof JsonErrorView) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			transfer(view, request, response);
		}
	}

	/**
	 * Transfer to a view.
	 * @param view view to transfer.
	 * @param request request for transferral.
	 * @param response response for transferral.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if an IO error occurs.
	 */
	protected void transfer(ResponseView view, Request request, Response response) throws ServletException, IOException {
		view.transfer(request, response);
	}

	/**
	 * Returns the thread-scoped connection.
	 * @return thread connection.
	 */
	protected static final Connection getConnection() {
		return ThreadContext.get();
	}

	/**
	 * Returns the not-found view if the only exception is a missing page, or the standard internal server error view otherwise.
	 * @param exceptions exceptions which occurred.
	 * @return the select error page.
	 */
	protected ResponseView selectDefaultErrorView(List<Exception> exceptions) {
		// The 404 view is chosen only when a MissingPageException is the sole exception. A null or
		// mixed list gets the general error view.
		if (exceptions != null && exceptions.size() == 1 && exceptions.get(0) instanceof MissingPageException) {
			return ERROR_404_JSP_VIEW;
		}
		return ERROR_JSP_VIEW;
	}

	public static String getRequestType(Request req) {
		return req.getParameter("requestType");
	}

	protected User getActiveUser(Request request) throws Exception {
		return getUser(request);
	}
	public static User getUser(Request request) {
		// Null when the session holds no logged-in user.
		return (User) request.getSession().getAttribute(USER);
	}
}
