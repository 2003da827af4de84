package com.renvilia.ops.job.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the parameters a job class knows. Superclass declarations are included unless
 * replaceInherited is set; a subclass definition wins over a superclass one of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Configuration {
    Parameter[] knownParameters() default {};

    boolean replaceInherited() default false;
}
