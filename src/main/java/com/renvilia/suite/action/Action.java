package com.renvilia.suite.action;

import com.renvilia.suite.security.User;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A unit of work run for a request on its input bean. BaseSecureServlet drives it: role check
 * ({@link #validateRoles(User)}), input validation when {@link #requiresValidation()}, then, when
 * no exception was collected, {@link #executeModel(Object)} and {@link #getResultMap()}.
 *
 * @param <T> the input bean type.
 */
public abstract class Action<T> {

	/**
	 * Declares the role an action needs and whether its input bean is validated. An action without
	 * this annotation needs no role and is not validated.
	 */
	@Documented
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface ActionValidation {
		/** Whether the input bean is checked with the {@link Validator}. */
		boolean requiresValidation() default true;

		/** The role the user must hold; empty means none. */
		String requiredRole() default "";
	}

	private List<Exception> mExceptions = new ArrayList<Exception>();

	private final List<ActionObserver> mObservers = new ArrayList<ActionObserver>();

	public Action() {
	}

	/**
	 * Does the work of the action.
	 */
	protected abstract void execute(T bean) throws Exception;

	/**
	 * Adds the action's results to the map returned by {@link #getResultMap()}. Adds nothing here.
	 */
	protected void addCustomResults(Map<String, Object> map) {
	}

	/**
	 * @return a new map holding what {@link #addCustomResults(Map)} adds.
	 */
	public Map<String, Object> getResultMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		addCustomResults(map);
		return map;
	}

	/**
	 * @throws ValidationException when the action requires a role the user does not hold.
	 */
	public void validateRoles(User user) throws Exception {
		ActionValidation validation = getClass().getAnnotation(ActionValidation.class);
		String role = validation == null ? "" : validation.requiredRole();
		if (!role.isEmpty() && (user == null || !user.isMemberOfRole(role))) {
			throw new ValidationException("You do not have the required [" + role + "] role to perform this action.");
		}
	}

	public boolean requiresValidation() {
		ActionValidation validation = getClass().getAnnotation(ActionValidation.class);
		return validation != null && validation.requiresValidation();
	}

	/**
	 * Replaces the collected exceptions with those the {@link Validator} finds in the bean.
	 */
	public void validateInput(T bean) {
		setExceptions(new ArrayList<Exception>(new Validator().validate(bean)));
	}

	/**
	 * @return the exceptions collected by validation; never null, and may be added to.
	 */
	public List<Exception> getExceptions() {
		return mExceptions;
	}

	protected void setExceptions(List<Exception> exceptions) {
		mExceptions = exceptions;
	}

	/**
	 * Executes the action, then notifies the observers in the order they were added.
	 */
	public void executeModel(T bean) throws Exception {
		execute(bean);
		for (ActionObserver observer : mObservers) {
			observer.update();
		}
	}

	public void addObserver(ActionObserver observer) {
		mObservers.add(observer);
	}

	/**
	 * @return an action that does nothing, needs no role and has no results.
	 */
	public static <T> Action<T> getNullAction() {
		return new Action<T>() {
			@Override
			protected void execute(T bean) {
			}
		};
	}
}
