/*
 * Exposes VeplayerView to React Native as "VeplayerView". It maps the viewId and kind props onto
 * the view and exports the view's "load" event as the bubbling onPlayerViewLoad handler. It also
 * implements the VolcViewManagerInterface calls that set ids, kinds and visibility.
 */
package com.volcengine.reactnative.veplayer;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.volcengine.VolcApiEngine.view.VolcViewManagerInterface;

import java.util.Map;

public class VeplayerViewManager extends SimpleViewManager<VeplayerView> implements VolcViewManagerInterface<VeplayerView> {
  
  public static final String NAME = "VeplayerView";
  private ThemedReactContext context;
  
  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @NonNull
  @Override
  public VeplayerView createViewInstance(@NonNull ThemedReactContext reactContext) {
    this.context = reactContext;
    return new VeplayerView(reactContext);
  }

  @Override
  @ReactProp(name = "viewId")
  public void setViewId(VeplayerView veplayerView, String viewId) {
    veplayerView.setViewId(viewId);
  }

  @Override
  @ReactProp(name = "kind")
  public void setKind(VeplayerView veplayerView, String kind) {
    // Setting kind again replaces the view's child.
    veplayerView.setViewKind(kind);
  }

  @ReactMethod
  @Override
  public void setVisible(VeplayerView veplayerView, Boolean visible) {
    // INVISIBLE keeps the view's layout space, so hiding the player does not reflow the React
    // views around it.
    if (visible) {
      veplayerView.setVisibility(View.VISIBLE);
    } else {
      veplayerView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  @Nullable
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Only "load" is exported; components receive the event sent by emitOnLoad through the
    // onPlayerViewLoad prop.
    return MapBuilder.builder()
            .put("load",
                    MapBuilder.of(
                            "phasedRegistrationNames",
                            MapBuilder.of("bubbled", "onPlayerViewLoad")))
            .build();
  }
}
