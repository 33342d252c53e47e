package com.volcengine.VolcApiEngine.view;

import android.view.View;

/**
 * The props and commands a view manager of a bridge-reachable view handles. T is bound to View
 * because the bridge methods javac makes for an implementation carry its @ReactProp annotations,
 * and React Native takes a prop setter only if its first parameter is a View.
 */
public interface VolcViewManagerInterface<T extends View> {
    void setViewId(T view, String viewId);

    void setKind(T view, String kind);

    void setVisible(T view, Boolean visible);
}
