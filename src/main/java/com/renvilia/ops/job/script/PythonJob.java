/*
 * Selects the Python engine by name; if no such engine is installed, the inherited run fails with
 * a ScriptException naming it.
 */
package com.renvilia.ops.job.script;

import com.renvilia.ops.job.param.Description;

@Description("This job will execute the supplied Python script, with custom parameters inserted into the script variable context. Either an inline script or the full script path may be supplied.")
public class PythonJob extends ScriptEngineJob
{
    @Override
    protected String getEngineName()
    {
        return PYTHON_ENGINE;
    }
}
