/*
 * Turns a class name, constructor arguments and a list of method names with typed arguments into a
 * Groovy script, which builds one object and calls each method in order; the inherited Groovy run
 * then executes that script. Validation first checks that every argument list matches its type
 * list in length. It then checks that a constructor exists for the constructor types, that each
 * string argument is accepted by its type's String constructor, and that each method name finds a
 * matching overload. Method arguments form one flat list that is consumed left to right. A running
 * position is kept the same way in validation and in script generation, and each method takes as
 * many entries as the first overload whose parameter types equal the next slice of types.
 */
package com.renvilia.ops.job.script;

import static com.renvilia.ops.job.script.ReflectiveJob.*;
import com.renvilia.jdk.lang.Reflection;
import com.renvilia.ops.job.ConfigGeneratingJob;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.param.Configuration;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.ops.job.param.Parameter;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.suite.action.ValidationException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Description(DESCRIPTION)
@Configuration(knownParameters =
{
        @Parameter(name = CLASS, required = true, type = Type.CLASS),
        @Parameter(name = CONSTRUCTOR_ARGS, required = false, type = Type.STRING, allowMultiple = true),
        @Parameter(name = CONSTRUCTOR_ARG_TYPES, required = false, type = Type.CLASS, allowMultiple = true),
        @Parameter(name = METHOD_NAME, required = true, type = Type.STRING, allowMultiple = true),
        @Parameter(name = METHOD_ARGS, required = false, type = Type.STRING, allowMultiple = true),
        @Parameter(name = METHOD_ARG_TYPES, required = false, type = Type.CLASS, allowMultiple = true) })
public class ReflectiveJob extends GroovyJob implements ConfigGeneratingJob
{
    static final String CLASS = "Class";
    static final String CONSTRUCTOR_ARGS = "Constructor Args";
    static final String CONSTRUCTOR_ARG_TYPES = "Constructor Arg Types";
    static final String METHOD_NAME = "Method Name";
    static final String METHOD_ARGS = "Method Args";
    static final String METHOD_ARG_TYPES = "Method Arg Types";
    static final String DESCRIPTION = "This job will use reflection to instantiate the indicated class, "
            + "and then invoke the indicated method(s). "
            + "Arguments supported for multiple methods will do best effort matching by type and order.";

    protected static final String INVALID_CONSTRUCTOR_DEF = "%s's constructor definition with the types  %s could not be found.";
    // The "%1$s" reuses the first argument, so the word appears twice; for example 2 args and 1
    // type gives "Number of constructor args [2] does not match number of constructor arg types
    // [1] provided .".
    protected static final String MISMATCHED_ARGS_TYPES = "Number of %s args [%s] does not match number of %1$s arg types [%s] provided .";
    protected static final String INVALID_ARG_VALUE = "%s argument type with a value of %s is invalid.";
    protected static final String METHOD_NOT_FOUND = "Method named [%s] could not be found by the argument types specified.";

    @Override
    public void validateConfig(JobConfig config) throws ValidationException, ParameterException
    {
        List<String> messages = new ArrayList<String>();

        Class<?> clazz = config.getClass(CLASS);

        List<String> constrArgs = config.getStringList(CONSTRUCTOR_ARGS);
        List<Class> constrTypes = config.getClassList(CONSTRUCTOR_ARG_TYPES);
        // Length mismatches are thrown before any deeper checks, because validateTypes reads both
        // lists by the same index and would run past a shorter argument list.
        if (constrArgs.size() != constrTypes.size())
        {
            messages.add(String.format(MISMATCHED_ARGS_TYPES, "constructor", constrArgs.size(), constrTypes.size()));
        }
        List<String> methodArgs = config.getStringList(METHOD_ARGS);
        List<Class> methodArgTypes = config.getClassList(METHOD_ARG_TYPES);
        if (methodArgs.size() != methodArgTypes.size())
        {
            messages.add(String.format(MISMATCHED_ARGS_TYPES, "method", methodArgs.size(), methodArgTypes.size()));
        }

        if (!messages.isEmpty())
        {
            throw new ValidationException(messages);
        }

        List<String> methodNames = config.getStringList(METHOD_NAME);
        // Constructor and method problems are collected together, so a single exception lists all
        // of them.
        messages.addAll(validateConstruction(clazz, constrArgs, constrTypes));
        messages.addAll(validateMethods(clazz, methodNames, methodArgs, methodArgTypes));

        if (!messages.isEmpty())
        {
            throw new ValidationException(messages);
        }
    }

    @SuppressWarnings("rawtypes")
    List<String> validateConstruction(Class<?> clazz, List<String> constrArgs, List<Class> constrTypes)
    {
        Class[] typesArray = new Class[constrTypes.size()];

        try
        {
            clazz.getConstructor(constrTypes.toArray(typesArray));
        }
        catch (NoSuchMethodException e)
        {
            try
            {
                clazz.getDeclaredConstructor(constrTypes.toArray(typesArray));
            }
            catch (NoSuchMethodException e1)
            {
                return Arrays
                        .asList(String.format(INVALID_CONSTRUCTOR_DEF, clazz.getName(), constrTypes.toString()));
            }
        }

        return validateTypes(constrTypes, constrArgs);
    }

