/*
 * When BeanFactory builds this for a JS callback, each fetched VideoModel goes to JS as
 * onFetchedVideoInfo on the calling thread, and the method returns false whatever JS does with the
 * event.
 */
package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.VideoInfoListener;
import com.ss.ttvideoengine.model.VideoModel;
import com.volcengine.VolcApiEngine.BeanFactory;

/**
 * Sends each fetched video model to JS as the event onFetchedVideoInfo.
 */
public class VideoInfoListenerCallBackImpl implements VideoInfoListener, BeanFactory.EventReceiver {
    public BeanFactory.EventEmitter ee;

    public VideoInfoListenerCallBackImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }

    @Override
    public boolean onFetchedVideoInfo(VideoModel videoModel) {
        ee.sendEventSyncWithResult("onFetchedVideoInfo", new Object[]{videoModel});
        return false;
    }
}
