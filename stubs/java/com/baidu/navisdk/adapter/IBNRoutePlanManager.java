// Stand-in for the Baidu navigation SDK's IBNRoutePlanManager: plans a route through the given nodes
// and reports the progress as messages to a Handler (1000 started, 1002 succeeded, 1003 failed,
// 8000 ready to navigate).
package com.baidu.navisdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import java.util.List;

public interface IBNRoutePlanManager {

    void routeplanToNavi(List<BNRoutePlanNode> nodes, int preference, Bundle extras, Handler handler);
}
