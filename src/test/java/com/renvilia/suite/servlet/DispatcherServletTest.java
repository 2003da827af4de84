/*
 * Sends dashboard requests through one DispatcherServlet, created and initialised once on a fresh
 * database, using request, response, session and config doubles built with
 * java.lang.reflect.Proxy. A test builds a Call with a method, path and JSON body and runs it. It
 * then checks the status, the bytes written, the session map and the response headers the doubles
 * collected. The doubles answer by method name: attribute, status and header calls go to maps,
 * other getters come from a map keyed by method name, and the rest get false, zero or null.
 */
package com.renvilia.suite.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvilia.ops.run.TestDatabase;
import com.renvilia.suite.security.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives dashboard requests through the DispatcherServlet with request and response doubles.
 */
public class DispatcherServletTest {

  private static DispatcherServlet sServlet;

  /** A fresh in-memory database made by the runner. */
  @BeforeClass
  public static void createDatabaseAndServlet() throws Exception {
    TestDatabase.create("dispatchertest");
    sServlet = new DispatcherServlet();
    // With an empty map, the config getters return null and the init parameter names come back as
    // an empty enumeration.
    sServlet.init(proxy(ServletConfig.class, new HashMap<String, Object>()));
  }

  @Test
  public void loginWithoutUserNameFailsValidation() throws Exception {
    Call call = new Call("POST", "/login", "{\"password\":\"changeme\"}");
    call.run();

    assertEquals(400, call.mStatus);
    assertEquals("{\"errors\":[\"User name is a required field.\"]}", call.body());
    assertNull(call.mSession.get("user"));
  }

  @Test
  public void loginReturnsResultMapAndStoresSessionUser() throws Exception {
    Call call = new Call("POST", "/login", "{\"user\":\"admin\",\"password\":\"changeme\"}");
    call.run();

    assertEquals(200, call.mStatus);
    assertEquals("admin", ((User) call.mSession.get("user")).getUserId());
    assertTrue(call.body(), call.body().contains("\"userId\":\"admin\""));
    assertTrue(call.body(), call.body().contains("\"dashboardSettings\":{"));
    // setHeader and addHeader both land in mResponseHeaders, so a repeated header keeps only its
    // last value.
    assertEquals("4.1.0", call.mResponseHeaders.get("X-API-Version"));
  }

  /** One request to the servlet mapped at /dashboard/*, with what it answered. */
  private static final class Call {
    final Map<String, Object> mSession = new HashMap<String, Object>();
    final Map<String, Object> mAttributes = new HashMap<String, Object>();
    final Map<String, Object> mResponseHeaders = new HashMap<String, Object>();
    final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    final String mMethod;
    final String mPath;
    final String mJson;
    /**
     * Starts at 200, so a response that never calls setStatus or sendError reads as success.
     */
    int mStatus = 200;

    Call(String method, String path, String json) {
      mMethod = method;
      mPath = path;
      mJson = json;
    }

    void run() throws Exception {
      final HttpSession session = proxy(HttpSession.class, mSession);
      // A null body gives an empty stream and a null content type.
      final byte[] in = mJson == null ? new byte[0] : mJson.getBytes(StandardCharsets.UTF_8);
      Map<String, Object> request = new HashMap<String, Object>();
      request.put("getMethod", mMethod);
      request.put("getPathInfo", mPath);
      request.put("getContextPath", "/app");
      request.put("getRequestURI", "/app/dashboard" + mPath);
      request.put("getRequestURL", new StringBuffer("http://localhost/app/dashboard" + mPath));
      request.put("getContentType", mJson == null ? null : "application/json");
      request.put("getParameterMap", Collections.<String, String[]>emptyMap());
      request.put("getSession", session);
      request.put("getInputStream", new ServletInputStream() {
        private final ByteArrayInputStream mIn = new ByteArrayInputStream(in);
        @Override public int read() { return mIn.read(); }
        // Reports finished once every byte is read, after which read returns -1; isReady is always
        // true and listeners are dropped, since all bytes are already in memory.
        @Override public boolean isFinished() { return mIn.available() == 0; }
        @Override public boolean isReady() { return true; }
        @Override public void setReadListener(ReadListener l) { }
      });
      Map<String, Object> response = new HashMap<String, Object>();
      response.put("getOutputStream", new ServletOutputStream() {
        @Override public void write(int b) { mOut.write(b); }
        @Override public boolean isReady() { return true; }
        @Override public void setWriteListener(WriteListener l) { }
      });
      // Only the request and response doubles get this Call, so their attributes, status and
      // headers go to its fields, while the session's attributes go to mSession.
      sServlet.service(proxy(HttpServletRequest.class, request, this), proxy(HttpServletResponse.class, response, this));
    }

    String body() {
      return new String(mOut.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static <T> T proxy(Class<T> type, Map<String, Object> values) {
    return proxy(type, values, null);
  }

  /**
   * A double answering getters from the map; attribute calls use the map, as do the session's.
   * With a call, request attributes come from it, and the response status and headers go to it.
   */
  private static <T> T proxy(Class<T> type, final Map<String, Object> values, final Call call) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
      String name = m.getName();
      // Request attributes live apart from the getter values, so setting an attribute named like a
      // getter cannot change what that getter returns.
      if (call != null && type == HttpServletRequest.class) {
        if (name.equals("getAttribute")) return call.mAttributes.get(args[0]);
        if (name.equals("setAttribute")) return call.mAttributes.put((String) args[0], args[1]);
        if (name.equals("removeAttribute")) return call.mAttributes.remove(args[0]);
      }
      if (call != null && type == HttpServletResponse.class) {
        // Both sendError forms carry the status in their first argument, and the proxy ignores the
        // value returned for a void method.
        if (name.equals("setStatus") || name.equals("sendError")) { call.mStatus = (Integer) args[0]; return null; }
        if (name.equals("setHeader") || name.equals("addHeader")) return call.mResponseHeaders.put((String) args[0], args[1]);
      }
      if (name.equals("getAttribute")) return values.get(args[0]);
      if (name.equals("setAttribute")) return values.put((String) args[0], args[1]);
      if (name.equals("removeAttribute")) return values.remove(args[0]);
      // Clearing the map mirrors invalidating the session and removes any stored user.
      if (name.equals("invalidate")) { values.clear(); return null; }
      if (name.equals("getInitParameterNames")) return Collections.emptyEnumeration();
      // Object methods answer by identity without calling back into the proxy, since calling
      // p.hashCode or p.equals here would re-enter this handler.
      if (name.equals("hashCode")) return System.identityHashCode(p);
      if (name.equals("equals")) return p == args[0];
      if (name.equals("toString")) return type.getSimpleName();
      // containsKey lets a getter mapped to null, such as getContentType for an empty body, return
      // that null.
      if (values.containsKey(name)) return values.get(name);
      // A proxy cannot return null for a primitive result, so boolean, int and long getters with
      // no value get false, 0 and 0L.
      if (m.getReturnType() == boolean.class) return false;
      if (m.getReturnType() == int.class) return 0;
      if (m.getReturnType() == long.class) return 0L;
      return null;
    }));
  }
}
