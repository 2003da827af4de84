/*
 * Runs a script through a BeanShell interpreter. The job context and every configuration value
 * except the script itself are bound as interpreter variables, then the text returned by getScript
 * is evaluated, and interpreter errors are rethrown as the standard scripting exception.
 */
package com.renvilia.ops.job.script;

import bsh.EvalError;
import bsh.Interpreter;

import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.param.Description;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

@Description("This job will execute the supplied BeanShell script, with custom parameters inserted into the script variable context. Either an inline script or the full script path may be supplied.")
public class BeanShellJob extends ScriptableJob
{
    @Override
    public final void execInternal(Context context) throws Exception
    {
        Interpreter interpreter = new Interpreter();
        interpreter.set(JOB_CONTEXT, context);

        // A key with exactly one value is bound to that value alone, while a key with several
        // values, such as two host names, is bound as an Object array.
        for (Map.Entry<String, List<Object>> entry : context.getConfig().getRawValues().entrySet())
        {
            if (!SCRIPT_PARAM.equals(entry.getKey()))
            {
                List<Object> value = entry.getValue();
                interpreter.set(entry.getKey(), value.size() == 1 ? value.get(0) : value.toArray());
            }
        }

        runScript(interpreter, getScript(context.getConfig()));
    }

    protected void runScript(Interpreter interpreter, String script) throws ScriptException
    {
        try
        {
            interpreter.eval(script);
        }
        catch (EvalError e)
        {
            // Wrapping EvalError in ScriptException makes a failure here surface as the same
            // exception type that the engine-based script jobs raise.
            throw new ScriptException(e);
        }
    }
}
