// Stand-in for the player SDK's video model (the maker's, not served).
package com.ss.ttvideoengine.model;

public class VideoModel {
}
