package com.renvilia.jdk.db;

import java.util.Arrays;
import java.util.Objects;

/**
 * An index of a table; its columns are appended one metadata row at a time.
 */
public class Index extends Constraint {
  private Index.IndexColumn[] mColumns;
  private final Index.IndexType mType;

  public Index(String name, Index.IndexColumn[] columns, Index.IndexType type) {
    super(name);
    mColumns = columns;
    mType = type;
  }

  public Index.IndexColumn[] getColumns() {
    return mColumns;
  }

  public void setColumns(Index.IndexColumn[] columns) {
    mColumns = columns;
  }

  public Index.IndexType getType() {
    return mType;
  }

  @Override
  public String toString() {
    return getName() + " " + mType + " " + Arrays.toString(mColumns);
  }

  public enum IndexType {
    UNIQUE, NON_UNIQUE
  }

  /**
   * One column of an index. The column is null for an entry the metadata gives no column for,
   * such as an expression.
   */
  public static class IndexColumn {
    private final Column mColumn;
    private final Direction mDirection;

    public IndexColumn(Column column, Direction direction) {
      mColumn = column;
      mDirection = direction;
    }

    public Column getColumn() {
      return mColumn;
    }

    /**
     * Equal when column name and direction match, so lists of index columns covering the same
     * columns compare equal.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof IndexColumn)) {
        return false;
      }
      IndexColumn other = (IndexColumn) o;
      return Objects.equals(getColumnName(), other.getColumnName()) && mDirection == other.mDirection;
    }

    @Override
    public int hashCode() {
      return Objects.hash(getColumnName(), mDirection);
    }

    private String getColumnName() {
      return mColumn == null ? null : mColumn.getName();
    }

    @Override
    public String toString() {
      return getColumnName() + " " + mDirection;
    }
  }
}
