package com.renvilia.ops.rest;

import com.renvilia.jdk.lang.Reflection;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.suite.action.ValidationException;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST path template with the actions that serve it, one per HTTP method. A template segment
 * "{name}" matches a numeric id and "{name:text}" any text; each matched value is handed to the
 * action through its setter, for example "{jobId}" through setJobId(Long).
 */
public class RestEndpoint implements Comparable<RestEndpoint> {

  private static final String TEXT_SUFFIX = ":text";

  private String mPathTemplate;
  private String[] mSegments;
  private Map<Request.Method, Class<? extends RestAction>> mActions = new LinkedHashMap<Request.Method, Class<? extends RestAction>>();

  public RestEndpoint(String pathTemplate, Class<? extends RestAction> action, Request.Method method) {
    mPathTemplate = pathTemplate;
    mSegments = split(pathTemplate);
    add(action, method);
  }

  public RestEndpoint add(Class<? extends RestAction> action, Request.Method method) {
    mActions.put(method, action);
    return this;
  }

  /**
   * Returns a new action per method when the path matches this template, with the path values
   * already set, or an empty map when it does not match.
   *
   * @throws ValidationException if a numeric path value is not a number
   */
  public Map<Request.Method, RestAction> getActions(String requestPath) throws Exception {
    Map<Request.Method, RestAction> result = new EnumMap<Request.Method, RestAction>(Request.Method.class);
    String[] path = split(requestPath);
    if (path == null || path.length != mSegments.length) {
      return result;
    }
    for (int i = 0; i < mSegments.length; i++) {
      if (!isVariable(mSegments[i]) && !mSegments[i].equals(path[i])) {
        return result;
      }
    }

    for (Map.Entry<Request.Method, Class<? extends RestAction>> entry : mActions.entrySet()) {
      RestAction action = entry.getValue().newInstance();
      for (int i = 0; i < mSegments.length; i++) {
        if (isVariable(mSegments[i])) {
          String name = mSegments[i].substring(1, mSegments[i].length() - 1);
          Object value;
          if (name.endsWith(TEXT_SUFFIX)) {
            name = name.substring(0, name.length() - TEXT_SUFFIX.length());
            value = path[i];
          } else {
            value = action.safeParse(path[i]);
          }
          String setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
          Method method = Reflection.getHierarchyMethodsByName(action.getClass(), setter).get(0);
          method.invoke(action, value);
        }
      }
      result.put(entry.getKey(), action);
    }
    return result;
  }

  /**
   * Compares segment by segment, with a literal segment before a variable one, so that
   * "/job_runtimes/previews" is tried before "/job_runtimes/{jobHistoryId}".
   */
  @Override
  public int compareTo(RestEndpoint o) {
    int common = Math.min(mSegments.length, o.mSegments.length);
    for (int i = 0; i < common; i++) {
      boolean var = isVariable(mSegments[i]);
      boolean otherVar = isVariable(o.mSegments[i]);
      if (var != otherVar) {
        return var ? 1 : -1;
      }
      if (!var) {
        int cmp = mSegments[i].compareTo(o.mSegments[i]);
        if (cmp != 0) {
          return cmp;
        }
      }
    }
    if (mSegments.length != o.mSegments.length) {
      return mSegments.length - o.mSegments.length;
    }
    return mPathTemplate.compareTo(o.mPathTemplate);
  }

  private static boolean isVariable(String segment) {
    return segment.startsWith("{") && segment.endsWith("}");
  }

  /**
   * Drops the leading slash and splits on the others, so a trailing slash is ignored. A null
   * path gives null.
   */
  private static String[] split(String path) {
    if (path == null || !path.startsWith("/")) {
      return null;
    }
    return path.substring(1).split("/");
  }

  @Override
  public String toString() {
    return "RestEndpoint [" + mPathTemplate + " " + mActions.keySet() + "]";
  }
}
