// Stand-in for the Baidu navigation SDK's voice manager behind IBNTTSManager. Nothing is spoken: the
// TTS settings, the listener and the handler are kept, and no play events are sent.
package com.baidu.navisdk.adapter;

import android.content.Context;
import android.os.Handler;

class TTSManager implements IBNTTSManager {

    private Context context;
    private String sdcardRootPath;
    private String appFolderName;
    private String appId;
    private IOnTTSPlayStateChangedListener listener;
    private Handler handler;

    @Override
    public synchronized void initTTS(Context context, String sdcardRootPath, String appFolderName, String appId) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.sdcardRootPath = sdcardRootPath;
        this.appFolderName = appFolderName;
        this.appId = appId;
    }

    @Override
    public synchronized void setOnTTSStateChangedListener(IOnTTSPlayStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setOnTTSStateChangedHandler(Handler handler) {
        this.handler = handler;
    }
}
