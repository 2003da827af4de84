/*
 * Routes each request to one of several embedded servlets, chosen by the first path segment, then
 * runs the inherited request cycle with the handler that servlet supplies. init builds the routing
 * table and sets each embedded servlet's path depth to 1, so their own segment lookups skip the
 * routing key. Views from any routed handler go through this class's transfer, so JSON output is
 * marked as REST format.
 */
package com.renvilia.suite.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.ops.servlet.ChainServlet;
import com.renvilia.ops.servlet.ConflictServlet;
import com.renvilia.ops.servlet.JobHistoryServlet;
import com.renvilia.ops.servlet.JobServlet;
import com.renvilia.ops.servlet.LogServlet;
import com.renvilia.ops.servlet.NotificationServlet;
import com.renvilia.ops.servlet.OpsLoginServlet;
import com.renvilia.ops.servlet.ParameterServlet;
import com.renvilia.ops.servlet.RuntimePreviewServlet;
import com.renvilia.ops.servlet.TemplateServlet;
import com.renvilia.ops.servlet.UserServlet;
import com.renvilia.suite.servlet.view.JsonView;
import com.renvilia.suite.servlet.view.ResponseView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class DispatcherServlet extends BaseSecureServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps a routing key to a servlet; built once in init and only read afterwards. One instance
	 * can sit under several keys, and then it receives the requests for each of them.
	 */
	private Map<String, BaseSecureServlet> mDispatcherMap;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		mDispatcherMap = new HashMap<>();

		OpsLoginServlet loginServlet = new OpsLoginServlet();
		mDispatcherMap.put("login", loginServlet);
		mDispatcherMap.put("logout", loginServlet);

		mDispatcherMap.put("logs", new LogServlet());
		mDispatcherMap.put("history", new JobHistoryServlet());
		JobServlet jobServlet = new JobServlet();
		mDispatcherMap.put("jobs", jobServlet);
		mDispatcherMap.put("calendars", jobServlet);
		mDispatcherMap.put("global-parameters", jobServlet);
		mDispatcherMap.put("conflicts", new ConflictServlet());
		mDispatcherMap.put("chains", new ChainServlet());
		ParameterServlet paramServlet  = new ParameterServlet();
		mDispatcherMap.put("parameters", paramServlet);
		mDispatcherMap.put("hosts", paramServlet);
		mDispatcherMap.put("runtime-previews", new RuntimePreviewServlet());
		NotificationServlet notifServlet = new NotificationServlet();
		mDispatcherMap.put("notifications", notifServlet);
		mDispatcherMap.put("subscribers", notifServlet);
		mDispatcherMap.put("templates", new TemplateServlet());
		mDispatcherMap.put("users", new UserServlet());
		
		// Depth 1 drops the routing segment. For pathInfo /jobs/42 the dispatcher reads [jobs, 42]
		// at its own depth 0, while the job servlet sees only [42].
		for (BaseSecureServlet s : mDispatcherMap.values()) {
			s.setPathDepth(1);
		}
	}
	
	@Override
	protected void transfer(ResponseView view, Request request, Response response) throws ServletException, IOException {
		// Only JSON views are changed: they are switched to REST format and stamped with a
		// version. Other views pass through untouched.
		if (view instanceof JsonView) {
            JsonView jsonView = (JsonView) view;
            jsonView.setRestFormat(true);
            jsonView.setVersion("4.1.0");
        }
		super.transfer(view, request, response);
	}

	@Override
	protected RequestHandler getRequestHandler(Request request) {
		String[] paths = getPathSegments(request);
		String path = paths.length >= 1 ? paths[0] : "";
		// An unknown first segment, or empty pathInfo (key ""), yields null, which the inherited
		// processRequest answers with 404 Not found.
		BaseSecureServlet target = mDispatcherMap.get(path);
		return target == null ? null : target.getRequestHandler(request);
	}

}
