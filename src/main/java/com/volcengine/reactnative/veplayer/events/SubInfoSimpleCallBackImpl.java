package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.SubInfoSimpleCallBack;
import com.volcengine.VolcApiEngine.BeanFactory;

/**
 * The subtitle callback made for JS, for both subtitle callback types. It sends its callbacks
 * through ee; the SDK stand-in declares none.
 */
public class SubInfoSimpleCallBackImpl extends SubInfoSimpleCallBack implements BeanFactory.EventReceiver {
    public BeanFactory.EventEmitter ee;

    public SubInfoSimpleCallBackImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }
}
