// Stand-in for the Baidu navigation SDK's IBaiduNaviManager: initialises the navigation engine and
// reports the progress to an INaviInitListener.
package com.baidu.navisdk.adapter;

import android.app.Activity;

public interface IBaiduNaviManager {

    void init(Activity activity, String sdcardRootPath, String appFolderName, INaviInitListener listener);

    boolean isInited();

    interface INaviInitListener {
        void initStart();

        void initSuccess();

        void initFailed();

        void onAuthResult(int status, String msg);
    }
}
