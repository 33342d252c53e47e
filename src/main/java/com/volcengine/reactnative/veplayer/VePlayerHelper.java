/*
 * Binds a TTVideoEngine to the native view that hosts a player, and keeps a static registry of
 * engines keyed by player id. engineBindView takes the child view and climbs to its VeplayerView
 * parent. It records the engine there, then gives the engine a SurfaceHolder or a Surface
 * depending on the parent's kind. The player map is one plain HashMap shared by every caller
 * through the static setPlayer, getPlayer and removePlayer.
 */
package com.volcengine.reactnative.veplayer;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.ss.ttvideoengine.TTVideoEngine;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.util.HashMap;

public class VePlayerHelper {

  private static final String TAG = "VePlayerHelper";

  /**
   * Putting the same id twice replaces the earlier engine; getPlayer returns null for an id never
   * set or already removed.
   */
  private static final HashMap<String, TTVideoEngine> playerMap = new HashMap<>();

  /**
   * The view passed is the child SurfaceView or TextureView, and its parent must be a
   * VeplayerView; null or non-View input returns without binding anything.
   */
  public static void engineBindView(TTVideoEngine ttVideoEngine, Object view) {
    if (view == null) return;
    if (!(view instanceof View)) {
        return;
    }
    View subView = (View) view;

    VeplayerView veplayerView = (VeplayerView) subView.getParent();
      // Recording the engine on the view lets its TextureView listener set a Surface later, if the
      // texture becomes available after this call.
      veplayerView.setPlayerEngine(ttVideoEngine);

    // Any kind other than these two cases is recorded on the view but gets no surface.
    switch (veplayerView.viewKind) {
      case "SurfaceView":
          // Set SurfaceHolder for engine
          SurfaceView surfaceView = (SurfaceView) veplayerView.subView;
          ttVideoEngine.setSurfaceHolder(surfaceView.getHolder());
          break;
      case "TextureView":
          // Validate TextureView state before setting surface
          if (veplayerView.subView instanceof TextureView) {
            TextureView textureView = (TextureView) veplayerView.subView;
            if (!textureView.isAvailable()) {
                String errorMsg = "TextureView is not available, cannot set surface";
                Log.e(TAG, errorMsg);
                throw new IllegalStateException(errorMsg);
            }
          }
          
          // Safely retrieve SurfaceTexture for engine
          SurfaceTexture surfaceTexture = veplayerView.getSurfaceTexture();
          if (surfaceTexture == null) {
            String errorMsg = "SurfaceTexture is null, cannot set surface";
            Log.e(TAG, errorMsg);
            throw new IllegalStateException(errorMsg);
          }
          
          // Check if SurfaceTexture is still valid (not released)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && surfaceTexture.isReleased()) {
            String errorMsg = "SurfaceTexture is released, cannot set surface";
            Log.e(TAG, errorMsg);
            throw new IllegalStateException(errorMsg);
          }
          
          // Safely set Surface for engine
          Surface surface = new Surface(surfaceTexture);
          try {
            ttVideoEngine.setSurface(surface);
          } catch (Exception e) {
            Log.w(TAG, "Failed to setSurface for ttVideoEngine: " + e.getMessage());
          }
          break;
    }
  }

  /**
   * True while a view with this id is registered; VeplayerView registers in setViewId and on
   * attach, and unregisters on detach or when its id changes.
   */
  public static boolean viewHasRegister(String viewId) {
    return VolcViewManager.getViewById(viewId) != null;
  }

  public static void setPlayer(String playerId, TTVideoEngine ttVideoEngine) {
    playerMap.put(playerId, ttVideoEngine);
  }

  public static void removePlayer(String playerId) {
    playerMap.remove(playerId);
  }

  public static TTVideoEngine getPlayer(String playerId) {
    return playerMap.get(playerId);
  }
}
