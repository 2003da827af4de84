package com.renvilia.ops.rest.calendar;

import com.renvilia.ops.api.bean.calendar.CustomCalendar;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Deletes a custom calendar and detaches it from the schedules using it. The response describes
 * the calendar as it was before the delete.
 */
public class DeleteCustomCalendarAction extends AbstractCustomCalendarAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    CustomCalendarBean bean = loadCalendar();
    if (bean == null) {
      return null;
    }
    CustomCalendar described = describe(bean);
    JobConfigurator.get().deleteCustomCalendar(getCustomCalendarId());
    return new JsonView(described);
  }
}
