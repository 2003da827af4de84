/*
 * Finds Spring-managed beans for job classes and lists the job classes the Spring context knows
 * about. Spring injects the context through setApplicationContext, which also registers this
 * object as the global component locator in Constant. Every lookup then goes through
 * getApplicationContext and fails with a RuntimeException if that call has not happened. buildBean
 * checks the class with isJobComponent, then resolves a bean by the name in its component
 * annotation or, failing that, by type. Job classes are collected from beans implementing
 * SchedulableJob and from beans carrying the Schedulable annotation, with proxy classes mapped
 * back to their base class and duplicates dropped.
 */
package com.renvilia.ops.job.di;

import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.job.SchedulableJob;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Component locator backed by the Spring ApplicationContext. Spring calls setApplicationContext, after which
 * job classes configured in the Spring context can be looked up as beans.
 */
@Component
public class SpringContextAware implements ApplicationContextAware, ComponentLocator
{
    private static final Logger LOGGER = Logger.get();

    private ApplicationContext mApplicationContext;

    @Override
    public final void setApplicationContext(final ApplicationContext appContext)
    {
        LOGGER.info("setApplicationContext called with " + appContext);
        mApplicationContext = appContext;

        // A null context clears the global locator rather than leaving it pointing at an instance
        // that can no longer look anything up.
        Constant.setComponentLocator(mApplicationContext == null ? null : this);
    }

    /**
     * Autodiscover a bean by class from the ApplicationContext.
     * @param clazz The class to look up a bean for.
     * @return The bean, if found.
     */
    @Override
    public final <T> T buildBean(Class<T> clazz)
    {
        // Name resolution takes value() from the first component-style annotation that yields a
        // non-empty string; once a name is set, later annotations are skipped.
        if (!isJobComponent(clazz))
            throw new RuntimeException(String.format("%s is not a valid Spring container bean or is missing an appropriate annotation.", clazz.getName()));
        String name = null;
        for (Annotation annot : clazz.getAnnotations())
        {
            if (StringUtil.isEmpty(name) && (annot.annotationType().equals(Component.class) ||
                    (!annot.annotationType().getName().startsWith("java.") && checkAnnotation(annot.annotationType()))))
            {
                try
                {
                    // An annotation without a value() method throws here; the exception is only
                    // logged at debug level and the loop moves on to the next annotation.
                    Method valueMethod = annot.annotationType().getDeclaredMethod("value");
                    name = (String)valueMethod.invoke(annot);
                }
                catch (Exception e)
                {
                    LOGGER.debug(e);
                }
            }
        }
        ApplicationContext context = getApplicationContext();
        if (!StringUtil.isEmpty(name))
        {
            try
            {
                // With a name, the lookup is by name only; a bean of the wrong type is logged and
                // falls through to the final exception rather than retrying by type.
                T t = context.getBean(name, clazz);
                LOGGER.debug("Found bean for " + clazz.getName() + " with name " + name + ": " + t);
                return t;
            }
            catch (BeanNotOfRequiredTypeException be)
            {
                LOGGER.debug(be);
            }
        }
        else
        {
            // getBeansOfType also returns beans of subclasses, so the exact class comparison
            // prefers a bean whose runtime class is clazz itself; for class A with beans of both A
            // and its subclass B, the A bean is returned.
            for (T t : context.getBeansOfType(clazz).values())
            {
                if (t.getClass().equals(clazz))
                {
                    LOGGER.debug("Found bean for " + clazz.getName() + ": " + t);
                    return t;
                }
            }
            try
            {
                // Fallback when no bean has exactly this class, for instance when the only bean is
                // a subclass or proxy; Spring's single-bean lookup by type throws when there is no
                // bean or more than one, and those exceptions propagate to the caller.
                T t = context.getBean(clazz);
                LOGGER.debug("Found sole bean for " + clazz.getName() + ": " + t);
                return t;
            }
            catch (BeanNotOfRequiredTypeException be)
            {
                LOGGER.debug(be);
            }
        }
        throw new RuntimeException("Could not locate Spring bean for class " + clazz.getName());
    }

