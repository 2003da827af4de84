package com.renvilia.ops.job.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One known job parameter, declared inside {@link Configuration#knownParameters()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Parameter {
    String name();

    Type type() default Type.STRING;

    boolean required() default false;

    boolean requiredAtRuntime() default false;

    boolean allowMultiple() default false;

    String defaultValue() default "";

    String description() default "";

    /**
     * The valid values; empty means any value.
     */
    String[] listArgs() default {};
}
