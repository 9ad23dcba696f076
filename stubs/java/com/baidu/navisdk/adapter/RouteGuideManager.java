// Stand-in for the Baidu navigation SDK's guidance manager behind IBNRouteGuideManager. There is no
// map: onCreate(...) returns a TextView naming the last planned route's start and end
// ("导航中：起点 → 终点"); clicking it ends guidance (listener.onNaviGuideEnd()).
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

class RouteGuideManager implements IBNRouteGuideManager {

    private final RoutePlanManager routePlanManager;

    RouteGuideManager(RoutePlanManager routePlanManager) {
        this.routePlanManager = routePlanManager;
    }

    @Override
    public View onCreate(Activity activity, final OnNavigationListener listener) {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(describe(routePlanManager.getLastRoute()));
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNaviGuideEnd();
                }
            }
        });
        return view;
    }

    static String describe(List<BNRoutePlanNode> route) {
        if (route == null || route.size() < 2) {
            return "导航中：未规划路线";
        }
        return "导航中：" + label(route.get(0)) + " → " + label(route.get(route.size() - 1));
    }

    /** A node's name, or "lng,lat" when it has no name. */
    static String label(BNRoutePlanNode node) {
        String name = node.getName();
        if (name != null && name.length() > 0) {
            return name;
        }
        return node.getLongitude() + "," + node.getLatitude();
    }
}
