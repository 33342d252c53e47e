// Stand-in for the player SDK's engine info data (the maker's, not served).
package com.ss.ttvideoengine;

public class VideoEngineInfos {
}
