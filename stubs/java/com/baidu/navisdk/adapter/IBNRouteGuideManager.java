// Stand-in for the Baidu navigation SDK's IBNRouteGuideManager: creates the guidance view for the
// last planned route and tells an OnNavigationListener when guidance ends.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.View;

public interface IBNRouteGuideManager {

    View onCreate(Activity activity, OnNavigationListener listener);

    interface OnNavigationListener {
        void onNaviGuideEnd();
    }
}
