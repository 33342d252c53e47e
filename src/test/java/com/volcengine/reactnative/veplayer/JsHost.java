package com.volcengine.reactnative.veplayer;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Host part: a React Native app over the Robolectric application whose JS side records what is
 * sent to it, as "name payload" lines.
 */
public class JsHost {
  public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  public final ThemedReactContext themedContext;
  public final List<String> received = new ArrayList<>();
  public final VeplayerPackage veplayerPackage = new VeplayerPackage();
  public final VeplayerModule module;
  private int lastTag = 0;

  public JsHost() {
    MessageQueueThread thread = mock(MessageQueueThread.class);
    doAnswer(call -> {
      ((Runnable) call.getArgument(0)).run();
      return true;
    }).when(thread).runOnQueue(any());
    ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
    when(queues.getUIQueueThread()).thenReturn(thread);
    when(queues.getNativeModulesQueueThread()).thenReturn(thread);
    when(queues.getJSQueueThread()).thenReturn(thread);

    RCTDeviceEventEmitter deviceEmitter = mock(RCTDeviceEventEmitter.class);
    doAnswer(call -> received.add(call.getArgument(0) + " " + call.getArgument(1)))
        .when(deviceEmitter).emit(any(), any());
    RCTEventEmitter viewEmitter = mock(RCTEventEmitter.class);
    doAnswer(call -> received.add(call.getArgument(1) + " " + call.getArgument(0)))
        .when(viewEmitter).receiveEvent(any(int.class), any(), any());

    CatalystInstance instance = mock(CatalystInstance.class);
    when(instance.getReactQueueConfiguration()).thenReturn(queues);
    when(instance.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(deviceEmitter);
    when(instance.getJSModule(RCTEventEmitter.class)).thenReturn(viewEmitter);
    context.initializeWithInstance(instance);
    themedContext = new ThemedReactContext(context, context, null, -1);
    module = (VeplayerModule) veplayerPackage.createNativeModules(context).get(0);
  }

  /** Runs a request as JS does, with callApiSync, and answers the reply's result. */
  public Object call(String json) throws JSONException {
    return new JSONObject(module.callApiSync(request(json))).get("result");
  }

  /** Runs a request whose result is kept by the bridge and answers its ref. */
  public String ref(String json) throws JSONException {
    return ((JSONObject) call(json)).getString("ref");
  }

  public VeplayerViewManager viewManager() {
    return (VeplayerViewManager) veplayerPackage.createViewManagers(context).get(0);
  }

  /**
   * A view as React Native makes it for {@code <VeplayerView viewId={id} kind={kind}/>}: a tag,
   * then the props through their @ReactProp setters.
   */
  public VeplayerView view(VeplayerViewManager manager, String viewId, String kind) {
    VeplayerView view = manager.createViewInstance(themedContext);
    view.setId(++lastTag);
    ReactStylesDiffMap props = new ReactStylesDiffMap(JavaOnlyMap.of("viewId", viewId, "kind", kind));
    ViewManagerPropertyUpdater.updateProps(manager, view, props);
    return view;
  }

  /** The argument JS hands callApiSync and callApi. */
  public static JavaOnlyMap request(String json) {
    return JavaOnlyMap.of("params", json);
  }
}
