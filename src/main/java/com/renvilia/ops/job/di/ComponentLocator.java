package com.renvilia.ops.job.di;

import java.util.List;

/**
 * Builds job instances through a dependency injection container (see SpringContextAware).
 */
public interface ComponentLocator {
    <T> T buildBean(Class<T> clazz);

    boolean isJobComponent(Class<?> clazz);

    List<Class<?>> getSchedulableJobComponents();
}
