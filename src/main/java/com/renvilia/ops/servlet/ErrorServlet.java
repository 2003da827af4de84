package com.renvilia.ops.servlet;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.suite.servlet.view.RedirectView;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that redirects failed requests to the dashboard's not-found or error page.
 */
public class ErrorServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The container sets this attribute when it dispatches an error; it is absent on a direct
    // request, hence the null check.
    Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
    RedirectView redirect;

    // Anything other than 404, including a missing status, goes to the generic error route.
    if (statusCode != null && statusCode == HttpServletResponse.SC_NOT_FOUND) {
      redirect = new RedirectView("/#/not-found"); // direct to a client-side route
    } else {
      redirect = new RedirectView("/#/error"); // direct to a client-side route
    }

    redirect.transfer(new Request(request), new Response(response));
  }
}
