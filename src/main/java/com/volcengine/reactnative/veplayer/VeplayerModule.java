/*
 * React Native bridge module that forwards JSON API calls from JavaScript to a lazily created
 * VolcApiEngine and relays the engine's events back. Both call paths first make sure the engine
 * exists. callApiSync answers on the calling thread, while callApi posts the work to the main
 * thread and returns the result through the callback. Engine events arrive through OnEvent and are
 * emitted to JavaScript under one event name, carrying the event's name and data.
 */
package com.volcengine.reactnative.veplayer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ss.ttvideoengine.TTVideoEngine;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;
import com.volcengine.reactnative.veplayer.events.ClassHelper;

@ReactModule(name = "VeplayerModule")
public class VeplayerModule extends VeplayerModuleSpec implements IEventReceiver {

  /**
   * Static and overwritten by each module constructed, so it holds the context of the latest
   * instance.
   */
  public static ReactApplicationContext reactApplicationContext;
  VolcApiEngine apiEngine = null;
  private int listenerCount = 0;

  VeplayerModule(ReactApplicationContext context) {
    super(context);
    reactApplicationContext = context;
  }

  @Override
  @NonNull
  public String getName() {
    return "VeplayerModule";
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean newApiEngine() {
    // Only the first call, or the first after destroyIns, builds the engine and runs both init
    // steps; later calls return false and do nothing.
    if (apiEngine == null) {
      apiEngine = new VolcApiEngine(this.context, this);
      NativeVariableManager.init(apiEngine.msgClient, this.context);//用来向 native api 传 js 中定义的变量
      ClassHelper.init();
      return true;
    }
    return false;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String callApiSync(ReadableMap params) {
    try {
      newApiEngine();
      // The payload is read from the "params" key as a JSON string and passed unchanged to the
      // engine.
      String contentJson = params.getString("params");
      return apiEngine.callApi(contentJson);
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure is printed and rethrown wrapped, so the synchronous JavaScript call sees an
      // error instead of a result.
      throw new RuntimeException(e);
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = false)
  public void callApi(ReadableMap params, Callback callback) {
    try {
      newApiEngine();
      String content = params.getString("params");
      // The engine call runs on the main looper; failures before or inside the posted task are
      // only printed, and then the callback is never invoked.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(() -> {
        try {
          apiEngine.callApi(content, r -> {
            callback.invoke(r.toJsonString());
          });
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void destroyIns() {
    // Dropping the reference makes the next API call build a fresh engine and run the init steps
    // again.
    apiEngine = null;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void test(ReadableMap params) {
    new TTVideoEngine(null);
  }


  @ReactMethod
  public void addListener(String eventName) {
    listenerCount++;
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    listenerCount -= count;
  }

  private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap args) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, args);
  }

  @Override
  public void OnEvent(String name, String data) {
    // JavaScript receives, on "VeplayerModule:onEvent", a map such as {event: name, data: data},
    // with data left as the string the engine supplied.
    WritableMap params = Arguments.createMap();
    params.putString("event", name);
    params.putString("data", data);
    //通过RCTDeviceEventEmitter传递给jsi
    this.context
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("VeplayerModule:onEvent", params);
  }
}
