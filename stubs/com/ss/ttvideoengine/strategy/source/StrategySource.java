// Stand-in for the player SDK's strategy source type (the maker's, not served).
package com.ss.ttvideoengine.strategy.source;

public interface StrategySource {
}
