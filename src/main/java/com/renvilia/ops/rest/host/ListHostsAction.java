/*
 * Returns every running host, as built by listHosts, in a JSON object under the key "hosts". An
 * empty list is still wrapped rather than replaced by null.
 */
package com.renvilia.ops.rest.host;

import com.renvilia.jdk.db.Database;
import com.renvilia.ops.api.internal.RequestExtractor;
import com.renvilia.suite.servlet.view.JsonView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * action for listing hosts
 *
 * @see AbstractHostAction
 */
public class ListHostsAction extends AbstractHostAction {

    @Override
    public JsonView process(RequestExtractor req) throws Database.DBException {
        List<Map<String, Object>> hosts = listHosts();
        return new JsonView(Collections.singletonMap("hosts", hosts));
    }
}
