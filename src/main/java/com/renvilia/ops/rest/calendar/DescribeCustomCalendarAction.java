package com.renvilia.ops.rest.calendar;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.CustomCalendarBean;
import com.renvilia.suite.servlet.view.JsonView;

/**
 * Describes one custom calendar; an unknown id gives a null view.
 */
public class DescribeCustomCalendarAction extends AbstractCustomCalendarAction {

  @Override
  public JsonView process(RequestExtractor req) throws Exception {
    CustomCalendarBean bean = loadCalendar();
    if (bean == null) {
      return null;
    }
    return new JsonView(describe(bean));
  }
}
