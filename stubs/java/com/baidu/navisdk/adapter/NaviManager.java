// Stand-in for the Baidu navigation SDK's engine manager behind IBaiduNaviManager. There is no engine
// to load: init(...) reports, synchronously on the caller's thread, initStart, a passed key check
// (status 0), then initSuccess, and from then on isInited() is true.
package com.baidu.navisdk.adapter;

import android.app.Activity;

class NaviManager implements IBaiduNaviManager {

    static final int AUTH_OK = 0;

    private volatile boolean inited;

    @Override
    public void init(Activity activity, String sdcardRootPath, String appFolderName, INaviInitListener listener) {
        // The paths are ignored here, while the SDK keeps its data under them.
        if (listener != null) {
            listener.initStart();
            listener.onAuthResult(AUTH_OK, "key校验成功");
        }
        inited = true;
        if (listener != null) {
            listener.initSuccess();
        }
    }

    @Override
    public boolean isInited() {
        return inited;
    }
}
