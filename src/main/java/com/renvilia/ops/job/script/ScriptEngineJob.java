/*
 * Shared runner for JSR-223 engine jobs. Each run looks up a new engine through
 * ScriptEngineManager by the subclass's engine name, binds the job context and every non-script
 * configuration value into it, then evaluates the script text.
 */
package com.renvilia.ops.job.script;

import com.renvilia.ops.job.Context;

import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public abstract class ScriptEngineJob extends ScriptableJob
{
    public static final String JAVASCRIPT_ENGINE = "javascript";
    public static final String PYTHON_ENGINE = "python";
    public static final String GROOVY_ENGINE = "groovy";

    @Override
    public final void execInternal(Context context) throws Exception
    {
        ScriptEngine engine = getScriptEngine();

        // getEngineByName returns null when no installed engine answers to the name, so this check
        // gives a failure that names the engine instead of a NullPointerException.
        if (engine == null)
        {
            throw new ScriptException("No script engine found for type: '" + getEngineName() + "'.");
        }

        engine.put(JOB_CONTEXT, context);

        for (Map.Entry<String, List<Object>> entry : context.getConfig().getRawValues().entrySet())
        {
            if (!SCRIPT_PARAM.equals(entry.getKey()))
            {
                List<Object> value = entry.getValue();
                // Single values are bound directly and multiple values as an Object array.
                engine.put(entry.getKey(), value.size() == 1 ? value.get(0) : value.toArray());
            }
        }

        runScript(engine, getScript(context.getConfig()));
    }

    protected ScriptEngine getScriptEngine()
    {
        ScriptEngineManager factory = new ScriptEngineManager();
        return factory.getEngineByName(getEngineName());
    }

    protected void runScript(ScriptEngine engine, String script) throws ScriptException
    {
        engine.eval(script);
    }

    protected abstract String getEngineName();
}
