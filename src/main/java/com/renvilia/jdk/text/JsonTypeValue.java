package com.renvilia.jdk.text;

import java.lang.reflect.Type;

/**
 * A value together with the generic type it is serialised as; Json.toJson(Object) uses the type,
 * which the value's runtime class cannot supply (e.g. List&lt;JobBean&gt;).
 */
public class JsonTypeValue {

private final Object mValue;
private final Type mType;

public JsonTypeValue(Object value, Type type) {
	mValue = value;
	mType = type;
}

public Object getValue() {
	return mValue;
}

public Type getType() {
	return mType;
}

}
