/*
 * Builds the engines the strategy layer asks for when pre-rendering. Each call makes a new
 * TTVideoEngine, sets its options and strategy source, then hands the engine and the source to the
 * event emitter before returning the engine.
 */
package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.SubInfoSimpleCallBack;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.strategy.EngineStrategyListener;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.reactnative.veplayer.VeplayerModule;

public class EngineStrategyListenerImpl implements EngineStrategyListener, BeanFactory.EventReceiver {
    public BeanFactory.EventEmitter ee;

    public EngineStrategyListenerImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }

    @Override
    public TTVideoEngine createPreRenderEngine(StrategySource strategySource) {
        Object[] params = new Object[2];

        // Needs VeplayerModule.reactApplicationContext to be set before the strategy layer calls
        // in.
        TTVideoEngine engine = new TTVideoEngine(VeplayerModule.reactApplicationContext.getApplicationContext());

        params[0] = engine;
        params[1] = strategySource;

        engine.setIntOption(199, 1);
        engine.setSubInfoCallBack(new SubInfoSimpleCallBack());

        engine.setStrategySource(strategySource);
        engine.setIntOption(534, 1);
        engine.setIntOption(669, 1);
        engine.setIntOption(33, 1);

        // Sent after configuration so receivers get a ready engine; the returned result is not
        // used, and the engine is returned either way.
        ee.sendEventSyncWithResult("onPreRenderEngineCreated", params);
        return engine;
    }
}
