/*
 * Shared base for the log endpoints: describe turns a stored EventLogBean into the API Log,
 * converting the category and level strings with valueOf, which throws IllegalArgumentException
 * for any stored string that names no constant.
 */
package com.renvilia.ops.rest.log;

import com.renvilia.ops.api.bean.log.Log;
import com.renvilia.ops.api.enums.Category;
import com.renvilia.ops.api.enums.LogLevel;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.ops.rest.RestAction;

public abstract class AbstractLogAction extends RestAction {
	protected Log describe(EventLogBean log) {
		return new Log()
			.withCategory(Category.valueOf(log.getCategory()))
			.withEventTime(log.getEventTime())
			.withHost(log.getHost())
			.withId(log.getPrimaryKeyId())
			.withLevel(LogLevel.valueOf(log.getEventLevel()))
			.withMessage(log.getMessage())
			.withSummary(log.getSummary());
	}
}
