package com.renvilia.ops.job.script;

import com.renvilia.ops.job.ConfigGeneratingJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.script.ScriptException;

@Description("This job will use a Spring bean as a job, invoking the indicated method(s). Provide the exact Java code needed to retrieve the Spring "
		+ "bean from the container. Either use fully qualified class names or use the provided class imports parameters.")
@Configuration(knownParameters = {
		@Parameter(name = SpringBeanJob.SPRING_BEAN_CODE, required = true, type = Type.STRING),
		@Parameter(name = SpringBeanJob.JOB_METHOD_NAME, required = true, type = Type.STRING, allowMultiple = true),
		@Parameter(name = SpringBeanJob.CLASS_IMPORTS, required = false, type = Type.CLASS, allowMultiple = true) })
@Deprecated
public class SpringBeanJob extends GroovyJob implements ConfigGeneratingJob {

	public static final String SPRING_BEAN_CODE = "Spring Bean Access Code";
	public static final String JOB_METHOD_NAME = "Job Method Name";
	public static final String CLASS_IMPORTS = "Class Imports";
	protected static final String SPRING_BEAN_ACCESS_CODE_INVOCATION_FAILURE = "The provided Spring Bean Access Code [%s] could not be executed and resulted in the following exception: [%s].";

	@Override
	@GeneratedParameter(names = "script")
	public List<JobParameter> getExtraJobParameters(JobConfig params) throws ParameterException {

		try {
			List<String> methodList = params.getStringList(JOB_METHOD_NAME);
			String springBeanAccessCode = params.getString(SPRING_BEAN_CODE);
			List<Class> classList = params.getClassList(CLASS_IMPORTS);

			String script = getScriptStart(springBeanAccessCode, classList);
			String springBeanExecutionScript = addMethodExecution(script, methodList);

			return Arrays.asList(new JobParameter("script", Type.STRING, springBeanExecutionScript));
		} catch (Exception e) {
			// Just add in a space if there is an issue rather than throw an exception
			return Arrays.asList(new JobParameter("script", Type.STRING, " "));
		}
	}

	@Override
	public void validateConfig(JobConfig config) throws ValidationException, ParameterException {
		List<String> messages = new ArrayList<String>();
		String springBeanAccessCode = config.getString(SPRING_BEAN_CODE);

		if (springBeanAccessCode != null) {
			List<Class> classList = config.getClassList(CLASS_IMPORTS);
			String script = getScriptStart(springBeanAccessCode, classList);
			try {
				runScript(getScriptEngine(), script);
			} catch (ScriptException e) {
				messages.add(String.format(SPRING_BEAN_ACCESS_CODE_INVOCATION_FAILURE, springBeanAccessCode,
						e.getMessage()));
			}

			List<String> methodList = config.getStringList(JOB_METHOD_NAME);
			if (messages.isEmpty() && !methodList.isEmpty()) {
				// if spring bean code is fine, iterate over methods to see if we can write code to make sure each method exists on spring bean
				String scriptWithMethodValidation = addMethodValidation(script, methodList);

				try {
					runScript(getScriptEngine(), scriptWithMethodValidation);
				} catch (ScriptException e) {
					// Just return the exception message and not worry about formatting the message
					messages.add(e.getMessage());
				}
			}
		}

		ValidationException e = new ValidationException();
		try {
			super.validateConfig(config);
		} catch (ValidationException ex) {
			e = ex;
		}

		for (String msg : messages) {
			e.add(msg);
		}

		// Only throw the ValidationException if an error has occurred above
		if (!e.getMessages().isEmpty()) {
			throw e;
		}
	}

	/**
	 * On the provided methodNames, add try / catch statements that check that each method exists on the provided spring bean
	 */
	private String addMethodValidation(String script, List<String> methodNames) {
		StringBuilder scriptBuilder = new StringBuilder(script);

		scriptBuilder.append("\ndef methodsMissing = []\n\n");

		for (String method : methodNames) {
			scriptBuilder.append("try { \n");
			scriptBuilder.append("\tdef method = springBeanObject.getClass().getMethod(\"");
			scriptBuilder.append(method);
			scriptBuilder.append("\")\n} catch (NoSuchMethodException e) {\n\tmethodsMissing << \"");
			scriptBuilder.append(method);
			scriptBuilder.append("\"\n}\n");
		}

		scriptBuilder.append("if (methodsMissing) {\n");
		scriptBuilder.append("\tthrow new Exception(methodsMissing.toString() + ' methods are missing on the spring bean class of type ["
				+ "' + springBeanObject.getClass() + ']')");
		scriptBuilder.append("\n}");

		return scriptBuilder.toString();
	}

	/**
	 * On the provided methodNames, add statements that will execute each method on the provided spring bean
	 */
	private String addMethodExecution(String script, List<String> methodNames) {
		StringBuilder scriptBuilder = new StringBuilder(script);

		for (String method : methodNames) {
			scriptBuilder.append("\nspringBeanObject.");
			scriptBuilder.append(method);
			scriptBuilder.append("()");
		}

		return scriptBuilder.toString();
	}

	/**
	 * Return the start of the script which is just the classImport statements and the springBeanRetrieval lines
	 *
	 * @param springBeanAccessCode code that retrieves the spring bean
	 * @param classList classes to import
	 */
	private String getScriptStart(String springBeanAccessCode, List<Class> classList) {
		StringBuilder script = new StringBuilder();

		for (Class<?> clazz : classList) {
			script.append("import ");
			script.append(clazz.getName());
			script.append("\n");
		}
		script.append("\n");

		script.append("def springBeanObject = ");
		script.append(springBeanAccessCode);

		return script.toString();
	}
}
