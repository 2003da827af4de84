package com.renvilia.jdk.bean;

import com.renvilia.jdk.db.Direction;

import java.io.Serializable;

/**
 * A sort on one column of a bean's table. Each generated bean has a SortOption subclass created
 * from its Columns enum; AbstractBean.transformReadDef turns the options into an order by clause.
 */
public abstract class AbstractSort implements Serializable {

private static final long serialVersionUID = 1L;

private final String mColumn;
private final Direction mDirection;
private final boolean mCaseInsensitive;

/**
 * @param column the unqualified column name
 * @param direction ascending or descending
 * @param caseInsensitive whether the column is compared through the database's case-insensitive
 *            function
 */
protected AbstractSort(String column, Direction direction, boolean caseInsensitive) {
	mColumn = column;
	mDirection = direction;
	mCaseInsensitive = caseInsensitive;
}

public String getColumn() {
	return mColumn;
}

public Direction getDirection() {
	return mDirection;
}

public boolean isCaseInsensitive() {
	return mCaseInsensitive;
}

}
