/*
 * Base of the React Native module; it keeps the ReactApplicationContext it was built with for
 * subclasses to use.
 */
package com.volcengine.reactnative.veplayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

abstract class VeplayerModuleSpec extends ReactContextBaseJavaModule {
  protected final ReactApplicationContext context;

  VeplayerModuleSpec(ReactApplicationContext context) {
    super(context);
    this.context = context;
  }
}
