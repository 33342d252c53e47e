package com.volcengine.VolcApiEngine.view;

import java.util.HashMap;

/**
 * Views registered by id, so that JS can reach them through the bridge. Static and not
 * synchronized.
 */
public class VolcViewManager {
    private static final HashMap<String, Object> views = new HashMap<>();

    public static void putViewById(String viewId, Object view) {
        views.put(viewId, view);
    }

    public static Object getViewById(String viewId) {
        return views.get(viewId);
    }

    public static void removeViewById(String viewId) {
        views.remove(viewId);
    }
}
