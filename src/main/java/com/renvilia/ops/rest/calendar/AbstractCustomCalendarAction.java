package com.renvilia.ops.rest.calendar;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.Date;
import com.renvilia.jdk.lang.DateFormat;
import com.renvilia.ops.api.bean.calendar.CustomCalendar;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.rest.RestAction;

import java.util.Collections;
import java.util.List;

/**
 * Shared loading and conversion of custom calendars for the calendar actions.
 */
public abstract class AbstractCustomCalendarAction extends RestAction {

  private Long mCustomCalendarId;

  public Long getCustomCalendarId() {
    return mCustomCalendarId;
  }

  public void setCustomCalendarId(Long customCalendarId) {
    mCustomCalendarId = customCalendarId;
  }

  /**
   * @return the calendar with the id set on this action, or null when there is none
   */
  protected CustomCalendarBean loadCalendar() throws Database.DBException {
    try {
      return CustomCalendarBean.getCustomCalendarBeanByPrimaryKey(getCustomCalendarId());
    } catch (Database.NoDataFoundException nde) {
      return null;
    }
  }

  protected CustomCalendar describe(CustomCalendarBean bean) throws DateFormat.ParseException {
    return new CustomCalendar().withCustomCalendarId(bean.getPrimaryKeyId()).withName(bean.getName())
        .withDates(JobConfigurator.get().customCalendarDateStringToDates(bean.getDates()));
  }

  /**
   * Converts the requested dates to the stored text form; no dates gives an empty list, which the
   * save rejects.
   */
  protected List<String> toStrings(List<Date> dates) {
    return dates == null ? Collections.<String>emptyList() : JobConfigurator.get().customCalendarDatesToStrings(dates);
  }
}
