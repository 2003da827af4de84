package com.renvilia.jdk.db;

import com.renvilia.jdk.util.ToStringBuilder;

import java.util.Set;

/**
 * A table column as read from the database metadata: name as reported, data type, raw default,
 * nullability and comment (null when empty).
 */
public class Column {
  private final String mName;
  private final Column.DataType mType;
  private final String mDefault;
  private final boolean mNullable;
  private final String mComment;

  public Column(String name, Column.DataType type, String defaultValue, boolean nullable, String comment) {
    mName = name;
    mType = type;
    mDefault = defaultValue;
    mNullable = nullable;
    mComment = comment;
  }

  public String getName() {
    return mName;
  }

  public Column.DataType getType() {
    return mType;
  }

  public String getDefault() {
    return mDefault;
  }

  public boolean isNullable() {
    return mNullable;
  }

  public String getComment() {
    return mComment;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).appendField("name", mName).appendField("type", mType).appendField("default", mDefault)
        .appendField("nullable", mNullable).appendField("comment", mComment).toString();
  }

  /**
   * The database's own type name together with the type used to bind and read values.
   */
  public static class DataType {
    private final String mTypeName;
    private final Connection.DBType mType;

    public DataType(String typeName, Connection.DBType type) {
      mTypeName = typeName;
      mType = type;
    }

    public String getTypeName() {
      return mTypeName;
    }

    public Connection.DBType getType() {
      return mType;
    }

    @Override
    public String toString() {
      return mTypeName + "(" + mType + ")";
    }
  }

  /**
   * A type with a length: characters for strings, bytes for binaries, digits for numbers.
   */
  public static class SizableDataType extends DataType {
    private final int mLength;

    public SizableDataType(String typeName, Connection.DBType type, int length) {
      super(typeName, type);
      mLength = length;
    }

    public int getLength() {
      return mLength;
    }

    @Override
    public String toString() {
      return getTypeName() + "[" + mLength + "](" + getType() + ")";
    }
  }

  public static class NumericDataType extends SizableDataType {
    public NumericDataType(String typeName, Connection.DBType type, int length, boolean signed) {
      super(typeName, type, length);
    }
  }

  public static class ScaledDataType extends NumericDataType {
    private final int mScale;

    public ScaledDataType(String typeName, Connection.DBType type, boolean signed, int length, int scale) {
      super(typeName, type, length, signed);
      mScale = scale;
    }

    public int getScale() {
      return mScale;
    }

    @Override
    public String toString() {
      return getTypeName() + "[" + getLength() + "," + mScale + "](" + getType() + ")";
    }
  }

  /**
   * A string column limited to a fixed set of values, such as a MySQL enum.
   */
  public static class EnumeratedType extends DataType {
    private final Set<String> mValues;

    public EnumeratedType(String typeName, Connection.DBType type, Set<String> values) {
      super(typeName, type);
      mValues = values;
    }

    public Set<String> getValues() {
      return mValues;
    }

    @Override
    public String toString() {
      return getTypeName() + mValues + "(" + getType() + ")";
    }
  }
}