    private ApplicationContext getApplicationContext()
    {
        if (mApplicationContext == null)
        {
            throw new RuntimeException("ApplicationContextAware setApplicationContext() was not called. Please check that " + SpringContextAware.class.getName() +
                    " is scanned or wired in your context XML.");
        }
        return mApplicationContext;
    }

    @Override
    public final boolean isJobComponent(Class<?> clazz)
    {
        boolean hasRequiredAnnotation = checkAnnotation(clazz);
        // A job component needs both a component annotation and either the Schedulable annotation
        // or the SchedulableJob type.
        boolean schedulableClass = clazz.getAnnotation(SchedulableJob.Schedulable.class) != null || SchedulableJob.class.isAssignableFrom(clazz);
        LOGGER.debug("Class " + clazz.getName() + ": hasRequiredAnnotation=" + hasRequiredAnnotation + ", schedulableClass=" + schedulableClass);
        return hasRequiredAnnotation && schedulableClass;
    }
    
    
    @SuppressWarnings("unchecked")
    @Override
    public List<Class<?>> getSchedulableJobComponents() 
    {
    	ApplicationContext ctx = getApplicationContext();
        List<Class<?>> retVal = new ArrayList<Class<?>>();
        // First source: beans that implement SchedulableJob.
        for (SchedulableJob job : ctx.getBeansOfType(SchedulableJob.class).values())
        {
        	Class<? extends SchedulableJob> clazz = normalizeClass(job.getClass());
        	addComponentClass(retVal, clazz);
        }

        // getBeansWithAnnotation is looked up reflectively; any failure is only traced.
        try
        {
            Method method = ctx.getClass().getMethod("getBeansWithAnnotation", Class.class);
            // The class cast is unchecked, so annotated beans are added whatever types they
            // implement.
            Map<String, Object> map = (Map<String, Object>) method.invoke(ctx, SchedulableJob.Schedulable.class);
            for (Object o : map.values())
            {
                Class<? extends SchedulableJob> clazz = normalizeClass((Class<SchedulableJob>) o.getClass());
            	addComponentClass(retVal, clazz);
            }
        }
        catch (Exception e)
        {
            if (LOGGER.isTraceEnabled()) LOGGER.trace(e);
        }
        
        return retVal;
    	
    }


	/**
	 * Keeps the list free of duplicates in discovery order, so a class found by both sources
	 * appears once; contains is a linear scan.
	 */
	private void addComponentClass(List<Class<?>> retVal,
			Class<? extends SchedulableJob> clazz) 
	{
		if (!retVal.contains(clazz))
        {
			retVal.add(clazz);
            LOGGER.debug("Found SchedulableJob class " + clazz.getName());
        }
	}
	
	/**
	 * A name such as com.example.MyJob$$EnhancerBySpringCGLIB$$1a2b becomes com.example.MyJob:
	 * everything from the first $$ is dropped and that class is loaded. Names lacking either $$ or
	 * CGLIB come back unchanged, and if loading fails the warning is logged and the proxy class is
	 * kept.
	 */
	private Class<? extends SchedulableJob> normalizeClass(Class<? extends SchedulableJob> clazz)
	{
		if (clazz.getName().contains("$$") && clazz.getName().contains("CGLIB"))
        {
            try
            {
                String baseName = clazz.getName().substring(0, clazz.getName().indexOf("$$"));
                LOGGER.debug("Using base name " + baseName + " for apparent proxy class.");
                clazz = (Class<? extends SchedulableJob>) ClassUtil.forName(baseName);
            }
            catch (Exception e)
            {
                LOGGER.warn("Could not get base class for apparent proxy", e);
            }
        }
        return clazz;
	}

    private boolean checkAnnotation(Class<?> clazz)
    {
        boolean hasRequiredAnnotation = false;
        for (Annotation annot : clazz.getAnnotations())
        {
            // matches @Component directly or any non-java annotation that is itself (meta-)annotated with @Component
            if (annot.annotationType().equals(Component.class) ||
                    (!annot.annotationType().getName().startsWith("java.") && checkAnnotation(annot.annotationType())))
            {
                hasRequiredAnnotation = true;
            }
        }
        return hasRequiredAnnotation;
    }
}
