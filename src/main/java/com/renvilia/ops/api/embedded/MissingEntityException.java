package com.renvilia.ops.api.embedded;

/**
 * Thrown when the entity named by an embedded API call does not exist.
 */
@SuppressWarnings("serial")
public class MissingEntityException extends Exception {

  public MissingEntityException(String message) {
    super(message);
  }
}
