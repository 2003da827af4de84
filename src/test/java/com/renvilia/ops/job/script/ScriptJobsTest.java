/*
 * Runs each script and reflective job type once through JobRuns and checks what it produced.
 * Script jobs receive a "greeting" parameter and save a result named "out", which runScript
 * returns. The reflective and Spring bean jobs call Greeter, which records each call in the shared
 * sCalls list that setup clears. SPRING is a static context built once when the class loads,
 * holding the Greeter singleton that the Spring bean job's access code reaches. Later tests cover
 * an engine syntax error and the setting that forbids script jobs.
 */
package com.renvilia.ops.job.script;

import static com.renvilia.ops.job.JobRuns.addJob;
import static com.renvilia.ops.job.JobRuns.error;
import static com.renvilia.ops.job.JobRuns.params;
import static com.renvilia.ops.job.JobRuns.results;
import static com.renvilia.ops.job.JobRuns.runAdHoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.JobRuns;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.param.JobParameter;
import com.renvilia.suite.action.ValidationException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Runs each script job type once through the spawner, with a custom parameter the script reads.
 */
public class ScriptJobsTest {
  /**
   * Wrapped with Collections.synchronizedList, so appends are serialized whichever thread makes
   * them. Cleared in connect so each test sees only its own calls.
   */
  private static final List<String> sCalls = Collections.synchronizedList(new java.util.ArrayList<String>());

  /** Target of the reflective and Spring bean jobs. */
  public static class Greeter {
    private final String mName;

    /**
     * Used when the Spring context creates the singleton, giving the name "bean" and hence "hello
     * bean".
     */
    public Greeter() {
      this("bean");
    }

    public Greeter(String name) {
      mName = name;
    }

    public void greet() {
      sCalls.add("hello " + mName);
    }

    public void greetWhom(String whom) {
      sCalls.add(mName + " greets " + whom);
    }
  }

  /** The Spring context the Spring bean job's access code reads. */
  public static final StaticApplicationContext SPRING = new StaticApplicationContext();

  static {
    SPRING.registerSingleton("greeter", Greeter.class);
    // refresh creates the registered singleton; getBean is only usable on a refreshed context.
    SPRING.refresh();
  }

  @Before
  public void connect() throws Exception {
    JobRuns.connect();
    sCalls.clear();
  }

  @After
  public void release() {
    JobRuns.release();
  }

