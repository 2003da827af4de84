package com.renvilia.ops.system;

import com.renvilia.jdk.db.Connection;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.OperationsParameterBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.suite.action.ValidationException;

import java.lang.reflect.InvocationTargetException;

/**
 * Simple class for configuration-related methods for {@link OperationsParameterBean}s
 * 
 */
public class ParamConfigurator {

    /**
     * Convenience method for determining whether the provided String value is valid for and converts to the object
     * that the provided {@link OperationsParameterBean} indicates as its type. Error messages use the simple class
     * name of the type; for example, a type of {@code java.lang.Integer} will just use {@code Integer}.
     * 
     * @param bean the parameter whose type should be used for validation
     * @param origValue the value to validate
     * @return void; throws exceptions if invalid.
     * @throws Exception thrown when the type indicated by the provided bean is not parsable from the origValue String.
     */
    public void validate(OperationsParameterBean bean, String origValue) throws Exception {
        try {
            Class<?> clazz = ClassUtil.forName(bean.getType());
            String classDesc = clazz.getSimpleName();
            Object obj;
            String value;
            try {
                // The type needs a public String constructor; a missing constructor or a parse
                // failure both become a ValidationException naming the simple class.
                obj = clazz.getConstructor(String.class).newInstance(origValue);
                value = obj.toString();
            } catch (Exception e) {
                throw new ValidationException(getInvalidValueDesc(origValue, classDesc));
            }
            // Round-trip check, ignoring case: "007" as Integer prints "7" and is rejected, while
            // "TRUE" as Boolean prints "true" and passes.
            if (!value.equalsIgnoreCase(origValue)) {
                throw new ValidationException(getInvalidValueDesc(origValue, classDesc));
            }
            if (Number.class.isAssignableFrom(clazz)) {
                // Range checks use the value truncated to int.
                int intValue = ((Number) obj).intValue();
                if (bean.getName().equals("jobShutdownWaitTimeSeconds") && intValue < -1) {
                    throw new ValidationException("jobShutdownWaitTimeSeconds value must be greater than or equal to -1.");
                }
                if (bean.getName().equals("clientKeyLeaseLengthMultiple") && intValue < 2) {
                    throw new ValidationException(String.format("%s value must be at least 2.", "clientKeyLeaseLengthMultiple"));
                }
                // Sleep time must not exceed heartbeat time; the other value comes from the
                // current Parameters, so setting sleep to 30 while heartbeat is 20 fails.
                if (bean.getName().equals("jobSleepTimeSeconds") || bean.getName().equals("jobHeartbeatWaitTimeSeconds")) {
                    int sleepTime = 0;
                    int heartbeatTime = 0;
                    if (bean.getName().equals("jobSleepTimeSeconds")) {
                        sleepTime = intValue;
                        heartbeatTime = Parameters.get().getSingle(Integer.class, "jobHeartbeatWaitTimeSeconds");
                    } else {
                        sleepTime = Parameters.get().getSingle(Integer.class, "jobSleepTimeSeconds");
                        heartbeatTime = intValue;
                    }
                    if (sleepTime > heartbeatTime) {
                        throw new ValidationException(String.format("The key [%s] with a value of [%s] must be less than or equal to the key [%s] with a value of [%s].",
                                "jobSleepTimeSeconds", sleepTime, "jobHeartbeatWaitTimeSeconds", heartbeatTime));
                    }
                }

                // the shutdown wait time has its own lower bound of -1, checked above
                if (intValue <= 0 && !bean.getName().equals("jobShutdownWaitTimeSeconds")) {
                    throw new ValidationException(classDesc + " values must be greater than zero.");
                }
            }
        } catch (Exception e) {
            // An InvocationTargetException is unwrapped so the caller gets its cause; other
            // exceptions are rethrown unchanged.
            Exception toThrow = e instanceof InvocationTargetException ? (Exception) e.getCause() : e;
            throw toThrow;
        }
    }

    private String getInvalidValueDesc(String value, String classDesc) {
        // Null and empty values are both reported as "Blank".
        return (value == null || value.isEmpty() ? "Blank" : value) + " is not a valid value for type " + classDesc + ".";
    }

    /**
     * Updates the value of the provided bean to the provided String value, after validating it using the
     * {@link #validate(com.renvilia.ops.bean.OperationsParameterBean, String)} method. Also persists the change
     * and dispatches a corresponding system parameter change event.
     * 
     * @param bean the bean to update
     * @param value the new value
     * @throws Exception if unable to validate for any reason.
     */
    public void updateValue(OperationsParameterBean bean, String value) throws Exception {
        // Validation runs first, so invalid input throws before the bean is touched.
        validate(bean, value);
        // The old value is captured before setValue for the change event detail.
        String currentValue = bean.getValue();
        Class<?> clazz = ClassUtil.forName(bean.getType());
        // The value stored is the normalized toString form, so "TRUE" is stored as "true".
        value = clazz.getConstructor(String.class).newInstance(value).toString();
        bean.setValue(value);
        bean.persist();
        // The cache reload is deferred until after commit so it reads the persisted value.
        ThreadContext.get().addPostCommitEvent(new Connection.ConnectionEvent() {
            @Override
            public void fire(Connection conn) throws Exception {
                Parameters.get().reloadCache(); // reload the cache, since updates are happening
            }
        });
        Event paramEditAction = new Event(Category.SYSTEM_PARAMETER, Level.INFO, String.format("Parameter value changed by user [%s].",
                ThreadContext.get().getRegisteredUser()));
        paramEditAction.addDetail(String.format("Parameter named [%s] in category [%s] was changed from [%s] to [%s].", bean.getName(), bean.getCategory(),
                currentValue, value));
        // Sent on commit, like the cache reload, and records both the old and the normalized new
        // value.
        Dispatcher.get().dispatchOnCommit(paramEditAction);
    }

}
