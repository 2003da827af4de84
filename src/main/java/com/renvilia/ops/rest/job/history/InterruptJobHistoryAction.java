/*
 * Handles a REST call that interrupts a running job by loading the job history record named by the
 * id set on this action, passing it with the caller's user name to the job configurator's
 * interruptJob, and returning who asked and when as JSON.
 */
package com.renvilia.ops.rest.job.history;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.bean.JobHistoryInterruptBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.action.ValidationException;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * REST request to interrupt a currently running job.
 * @exclude.doc
 */
public class InterruptJobHistoryAction extends RestAction
  {
  /**
   * Stays null until setJobHistoryId runs, and process reads it only through getJobHistoryId.
   */
  private Long mJobHistoryId;
  
  @Override
  public JsonView process( RequestExtractor req )
    throws ValidationException, Database.DBException, ParameterException
    {
    JobHistoryBean history;
    try
      {
      history = JobHistoryBean.getJobHistoryBeanByPrimaryKey( getJobHistoryId() );
      }
    catch( Database.NoDataFoundException ex )
      {
      // An unknown id ends the request here with a null view, so no interrupt is attempted.
      return null;
      }
    // The interrupt is recorded against the calling user's name, which comes back as requester.
    JobHistoryInterruptBean interrupted = JobConfigurator.get().interruptJob( history, req.getUserName() );
    // A LinkedHashMap keeps requester ahead of requestTime in the JSON output.
    Map<String,Object> map = new LinkedHashMap<>();
    map.put( "requester", interrupted.getRequester() );
    map.put( "requestTime", interrupted.getRequestTime() );
    // The body nests both fields under one key: {"interruption": {"requester": ..., "requestTime":
    // ...}}.
    return new JsonView( Collections.singletonMap("interruption", map ) );
    }
  

  public Long getJobHistoryId()
    {
    return mJobHistoryId;
    }

  public void setJobHistoryId( Long jobHistoryId )
    {
    mJobHistoryId = jobHistoryId;
    }
  }
