package com.renvilia.ops.api.internal;

import java.util.Map;

/**
 * What a REST action reads from its request, whether the call came over HTTP or through the
 * embedded API.
 */
public interface RequestExtractor {

  /** @return the first value of the named parameter, or null */
  String getParameter(String name);

  /** @return all parameters; never null */
  Map<String, String[]> getParameterMap();

  /** @return the body parsed into the given type, or null when there is no body */
  <T> T getRequestBody(Class<T> clazz) throws Exception;

  /** @return the name of the caller */
  String getUserName();
}
