// Stand-in for the player SDK's plain subtitle callback (the maker's, not served).
package com.ss.ttvideoengine;

public class SubInfoSimpleCallBack implements SubInfoCallBack {
}
