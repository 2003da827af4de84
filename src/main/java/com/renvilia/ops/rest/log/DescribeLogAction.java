/*
 * Returns one event log by id as an API Log, using the inherited describe conversion; when the
 * lookup throws NoDataFoundException, the result is a null view instead of an error.
 */
package com.renvilia.ops.rest.log;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.bean.EventLogBean;
import com.renvilia.suite.servlet.view.JsonView;

public class DescribeLogAction extends AbstractLogAction {
	private Long mId;

	public Long getId() {
		return mId;
	}
	public void setId(Long id) {
		mId = id;
	}

	@Override
	public JsonView process(RequestExtractor req) throws Exception {
		try {
			EventLogBean log = EventLogBean.getEventLogBeanByPrimaryKey(getId());
			return new JsonView(describe(log));
		}
		catch (Database.NoDataFoundException nde) {
			return null;
		}
	}
}
