package com.renvilia.ops.rest;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.text.Json;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.security.User;

import java.io.BufferedReader;
import java.util.Map;

/**
 * Request of a REST call made over HTTP by an authenticated user.
 */
public class RestRequestExtractor implements RequestExtractor {

  private Request mRequest;
  private User mUser;

  public RestRequestExtractor(Request req, User user) {
    mRequest = req;
    mUser = user;
  }

  @Override
  public String getParameter(String name) {
    return mRequest.getParameter(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    return mRequest.getParameterMap();
  }

  /**
   * Reads the whole body as REST JSON. A missing or blank body gives null.
   */
  @Override
  public <T> T getRequestBody(Class<T> clazz) throws Exception {
    StringBuilder sb = new StringBuilder();
    BufferedReader reader = mRequest.getRequest().getReader();
    char[] buf = new char[4096];
    int read;
    while ((read = reader.read(buf)) != -1) {
      sb.append(buf, 0, read);
    }
    String body = sb.toString();
    if (body.trim().isEmpty()) {
      return null;
    }
    return Json.fromRestJson(clazz, body);
  }

  @Override
  public String getUserName() {
    return mUser.getUserId();
  }
}
