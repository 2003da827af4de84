package com.renvilia.ops.stats;

import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.ops.rest.RestAction;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Map;

/**
 * Action to retrieve the statistics suite from the client system.
 * 
 */
public class GetStatisticsAction extends RestAction {

    @Override
    public JsonView process(RequestExtractor req) throws Exception {

        // The request is not read; every tracked name is returned.
        Map<String, Object> stats = RuntimeStatistics.getStatistics();
        return new JsonView(stats);
    }
}
