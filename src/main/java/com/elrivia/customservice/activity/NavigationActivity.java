/*
 * Shows the navigation engine's guidance view full screen. onCreate reads the start node from the
 * Intent extra only to log its coordinates. It then asks the route guide manager to build the view
 * and sets it as the content. The listener closes the activity when guidance ends.
 */
package com.elrivia.customservice.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNRouteGuideManager;
import com.orhanobut.logger.Logger;

/**
 * Route guidance for the route that ParkingLotActivity planned; the navigation engine supplies
 * the view. The start node comes in the extra "routePlanNode".
 */
public class NavigationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializableExtra gives null when the extra is absent, hence the check; the node is
        // never passed on, only logged.
        BNRoutePlanNode startNode = (BNRoutePlanNode) getIntent().getSerializableExtra("routePlanNode");
        if (startNode != null) {
            Logger.d("=====NavigationActivity=====start " + startNode.getLongitude() + "," + startNode.getLatitude());
        }
        // The manager builds the whole view itself; this screen only hosts it and reacts to the
        // end of guidance.
        View guideView = BaiduNaviManagerFactory.getRouteGuideManager().onCreate(this,
                new IBNRouteGuideManager.OnNavigationListener() {
                    @Override
                    public void onNaviGuideEnd() {
                        // Finishing returns the user to whichever screen started the navigation.
                        finish();
                    }
                });
        setContentView(guideView);
    }
}
