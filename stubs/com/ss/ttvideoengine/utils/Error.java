// Stand-in for the player SDK's error type (the maker's, not served).
package com.ss.ttvideoengine.utils;

public class Error {
}
