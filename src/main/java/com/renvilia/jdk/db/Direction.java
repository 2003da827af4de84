package com.renvilia.jdk.db;

/**
 * Sort direction of an order by clause or an index column. The names are written into SQL as is.
 */
public enum Direction {
  ASC, DESC
}
