/*
 * Serves licence requests over HTTP POST by turning request parameters into a release or acquire
 * call on the LicenceManager the subclass supplies. Unless that manager is a ProxyLicenceManager,
 * a database connection is opened in the ThreadContext first and committed afterwards. The context
 * is released on every path. A LicenceException becomes a 403 whose body is the exception message,
 * and any other failure becomes a 500.
 */
package com.renvilia.ops.licence;

import com.renvilia.jdk.collection.CollectionUtil;
import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class LicenceServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.get();
  
  @Override
  public void init(ServletConfig config) throws ServletException 
  {
    super.init(config);

  }
  
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
  {
    try
    {
      // The header map is built only when debug logging is on, so normal requests skip the copy.
      if(LOGGER.isDebugEnabled())
      {
        List<String> headerNames = CollectionUtil.convertToList(req.getHeaderNames(), String.class);
        Map<String, String> headerVals = new HashMap<String, String>();
        for(String name : headerNames)
        {
          headerVals.put(name, req.getHeader(name));
        }
        LOGGER.debug("Receiving licence request with headers: " + headerVals);
      }
      
      LicenceManager mgr = getLicenceManager();
      Connection connection = null;
      // The proxy manager keeps its licences in memory and reaches the master server itself, so it
      // needs no local connection.
      if(!(mgr instanceof ProxyLicenceManager))
      {
        connection = ThreadContext.initConnection(Database.getDatabaseByKey("com.renvilia.obsidian.db."), "keyServer");
      }
      
      try
      {
        // The x-forwarded-for header is used as received, which may list several addresses; the
        // socket's remote address is used only when the header is absent.
        String ip = req.getHeader("x-forwarded-for");
        if(ip == null) ip = req.getRemoteAddr();
        String key = req.getParameter("key");
        String tokenParm = req.getParameter("token");
        String version = req.getParameter("version");
        String designator = req.getParameter("designator");
        if(version == null) version = "N/A";
        if(designator == null) designator = "N/A";
        // Boolean.valueOf is true only for "true" in any case, so a missing or other release value
        // means an acquire.
        boolean releaseRequest = Boolean.valueOf(req.getParameter("release")).booleanValue();
        if(releaseRequest)
        {
          mgr.releaseLicence(key, tokenParm, ip);
        }
        else
        {
          // A missing or non-numeric leaseMinutes throws NumberFormatException, which reaches the
          // outer catch and produces a 500.
          int leaseMinutes = Integer.parseInt(req.getParameter("leaseMinutes"));

          try
          {
            Token token = mgr.acquireLicence(key, tokenParm, ip, leaseMinutes, version, designator);
            // On success the serialised token is the response body, sent with the default status.
            token.write(resp.getOutputStream());
          }
          catch(LicenceException le)
          {
            LOGGER.warn("Failed licence request", le);
            // The message is sent as UTF-8 text so the client can show why it was refused.
            resp.getOutputStream().write(le.getMessage().getBytes("UTF-8"));
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
          }
        }
        // This is also reached after a 403, because the LicenceException is caught above; the
        // commit runs whenever no other exception escaped.
        if(connection != null) connection.commit();
        LOGGER.debug("Successfully served response to licence request");
      }
      finally
      {
        // Runs on every path, including exceptions, so the thread's context does not carry over
        // into the next request this thread serves.
        ThreadContext.release();
      }
    }
    catch(Exception e)
    {
      LOGGER.error("Failed serving licence response", e);
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Subclasses choose which manager serves requests; returning a ProxyLicenceManager skips the
   * database connection.
   */
  protected abstract LicenceManager getLicenceManager();
}
