package com.renvilia.ops.rest.host;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.suite.security.User;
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
    public JsonView process(Request req, User user) throws Database.DBException {
        // Returns the same per-host maps that findHost searches, wrapped under the single key
        // "hosts".
        List<Map<String, Object>> hosts = listHosts();
        return new JsonView(Collections.singletonMap("hosts", hosts));
    }
}
