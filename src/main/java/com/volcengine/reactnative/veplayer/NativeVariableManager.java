package com.volcengine.reactnative.veplayer;

import android.content.Context;

import com.volcengine.VolcApiEngine.runtime.MessageSender;

/**
 * Keeps the native values that JS cannot hand over itself, so requests can name them by ref.
 */
public class NativeVariableManager {
  public static void init(MessageSender msgClient, Context context) {
    msgClient.putObject("context", context);
  }
}
