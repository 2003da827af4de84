/*
 * Holds one foreign key read from the database metadata, pairing the referencing table and column
 * with the referenced table and column; the name is kept by Constraint and the rest comes back
 * unchanged through the getters.
 */
package com.renvilia.jdk.db;

/**
 * A single-column foreign key: column of the source (referencing) table pointing at the foreign
 * column of the foreign (referenced) table.
 */
public class ForeignKey extends Constraint {
  private final Table mSourceTable;
  private final Column mColumn;
  private final Table mForeignTable;
  private final Column mForeignColumn;

  public ForeignKey(Table sourceTable, String name, Column column, Table foreignTable, Column foreignColumn) {
    super(name);
    mSourceTable = sourceTable;
    mColumn = column;
    mForeignTable = foreignTable;
    mForeignColumn = foreignColumn;
  }

  public Table getSourceTable() {
    return mSourceTable;
  }

  public Column getColumn() {
    return mColumn;
  }

  public Table getForeignTable() {
    return mForeignTable;
  }

  public Column getForeignColumn() {
    return mForeignColumn;
  }

  @Override
  public String toString() {
    // Either column may be null and then prints as "null", e.g. "fk_a: orders.null ->
    // customer.id"; both tables must be non-null here.
    return getName() + ": " + mSourceTable.getName() + "." + (mColumn == null ? null : mColumn.getName()) + " -> " + mForeignTable.getName() + "."
        + (mForeignColumn == null ? null : mForeignColumn.getName());
  }
}
