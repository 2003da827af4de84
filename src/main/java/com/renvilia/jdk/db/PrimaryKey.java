package com.renvilia.jdk.db;

/**
 * Primary key of a table; the columns are in key order, and empty when the table has none.
 */
public class PrimaryKey extends Constraint {
  private final Column[] mColumns;

  public PrimaryKey(String name, Column[] columns) {
    super(name);
    mColumns = columns;
  }

  public Column[] getColumns() {
    return mColumns;
  }
}
