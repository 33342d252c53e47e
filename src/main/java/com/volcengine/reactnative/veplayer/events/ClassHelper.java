/*
 * Registers this package's callback implementations with BeanFactory against the engine interfaces
 * they serve, and adds three engine types to Util.JsonAbleClass. Nothing is registered until the
 * static init call runs.
 */
package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.SubInfoCallBack;
import com.ss.ttvideoengine.SubInfoSimpleCallBack;
import com.ss.ttvideoengine.VideoEngineInfos;
import com.ss.ttvideoengine.VideoInfoListener;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.strategy.EngineStrategyListener;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.runtime.Util;

public class ClassHelper {
    public static void init() {
        BeanFactory.register(EngineStrategyListener.class, EngineStrategyListenerImpl.class);
        BeanFactory.register(SubInfoSimpleCallBack.class, SubInfoSimpleCallBackImpl.class);
        // Both subtitle-info interfaces map to the same SubInfoSimpleCallBackImpl class.
        BeanFactory.register(SubInfoCallBack.class, SubInfoSimpleCallBackImpl.class);
        BeanFactory.register(VideoInfoListener.class, VideoInfoListenerCallBackImpl.class);

        Util.JsonAbleClass.add(VideoEngineInfos.class);
        Util.JsonAbleClass.add(VideoModel.class);
        Util.JsonAbleClass.add(com.ss.ttvideoengine.utils.Error.class);
    }
}
