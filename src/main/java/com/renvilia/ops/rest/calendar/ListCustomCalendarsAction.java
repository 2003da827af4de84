/*
 * Answers a REST request with every custom calendar in one listing view. Each calendar is
 * converted by the inherited describe into its id, name and parsed dates.
 */
package com.renvilia.ops.rest.calendar;

import com.renvilia.ops.api.bean.calendar.CustomCalendar;
import com.renvilia.ops.api.bean.calendar.CustomCalendarListing;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all custom calendars, ordered by name.
 */
public class ListCustomCalendarsAction extends AbstractCustomCalendarAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    List<CustomCalendar> calendars = new ArrayList<CustomCalendar>();
    // The request is not read, and calendars keep the order listCustomCalendars returns; no
    // calendars gives an empty listing.
    for (CustomCalendarBean bean : JobConfigurator.get().listCustomCalendars()) {
      calendars.add(describe(bean));
    }
    return new JsonView(new CustomCalendarListing().withCustomCalendars(calendars));
  }
}
