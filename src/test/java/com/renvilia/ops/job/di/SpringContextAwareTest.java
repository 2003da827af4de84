/*
 * Checks that a job class registered as a Spring component runs with its Spring dependencies
 * filled in. Setup connects the JobRuns harness, then builds a context holding the greeting bean,
 * SpringContextAware and the job class. The test adds the job, runs it ad hoc and reads back the
 * string the job saved as a result. Teardown closes the context, clears the component locator and
 * releases the harness, in that order.
 */
package com.renvilia.ops.job.di;

import static org.junit.Assert.assertEquals;

import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.job.Context;
import com.renvilia.ops.job.JobRuns;
import com.renvilia.ops.job.SchedulableJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * With SpringContextAware in a Spring context, a job class that is a Spring component runs as the
 * context's bean, with its dependencies injected.
 */
public class SpringContextAwareTest {
  private AnnotationConfigApplicationContext mContext;

  @Component
  public static class GreetingJob implements SchedulableJob {
    /**
     * Only filled in when the instance comes from the Spring context; an instance built any other
     * way would keep null here and save a null result.
     */
    @Autowired
    private String greeting;

    @Override
    public void execute(Context context) throws Exception {
      context.saveJobResult("greeting", greeting);
    }
  }

  public static class Config {
    @Bean
    public String greeting() {
      return "hello from spring";
    }
  }

  @Before
  public void connect() throws Exception {
    JobRuns.connect();
    mContext = new AnnotationConfigApplicationContext(Config.class, SpringContextAware.class, GreetingJob.class);
  }

  @After
  public void release() {
    mContext.close();
    // Clears the component locator once the context is closed, so later tests do not start with
    // one already set.
    Constant.setComponentLocator(null);
    JobRuns.release();
  }

  @Test
  public void springComponentJobRunsAsTheContextBean() throws Exception {
    JobHistoryBean run = JobRuns.runAdHoc(JobRuns.addJob(GreetingJob.class));

    // JobRuns.error(run) is the assertion message, so a failed run shows its own error text.
    assertEquals(JobRuns.error(run), JobHistoryBean.Status.COMPLETED, run.getStatus());
    assertEquals("hello from spring", JobRuns.results(run, "greeting").get(0));
  }
}
