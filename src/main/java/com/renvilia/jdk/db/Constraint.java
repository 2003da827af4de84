package com.renvilia.jdk.db;

/**
 * A named rule on a table, as reported by the database metadata.
 */
public abstract class Constraint {
  private final String mName;

  protected Constraint(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }
}