    // Method matching runs only when every value converts to its type. A name with no match adds a
    // message and does not advance the position, so the next method is matched against the same
    // slice.
    List<String> validateMethods(Class<?> clazz, List<String> methodNames, List<String> methodArgs,
            List<Class> methodArgTypes)
    {
        List<String> retVal = validateTypes(methodArgTypes, methodArgs);
        if (retVal.isEmpty())
        {
            int argPos = 0;
            for (String methodName : methodNames)
            {
                List<String> methodArgsForMethod = getMethodArgs(clazz, methodName, methodArgs, methodArgTypes, argPos);

                if (methodArgsForMethod == null)
                {
                    retVal.add(String.format(METHOD_NOT_FOUND, methodName));
                    continue;
                }

                argPos += methodArgsForMethod.size();
            }
        }
        return retVal;
    }

    // Returns the slice of argument values for the first overload, in the order Reflection returns
    // them, whose types match at argPos, or null when none does; a zero-parameter overload matches
    // at any position and yields an empty slice.
    private List<String> getMethodArgs(Class<?> clazz, String methodName, List<String> methodArgs,
            List<Class> methodArgTypes, int argPos)
    {
        List<Method> methods = Reflection.getHierarchyMethodsByName(clazz, methodName);

        for (int i = 0; i < methods.size(); i++)
        {
            Method cand = methods.get(i);

            int positionAdjustment = matches(cand, methodArgTypes, argPos);
            if (positionAdjustment != -1)
            {
                return methodArgs.subList(argPos, argPos + positionAdjustment);
            }
        }

        return null;
    }

    @SuppressWarnings("rawtypes")
    int matches(Method method, List<Class> methodArgTypes, int currentPosition)
    {
        Class<?>[] parameterTypes = method.getParameterTypes();

        // Too few remaining types cannot match, and this check also keeps the subList below within
        // bounds.
        if (methodArgTypes.size() - currentPosition < parameterTypes.length)
        {
            return -1;
        }

        List<Class> candidateTypes = methodArgTypes.subList(currentPosition, currentPosition + parameterTypes.length);

        if (Arrays.asList(parameterTypes).equals(candidateTypes))
        {
            return parameterTypes.length;
        }

        return -1;
    }

    @SuppressWarnings("rawtypes")
    List<String> validateTypes(List<Class> argTypes, List<String> args)
    {
        List<String> retVal = new ArrayList<>();

        for (int i = 0; i < argTypes.size(); i++)
        {
            Class argType = argTypes.get(i);
            String arg = args.get(i);
            try
            {
                argType.getDeclaredConstructor(String.class).newInstance(arg);
            }
            catch (Exception e)
            {
                retVal.add(String.format(INVALID_ARG_VALUE, argType.getName(), arg));
            }
        }

        return retVal;
    }

    @SuppressWarnings("rawtypes")
    @Override
    @GeneratedParameter(names =
    { "script" })
    public List<JobParameter> getExtraJobParameters(JobConfig config) throws ParameterException
    {
        StringBuilder script = new StringBuilder();

        script.append("def obj = new ");

        Class<?> clazz = config.getClass(CLASS);
        script.append(clazz.getName());
        script.append("(");

        List<String> ctorArgs = config.getStringList(CONSTRUCTOR_ARGS);

        for (String arg : ctorArgs)
        {
            // Constructor arguments are inserted as raw Groovy source text without quotes, whereas
            // method arguments are wrapped in typed constructor calls below.
            script.append(arg);
            script.append(", ");
        }
        if (!ctorArgs.isEmpty())
        {
            // Drops the trailing ", " that the loop leaves after the last argument.
            script.setLength(script.length() - 2);
        }

        script.append(")\n\n");

        int argPos = 0;
        List<String> methodArgs = config.getStringList(METHOD_ARGS);
        List<Class> methodArgTypes = config.getClassList(METHOD_ARG_TYPES);

        for (String methodName : config.getStringList(METHOD_NAME))
        {
            // Assumes that every name matched during validation, since getMethodArgs returns null
            // when no overload fits.
            List<String> methodArgsForMethod = getMethodArgs(clazz, methodName, methodArgs, methodArgTypes, argPos);
            List<Class> argTypes = methodArgsForMethod.isEmpty() ? Collections.<Class> emptyList() : methodArgTypes
                    .subList(argPos, argPos + methodArgsForMethod.size());
            // Advances the position exactly as validateMethods does, so each method receives here
            // the same slice that was validated.
            argPos += methodArgsForMethod.size();

            script.append("obj.");
            script.append(methodName);
            script.append("(");

            for (int i = 0; i < methodArgsForMethod.size(); i++)
            {
                String arg = methodArgsForMethod.get(i);
                Class clazzForArg = argTypes.get(i);

                script.append("new ");
                script.append(clazzForArg.getName());
                // Each value becomes new Type('value'), a single-quoted Groovy string passed to
                // the type's String constructor, which mirrors the check in validateTypes.
                script.append("('");
                script.append(escapeLiteral(arg));
                script.append("'), ");
            }
            if (!methodArgsForMethod.isEmpty())
            {
                script.setLength(script.length() - 2);
            }

            script.append(")\n");
        }

        return Arrays.asList(new JobParameter(SCRIPT_PARAM, Type.STRING, script.toString()));
    }

    // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
    // doubled; for example it's becomes it\'s.
    private static String escapeLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
