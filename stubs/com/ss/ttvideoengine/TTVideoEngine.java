// Stand-in for the player SDK's engine (the maker's, not served): keeps what it is given and
// reports play/pause as state changes. It decodes nothing, so size, duration and position stay 0.
package com.ss.ttvideoengine;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.ttvideoengine.strategy.source.StrategySource;

import java.util.HashMap;
import java.util.Map;

public class TTVideoEngine {
    private final Context context;
    private final Map<Integer, Integer> intOptions = new HashMap<>();
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private SubInfoCallBack subInfoCallBack;
    private StrategySource strategySource;
    private VideoEngineCallback videoEngineCallback;
    private VideoEngineInfoListener videoEngineInfoListener;
    private VideoInfoListener videoInfoListener;
    private int playbackState = 0;

    public TTVideoEngine(Context context) {
        this.context = context;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void forceDraw() {
    }

    public void setIntOption(int key, int value) {
        intOptions.put(key, value);
    }

    public void setSubInfoCallBack(SubInfoCallBack subInfoCallBack) {
        this.subInfoCallBack = subInfoCallBack;
    }

    public void setStrategySource(StrategySource strategySource) {
        this.strategySource = strategySource;
    }

    public void setVideoEngineCallback(VideoEngineCallback videoEngineCallback) {
        this.videoEngineCallback = videoEngineCallback;
    }

    public void setVideoEngineInfoListener(VideoEngineInfoListener videoEngineInfoListener) {
        this.videoEngineInfoListener = videoEngineInfoListener;
    }

    public void setVideoInfoListener(VideoInfoListener videoInfoListener) {
        this.videoInfoListener = videoInfoListener;
    }

    public void play() {
        setPlaybackState(1);
    }

    public void pause() {
        setPlaybackState(2);
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        if (videoEngineCallback != null) {
            videoEngineCallback.onPlaybackStateChanged(this, state);
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentPlaybackTime() {
        return 0;
    }
}