  /**
   * The scripts read greeting as a variable holding "hello" and jobContext as the run's context.
   * Fails unless the run completes, then returns the first "out" result.
   */
  private static String runScript(Class<?> jobClass, String script) throws Exception {
    JobBean job = addJob(jobClass, params("script", script, "greeting", "hello"));
    JobHistoryBean run = runAdHoc(job);
    assertEquals(error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    return results(run, "out").get(0);
  }

  @Test
  public void groovyJobRunsItsScript() throws Exception {
    assertEquals("hello from groovy", runScript(GroovyJob.class, "jobContext.saveJobResult('out', greeting + ' from groovy')"));
  }

  @Test
  public void javaScriptJobRunsItsScript() throws Exception {
    assertEquals("hello from js", runScript(JavaScriptJob.class, "jobContext.saveJobResult('out', greeting + ' from js')"));
  }

  @Test
  public void pythonJobRunsItsScript() throws Exception {
    assertEquals("hello from python", runScript(PythonJob.class, "jobContext.saveJobResult('out', greeting + ' from python')"));
  }

  @Test
  public void beanShellJobRunsItsScript() throws Exception {
    assertEquals("hello from bsh", runScript(BeanShellJob.class, "jobContext.saveJobResult(\"out\", greeting + \" from bsh\");"));
  }

  @Test
  public void shellScriptJobRunsItsContent() throws Exception {
    // Creating and then deleting the temp file yields a unique path that does not exist, so the
    // file's presence afterwards shows the script wrote it.
    File marker = File.createTempFile("shelljob", ".txt");
    marker.delete();
    JobHistoryBean run = runAdHoc(addJob(ShellScriptJob.class, params("script_content", "echo ran > " + marker.getAbsolutePath())));
    assertEquals(error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    assertEquals("ran", new String(Files.readAllBytes(marker.toPath())).trim());
    marker.delete();
  }

  @Test
  public void reflectiveJobCallsTheMethodsOnANewInstance() throws Exception {
    // Repeated keys give multi-valued parameters. greet takes no arguments and greetWhom takes
    // "you". The quoted constructor argument arrives as the name reflective, and both calls in the
    // expected list use that one name.
    JobHistoryBean run = runAdHoc(addJob(ReflectiveJob.class, params("Class", Greeter.class.getName(), "Constructor Args", "'reflective'",
        "Constructor Arg Types", String.class.getName(), "Method Name", "greet", "Method Name", "greetWhom", "Method Args", "you",
        "Method Arg Types", String.class.getName())));
    assertEquals(error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    assertEquals(Arrays.asList("hello reflective", "reflective greets you"), sCalls);
  }

  @Test
  public void springBeanJobCallsTheBeanFromTheAccessCode() throws Exception {
    // The access code is an expression reaching the static SPRING field by class name; the bean it
    // returns records "hello bean" from greet.
    JobHistoryBean run = runAdHoc(addJob(SpringBeanJob.class, params("Spring Bean Access Code",
        ScriptJobsTest.class.getName() + ".SPRING.getBean('greeter')", "Job Method Name", "greet")));
    assertEquals(error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    assertEquals(Arrays.asList("hello bean"), sCalls);
  }

  @Test
  public void scriptFileJobRunsTheCommandWithArgumentsDirectoryAndEnvironment() throws Exception {
    File dir = Files.createTempDirectory("scriptfile").toFile();
    // The arguments form sh -c script sh world: after -c the next word is $0 and world is $1. The
    // script exits with 3, declared as the success code, so the run completes with exitStatus 3.
    // The environment pair sets GREETING to hello.
    JobHistoryBean run = runAdHoc(addJob(ScriptFileJob.class, params("Working Directory", dir.getAbsolutePath(),
        "Script With Arguments", "sh", "Script With Arguments", "-c", "Script With Arguments", "echo $GREETING $1 in $(pwd); exit 3",
        "Script With Arguments", "sh", "Script With Arguments", "world",
        "Environment Parameter Key Value Pairs", "GREETING", "Environment Parameter Key Value Pairs", "hello",
        "Success Exit Code", "3")));
    assertEquals(error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    assertEquals(Arrays.asList("3"), results(run, "exitStatus"));
    // Compared with the canonical path because pwd can report the directory through resolved
    // symbolic links that the absolute path keeps.
    assertEquals("hello world in " + dir.getCanonicalPath(), results(run, "output").get(0).trim());
    dir.delete();
  }

  @Test
  public void scriptWithASyntaxErrorFailsWithTheEngineMessage() throws Exception {
    // The unclosed parenthesis makes Groovy reject the script, and the parser's message must reach
    // the run's error.
    JobHistoryBean run = runAdHoc(addJob(GroovyJob.class, params("script", "def x = (")));
    assertEquals(JobHistoryBean.Status.FAILED, run.getStatus());
    assertTrue(error(run), error(run).contains("Unexpected input"));
  }

  @Test
  public void scriptJobsRefuseToRunWhenScriptJobsAreNotAllowed() throws Exception {
    JobBean job = addJob(GroovyJob.class, params("script", "jobContext.saveJobResult('out', 'ran')"));
    // Queued while script jobs are still allowed, so the refusal is checked when the run starts
    // rather than at submission.
    JobHistoryBean queued = JobConfigurator.get().submitAdHocJob(job.getPrimaryKeyId(), new JobParameter[0]);
    ThreadContext.get().commit();
    JobRuns.setParameter(ScriptableJob.SCRIPT_JOBS_ALLOWED, false);
    try {
      JobRuns.runPasses(queued.getScheduledTime().addSeconds(5));
      JobHistoryBean run = JobHistoryBean.getJobHistoryBeanByPrimaryKey(queued.getPrimaryKeyId());
      assertEquals(JobHistoryBean.Status.FAILED, run.getStatus());
      assertEquals("Use of script and file maintenance jobs has been disabled.", error(run));
      assertEquals(Collections.emptyList(), results(run, "out"));
      try {
        // With the setting off, even submitting an ad hoc run must throw ValidationException.
        runAdHoc(job);
        fail("submitted with script jobs disabled");
      } catch (ValidationException e) {
        assertEquals("Use of script and file maintenance jobs has been disabled.", e.getMessage());
      }
    } finally {
      // Restored in finally so later tests are not left with script jobs disabled.
      JobRuns.setParameter(ScriptableJob.SCRIPT_JOBS_ALLOWED, true);
    }
  }
}
