package com.renvilia.ops.api.internal;

import com.renvilia.jdk.text.Json;

import java.util.Map;

/**
 * Request of an embedded API call. The body object is passed through REST JSON, so the action
 * reads it exactly as it would read an HTTP body.
 */
public class EmbeddedRequestExtractor implements RequestExtractor {

  private String mUserName;
  private Map<String, String[]> mParameters;
  private Object mRequestBody;

  public EmbeddedRequestExtractor(String userName, Map<String, String[]> parameters, Object requestBody) {
    mUserName = userName;
    mParameters = parameters;
    mRequestBody = requestBody;
  }

  @Override
  public String getParameter(String name) {
    String[] values = mParameters.get(name);
    return values == null || values.length == 0 ? null : values[0];
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    return mParameters;
  }

  @Override
  public <T> T getRequestBody(Class<T> clazz) throws Exception {
    if (mRequestBody == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    Json.toRestJson(mRequestBody, null, sb);
    return Json.fromRestJson(clazz, sb.toString());
  }

  @Override
  public String getUserName() {
    return mUserName;
  }
}
