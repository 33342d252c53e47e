/*
 * Fans one TTVideoEngine's callbacks out to any number of keyed observers. setupPlayer installs
 * this object as the engine's VideoEngineCallback, VideoEngineInfoListener and VideoInfoListener.
 * Each incoming event is then replayed to every observer in the matching map, with each call moved
 * to the main thread. One key can hold an entry in all three maps, so a single removeObserver call
 * detaches a caller everywhere. The maps are concurrent, so observers can be added or removed from
 * any thread, even while an event is being dispatched.
 */
package com.volcengine.reactnative.veplayer.events;

import android.os.Handler;
import android.os.Looper;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.VideoEngineCallback;
import com.ss.ttvideoengine.VideoEngineInfoListener;
import com.ss.ttvideoengine.VideoEngineInfos;
import com.ss.ttvideoengine.VideoInfoListener;
import com.ss.ttvideoengine.model.VideoModel;

import java.util.concurrent.ConcurrentHashMap;

public class PlayerMultiObserver implements VideoEngineCallback, VideoEngineInfoListener, VideoInfoListener {

    /**
     * Keyed by a caller-chosen name; putting an existing key replaces that caller's earlier
     * observer.
     */
    private final ConcurrentHashMap<String, VideoEngineCallback> callbackObservers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, VideoEngineInfoListener> infoObservers = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, VideoInfoListener> videoInfoObservers = new ConcurrentHashMap<>();

    private TTVideoEngine player;

    /**
     * Replaces the engine's three listener slots with this object, so registered observers hear
     * events only after this call.
     */
    public void setupPlayer(TTVideoEngine player) {
        this.player = player;
        player.setVideoEngineCallback(this);
        player.setVideoEngineInfoListener(this);
        player.setVideoInfoListener(this);
    }

    public void addObserverForCallback(String key, VideoEngineCallback observer) {
        callbackObservers.put(key, observer);
    }

    public void addObserverForInfo(String key, VideoEngineInfoListener observer) {
        infoObservers.put(key, observer);
    }

    public void addObserverForVideoInfo(String key, VideoInfoListener observer) {
        videoInfoObservers.put(key, observer);
    }

    /**
     * Removes the key from all three maps; a key that is absent from a map is ignored.
     */
    public void removeObserver(String key) {
        callbackObservers.remove(key);
        infoObservers.remove(key);
        videoInfoObservers.remove(key);
    }

    /**
     * Leaves the engine's listeners pointing at this object, so events keep arriving but reach no
     * one until observers are added again.
     */
    public void clearObservers() {
        callbackObservers.clear();
        infoObservers.clear();
        videoInfoObservers.clear();
    }

    // VideoEngineCallback

    @Override
    public void onPlaybackStateChanged(TTVideoEngine engine, int playbackState) {
        // Each observer gets its own posted task; an observer removed after its task was posted
        // still receives that event.
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onPlaybackStateChanged(engine, playbackState));
        }
    }

    @Override
    public void onLoadStateChanged(TTVideoEngine engine, int loadState) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onLoadStateChanged(engine, loadState));
        }
    }

    @Override
    public void onVideoSizeChanged(TTVideoEngine engine, int width, int height) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onVideoSizeChanged(engine, width, height));
        }
    }

    @Override
    public void onBufferingUpdate(TTVideoEngine engine, int percent) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onBufferingUpdate(engine, percent));
        }
    }

    @Override
    public void onPrepare(TTVideoEngine engine) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onPrepare(engine));
        }
    }

    @Override
    public void onPrepared(TTVideoEngine engine) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onPrepared(engine));
        }
    }

    @Override
    public void onRenderStart(TTVideoEngine engine) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onRenderStart(engine));
        }
    }

    @Override
    public void onReadyForDisplay(TTVideoEngine engine) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onReadyForDisplay(engine));
        }
    }

    @Override
    public void onCompletion(TTVideoEngine engine) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onCompletion(engine));
        }
    }

    @Override
    public void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int currentPlaybackTime) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onCurrentPlaybackTimeUpdate(engine, currentPlaybackTime));
        }
    }

    @Override
    public void onError(com.ss.ttvideoengine.utils.Error error) {
        for (VideoEngineCallback observer : callbackObservers.values()) {
            postToMainThread(() -> observer.onError(error));
        }
    }

    // VideoEngineInfoListener
    @Override
    public void onVideoEngineInfos(VideoEngineInfos infoSync) {
        // Engine info snapshots go only to observers added with addObserverForInfo.
        for (VideoEngineInfoListener observer : infoObservers.values()) {
            postToMainThread(() -> observer.onVideoEngineInfos(infoSync));
        }

    }

    // VideoInfoListener

    @Override
    public boolean onFetchedVideoInfo(VideoModel videoModel) {
        // Observer return values are discarded whether the calls run inline or posted, and false
        // is returned regardless.
        for (VideoInfoListener observer : videoInfoObservers.values()) {
            postToMainThread(() -> observer.onFetchedVideoInfo(videoModel));
        }
        return false;
    }

    /**
     * On the main thread the task runs inline, before the engine callback returns; from any other
     * thread it is queued on a new main-looper Handler, so tasks posted from one thread keep their
     * order but run later.
     */
    private void postToMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
