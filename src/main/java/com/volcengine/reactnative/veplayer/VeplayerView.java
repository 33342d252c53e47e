/*
 * FrameLayout hosting a SurfaceView or TextureView child that a TTVideoEngine renders into,
 * registered in VolcViewManager under an id supplied from JavaScript. Two props drive it:
 * setViewId registers the view and setViewKind creates the child. A "load" event goes to
 * JavaScript once both have happened and the surface is ready. For a TextureView, readiness waits
 * for the SurfaceTexture callback, which also hands a Surface to any engine already attached
 * through setPlayerEngine. Attach and detach re-register and unregister the id, so a detached view
 * drops out of lookups until it is attached again.
 */
package com.volcengine.reactnative.veplayer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ss.ttvideoengine.TTVideoEngine;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

public class VeplayerView extends FrameLayout {

  public String viewId;
  /**
   * Set on the first setViewId and never cleared, so a later id change does not send load again.
   */
  private boolean hasRegister = false;

  public String viewKind;
  /**
   * True once the child can render: at once for a SurfaceView, on texture availability for a
   * TextureView.
   */
  private boolean hasLoad = false;

  private final ThemedReactContext themedReactContext;
  /**
   * Stored from the availability callback and read by VePlayerHelper when binding an engine; stays
   * null until the texture is available.
   */
  private SurfaceTexture surfaceTexture = null;

  public View subView;

  private TTVideoEngine ttVideoEngine = null;

  public VeplayerView(ThemedReactContext context) {
    super(context);
    this.themedReactContext = context;
  }

  public void setViewId(String viewId) {
    // Changing the id unregisters the old one, so the old key no longer resolves to this view.
    if (this.viewId != null && !this.viewId.equals(viewId)) {
      VolcViewManager.removeViewById(this.viewId);
    }
    this.viewId = viewId;
    VolcViewManager.putViewById(viewId, this);
    // The first registration sends load if the kind already loaded.
    if (!hasRegister) {
      hasRegister = true;
      emitOnLoad();
    }
  }

  public void setPlayerEngine(TTVideoEngine ttVideoEngine) {
    this.ttVideoEngine = ttVideoEngine;
  }

  public void setViewKind(String viewKind) {
    this.viewKind = viewKind;
    // Each call replaces the child. An unknown kind adds none and never fires load.
    this.removeView(this.subView);
    switch (viewKind) {
      case "SurfaceView":
        SurfaceView surfaceView = new SurfaceView(this.themedReactContext.getReactApplicationContext());
        this.addView(surfaceView);
        this.subView = surfaceView;
        hasLoad = true;
        emitOnLoad();
        break;
      case "TextureView":
        TextureView textureView = new TextureView(this.themedReactContext.getReactApplicationContext());
        this.subView = textureView;
        this.addView(textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
          @Override
          public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            // The texture may become available after the engine was bound, so the surface is set
            // here too; if no engine is attached yet, a later bind reads the stored texture
            // instead.
            if (VeplayerView.this.ttVideoEngine != null) {
              VeplayerView.this.ttVideoEngine.setSurface(new Surface(surface));
            }
            VeplayerView.this.setSurfaceTexture(surface);
            hasLoad = true;
            emitOnLoad();
          }

          @Override
          public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

          }

          @Override
          public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true tells TextureView to release the SurfaceTexture itself; the stored
            // reference is kept, and binding checks isReleased on newer API levels.
            return true;
          }

          @Override
          public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

          }
        });
        break;
    }
  }

  /**
   * Removes and re-adds the current child on a later UI pass to force a fresh layout and draw; a
   * view with no child of either kind is left as it is.
   */
  public void resetSubView() {
    if (this.subView instanceof SurfaceView) {
      SurfaceView surface = (SurfaceView) this.subView;
      post(new Runnable() {
        @Override
        public void run() {
          VeplayerView.this.removeView(surface);
          VeplayerView.this.addView(surface);
          surface.requestLayout();
          surface.invalidate();
        }
      });
    } else if (this.subView instanceof TextureView) {
      TextureView texture = (TextureView) this.subView;
      post(new Runnable() {
        @Override
        public void run() {
          VeplayerView.this.removeView(texture);
          VeplayerView.this.addView(texture);
          texture.requestLayout();
          texture.invalidate();
        }
      });
    }
  }


  public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
    this.surfaceTexture = surfaceTexture;
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  public void emitOnLoad() {
    // Needs both flags, so it fires from whichever of setViewId and loading comes last.
    if (hasLoad && hasRegister) {
      WritableMap map = Arguments.createMap();
      ReactContext reactContext = (ReactContext) this.getContext();
      // The event is sent to the React view tag from getId under the name "load", which the view
      // manager maps to onPlayerViewLoad; the payload map is empty.
      reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "load", map);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (this.viewId != null) {
      VolcViewManager.putViewById(this.viewId, this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (this.viewId != null) {
      VolcViewManager.removeViewById(this.viewId);
    }
  }
}
