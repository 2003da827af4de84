package com.renvilia.ops.job;

import com.renvilia.ops.Constant;
import com.renvilia.ops.job.config.JobConfig;

import java.lang.reflect.Method;

/**
 * This implementation of {@link SchedulableJob} instantiates a configured class (through the component locator when the class is a job
 * component) and invokes each configured no-argument method on it in order. The class name and method names are provided in the
 * {@link JobConfig}, for example:
 * 
 * 
 *  &lt;config name="Class" value="com.renvilia.ops.job.mylib.Getter" /&gt;
 *  &lt;config name="Method" value="get" /&gt;
 *  &lt;config name="Method" value="scrub" /&gt;
 */
public class AnnotatedSchedulableJob implements SchedulableJob
{
	public static final String CLASS = "Class";
	public static final String METHOD = "Method";


	@Override
	public void execute(Context context) throws Exception
	{
		JobConfig config = context.getConfig();
		Class<?> clazz = config.getClass(CLASS);
		// A job component is built through the component locator. Any other class needs a public
		// no-argument constructor.
		Object o = (Constant.getComponentLocator() != null && Constant.getComponentLocator().isJobComponent(clazz)) ? Constant.getComponentLocator().buildBean(clazz) : clazz
				.newInstance();
		// Methods run in configured order. getMethod finds only public no-argument methods. An
		// exception thrown by one method arrives wrapped in InvocationTargetException and stops
		// the rest.
		for (String methodName : config.getStringList(METHOD))
		{
			Method method = clazz.getMethod(methodName);
			method.invoke(o);
		}
	}

}
