package com.volcengine.VolcApiEngine.runtime;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Util {
    /**
     * Objects of these classes go to JS as a JSON object of their public fields instead of a ref.
     */
    public static final Set<Class<?>> JsonAbleClass = new CopyOnWriteArraySet<>();
}
