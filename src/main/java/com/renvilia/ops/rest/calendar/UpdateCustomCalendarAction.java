package com.renvilia.ops.rest.calendar;

import com.renvilia.ops.api.bean.calendar.CustomCalendarUpdateRequest;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Replaces the name and dates of a custom calendar. An unknown id gives a null view before the
 * body is read.
 */
public class UpdateCustomCalendarAction extends AbstractCustomCalendarAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    CustomCalendarBean bean = loadCalendar();
    if (bean == null) {
      return null;
    }
    CustomCalendarUpdateRequest body = buildRequestBody(CustomCalendarUpdateRequest.class, req);
    bean = JobConfigurator.get().saveCustomCalendar(getCustomCalendarId(), bean.getRevision().getRevision(), body.getName(), toStrings(body.getDates()));
    return new JsonView(describe(bean));
  }
}
