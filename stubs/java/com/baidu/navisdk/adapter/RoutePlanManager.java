// Stand-in for the Baidu navigation SDK's route planner behind IBNRoutePlanManager. Planning needs a
// start and an end: with two or more nodes it posts 1000 (started), 1002 (succeeded) and 8000 (ready
// to navigate) to the handler and remembers the nodes; with fewer (or a null node) it posts
// 1000 and 1003 (failed).
package com.baidu.navisdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RoutePlanManager implements IBNRoutePlanManager {

    static final int MSG_PLAN_START = 1000;
    static final int MSG_PLAN_SUCCESS = 1002;
    static final int MSG_PLAN_FAILED = 1003;
    static final int MSG_READY_TO_NAVIGATE = 8000;

    private volatile List<BNRoutePlanNode> lastRoute;

    @Override
    public void routeplanToNavi(List<BNRoutePlanNode> nodes, int preference, Bundle extras, Handler handler) {
        // The preference and extras are ignored here, while the SDK plans the route by the given
        // preference, such as avoiding tolls or highways.
        send(handler, MSG_PLAN_START);
        if (isPlannable(nodes)) {
            lastRoute = Collections.unmodifiableList(new ArrayList<BNRoutePlanNode>(nodes));
            send(handler, MSG_PLAN_SUCCESS);
            send(handler, MSG_READY_TO_NAVIGATE);
        } else {
            send(handler, MSG_PLAN_FAILED);
        }
    }

    /** A route needs a start and an end, and no missing node. */
    private static boolean isPlannable(List<BNRoutePlanNode> nodes) {
        if (nodes == null || nodes.size() < 2) {
            return false;
        }
        for (BNRoutePlanNode node : nodes) {
            if (node == null) {
                return false;
            }
        }
        return true;
    }

    /** The nodes of the last route planned successfully, or null when none was. */
    List<BNRoutePlanNode> getLastRoute() {
        return lastRoute;
    }

    private static void send(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
