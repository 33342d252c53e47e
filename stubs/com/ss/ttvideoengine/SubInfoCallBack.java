// Stand-in for the player SDK's subtitle callback type (the maker's, not served).
package com.ss.ttvideoengine;

public interface SubInfoCallBack {
}
