/*
 * Clears every counter held by RuntimeStatistics, then answers with the fixed JSON map
 * reset=success, whatever the request carries.
 */
package com.renvilia.ops.stats;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Collections;

/**
 * Action to reset the client system statistics
 * 
 */
public class ResetStatisticsAction extends RestAction {

    @Override
    public JsonView process(RequestExtractor req) throws Exception {
        RuntimeStatistics.clear();
        return new JsonView(Collections.<String, Object> singletonMap("reset", "success"));
    }
}
