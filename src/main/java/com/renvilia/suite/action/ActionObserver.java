package com.renvilia.suite.action;

/**
 * Called by {@link Action#executeModel(Object)} after the action has executed, inside the same
 * transaction.
 */
public interface ActionObserver {
	void update() throws Exception;
}
