package com.renvilia.ops.rest.calendar;

import com.renvilia.ops.api.bean.calendar.CustomCalendarUpdateRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Creates a custom calendar. The name must be unique and at least one date is needed.
 */
public class CreateCustomCalendarAction extends AbstractCustomCalendarAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    CustomCalendarUpdateRequest body = buildRequestBody(CustomCalendarUpdateRequest.class, req);
    CustomCalendarBean bean = JobConfigurator.get().saveCustomCalendar(null, null, body.getName(), toStrings(body.getDates()));
    return new JsonView(describe(bean));
  }
}
