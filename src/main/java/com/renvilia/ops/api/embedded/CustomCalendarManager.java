/*
 * Embedded API for custom calendars. Each method builds a fresh REST action and hands it to
 * runApiTarget together with the expected result class. A calendar id is passed as the
 * actionParams key "customCalendarId", which becomes a setCustomCalendarId call on the action.
 * Create and update also pass the caller's request bean as the request body. Reads pass a null
 * audit user, so they run as "embeddedAPI". Every call runs in its own transaction unless the
 * thread already holds one.
 */
package com.renvilia.ops.api.embedded;

import com.renvilia.ops.api.bean.calendar.CustomCalendar;
import com.renvilia.ops.api.bean.calendar.CustomCalendarListing;
import com.renvilia.ops.api.bean.calendar.CustomCalendarUpdateRequest;
import com.renvilia.ops.rest.calendar.CreateCustomCalendarAction;
import com.renvilia.ops.rest.calendar.DeleteCustomCalendarAction;
import com.renvilia.ops.rest.calendar.DescribeCustomCalendarAction;
import com.renvilia.ops.rest.calendar.ListCustomCalendarsAction;
import com.renvilia.ops.rest.calendar.UpdateCustomCalendarAction;
import com.renvilia.suite.action.ValidationException;

import java.util.Collections;

public class CustomCalendarManager extends AbstractAPIManager {
  
  public CustomCalendarManager() {}
  
  public CustomCalendarListing listCalendars() throws Exception {
    // No id, body, request parameters or audit user; the listing is read as the default
    // "embeddedAPI" user.
    return runApiTarget(new ListCustomCalendarsAction(), null, CustomCalendarListing.class, null, null, null);
  }
  
  public CustomCalendar getCalendar(long customCalendarId) throws MissingEntityException, Exception {
    // The id is autoboxed to a Long for the action's setter; an unknown id yields
    // MissingEntityException when the action returns no view.
    return runApiTarget(new DescribeCustomCalendarAction(), null, CustomCalendar.class, Collections.singletonMap("customCalendarId", customCalendarId), null, null);
  }
  
  public CustomCalendar addCalendar(CustomCalendarUpdateRequest request, String auditUser) throws ValidationException, Exception {
    // A null request fails before any action setup or connection.
    validateRequired("CustomCalendarUpdateRequest", request);
    return runApiTarget(new CreateCustomCalendarAction(), request, CustomCalendar.class, null, null, auditUser);
  }
  
  public CustomCalendar updateCalendar(long customCalendarId, CustomCalendarUpdateRequest request, String auditUser) throws MissingEntityException, ValidationException, Exception {
    validateRequired("CustomCalendarUpdateRequest", request);
    return runApiTarget(new UpdateCustomCalendarAction(), request, CustomCalendar.class, Collections.singletonMap("customCalendarId", customCalendarId), null, auditUser);
  }
  
  public CustomCalendar deleteCalendar(long customCalendarId, String auditUser) throws ValidationException, MissingEntityException, Exception {
    // Returns the action's result converted to CustomCalendar.
    return runApiTarget(new DeleteCustomCalendarAction(), null, CustomCalendar.class, Collections.singletonMap("customCalendarId", customCalendarId), null, auditUser);
  }
}
