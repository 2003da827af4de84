/*
 * Tests how Introspector.introspect fills a bean's setters from request parameters. request wraps
 * a dynamic-proxy HttpServletRequest that answers only getParameterMap. FormBean starts with
 * defaults (jobId 5, count 3) so the tests show which values an empty parameter replaces.
 */
package com.renvilia.jdk.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvilia.jdk.db.StatementDefinition;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.text.Json;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class IntrospectorTest {

  public static class FormBean {
    private Long mJobId = 5L;
    private boolean mActive;
    private long mCount = 3;
    private Long[] mIds;
    private DateTime mFromDate;
    private StatementDefinition.Revision mRevision;

    public void setJobId(Long v) { mJobId = v; }
    public void setActive(boolean v) { mActive = v; }
    public void setCount(long v) { mCount = v; }
    public void setIds(Long[] v) { mIds = v; }
    public void setFromDate(DateTime v) { mFromDate = v; }
    public void setRevision(StatementDefinition.Revision v) { mRevision = v; }
  }

  private static Request request(String... nameValues) {
    final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
    for (int i = 0; i < nameValues.length; i += 2) {
      // Each value is split on commas, so "1,22" becomes a two-value parameter; limit -1 keeps
      // empty pieces.
      params.put(nameValues[i], nameValues[i + 1].split(",", -1));
    }
    return new Request((HttpServletRequest) Proxy.newProxyInstance(IntrospectorTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          if (method.getName().equals("getParameterMap")) {
            return params;
          }
          // Any other call fails, so the test breaks if introspect reads the request by any other
          // method.
          throw new UnsupportedOperationException(method.getName());
        }));
  }

  @Test
  public void fillsSettersFromParameters() throws Exception {
    // the Revision introspector is registered when StatementDefinition initialises
    Class.forName(StatementDefinition.class.getName());
    FormBean bean = new FormBean();
    // requestType has no setter on FormBean and must be skipped without an error.
    Introspector.introspect(bean, request("jobId", "", "active", "on", "count", "", "ids", "1,22",
        "fromDate", "2020-03-01T10:15:00", "revision", "JOB:42", "requestType", "ignored"));

    // An empty value sets the wrapper Long to null, replacing the default 5.
    assertEquals(null, bean.mJobId);
    assertTrue(bean.mActive);
    // An empty value leaves the primitive long at its default 3, since it cannot hold null.
    assertEquals(3, bean.mCount);
    // The values 1 and 22 are converted element by element into a Long array.
    assertArrayEquals(new Long[] { 1L, 22L }, bean.mIds);
    assertEquals(Json.NO_TZ_REST_DATETIME_FORMAT.parse("2020-03-01T10:15:00"), bean.mFromDate);
    // "JOB:42" becomes a Revision of JOB with number 42, through the introspector loaded above.
    assertEquals(new StatementDefinition.Revision("JOB", 42L), bean.mRevision);
  }

  @Test
  public void invalidNumberFails() {
    try {
      Introspector.introspect(new FormBean(), request("jobId", "abc"));
      fail();
    } catch (Introspector.IntrospectionException e) {
      // The message must name the parameter that failed to convert.
      assertTrue(e.getMessage().contains("jobId"));
    }
  }
}
