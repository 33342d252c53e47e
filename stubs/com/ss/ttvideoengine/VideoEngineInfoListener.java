// Stand-in for the player SDK's engine info listener (the maker's, not served).
package com.ss.ttvideoengine;

public interface VideoEngineInfoListener {
    void onVideoEngineInfos(VideoEngineInfos infos);
}
