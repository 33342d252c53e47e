/*
 * Checks VeplayerView as React Native builds it through VeplayerViewManager. The viewId prop
 * registers the view with VolcViewManager, and the kind prop picks the SurfaceView or TextureView
 * that becomes subView. When both are set, one load event goes to JS, and JsHost records it as
 * "load" and the view's tag; a TextureView holds it back until its texture exists. Other tests
 * cover registration across id changes and window attach and detach, visibility, and how
 * VePlayerHelper binds an engine to each kind of subView.
 */
package com.volcengine.reactnative.veplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.ss.ttvideoengine.TTVideoEngine;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VeplayerViewTest {
  private JsHost js;
  private VeplayerViewManager manager;

  @Before
  public void setUp() {
    js = new JsHost();
    manager = js.viewManager();
  }

  @Test
  public void viewIdAndSurfaceKindRegisterTheViewAndSendLoad() {
    // JsHost.view gives the view the next tag, then applies viewId and kind as props.
    VeplayerView view = js.view(manager, "v1", "SurfaceView");
    assertSame(view, VolcViewManager.getViewById("v1"));
    assertTrue(view.subView instanceof SurfaceView);
    assertEquals(Collections.singletonList("load " + view.getId()), js.received);
    // The manager maps the native load event to the bubbling JS prop onPlayerViewLoad.
    Map<?, ?> load = (Map<?, ?>) manager.getExportedCustomBubblingEventTypeConstants().get("load");
    assertEquals("onPlayerViewLoad", ((Map<?, ?>) load.get("phasedRegistrationNames")).get("bubbled"));
  }

  @Test
  public void theKindBeforeTheIdStillSendsLoad() {
    VeplayerView view = manager.createViewInstance(js.themedContext);
    // Setting kind before viewId still sends exactly one load, so prop order does not matter.
    manager.setKind(view, "SurfaceView");
    manager.setViewId(view, "v1");
    assertEquals(Collections.singletonList("load " + view.getId()), js.received);
  }

  @Test
  public void aNewIdOrADetachUnregistersTheView() {
    VeplayerView view = js.view(manager, "v1", "TextureView");
    // A new viewId moves the registration: v1 is gone and v2 is present.
    manager.setViewId(view, "v2");
    assertFalse(VePlayerHelper.viewHasRegister("v1"));
    assertTrue(VePlayerHelper.viewHasRegister("v2"));

    // The view is unregistered by hand here, so the lookup after attaching shows that attaching to
    // a window registers it again under its current id.
    VolcViewManager.removeViewById("v2");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    root.addView(view);
    assertSame(view, VolcViewManager.getViewById("v2"));
    // Detaching from the window removes the registration.
    root.removeView(view);
    assertNull(VolcViewManager.getViewById("v2"));
  }

  @Test
  public void setVisibleShowsAndHidesTheView() {
    VeplayerView view = js.view(manager, "v1", "SurfaceView");
    manager.setVisible(view, false);
    // false gives INVISIBLE, which keeps the view's space, rather than GONE.
    assertEquals(View.INVISIBLE, view.getVisibility());
    manager.setVisible(view, true);
    assertEquals(View.VISIBLE, view.getVisibility());
  }

  @Test
  public void engineBindViewPutsTheEngineOnTheSurfaceViewsHolder() {
    VeplayerView view = js.view(manager, "v1", "SurfaceView");
    // The engine is a spy, so the calls that engineBindView makes on it can be verified.
    TTVideoEngine engine = spy(new TTVideoEngine(js.context));
    VePlayerHelper.engineBindView(engine, view.subView);
    // For a SurfaceView, binding hands the engine the view's SurfaceHolder.
    verify(engine).setSurfaceHolder(((SurfaceView) view.subView).getHolder());
  }

  @Test
  public void aTextureViewTakesTheEngineOnlyOnceItsTextureIsAvailable() {
    VeplayerView view = js.view(manager, "v1", "TextureView");
    // No load yet, because a TextureView waits for its texture before telling JS.
    assertTrue(js.received.isEmpty());
    TTVideoEngine engine = spy(new TTVideoEngine(js.context));
    // Binding before the texture exists throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> VePlayerHelper.engineBindView(engine, view.subView));

    ((TextureView) view.subView).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 9);
    // When the texture arrives through the view's own listener, the engine still gets a Surface
    // despite the bind that threw above, and only then is load sent.
    verify(engine).setSurface(any());
    assertEquals(Collections.singletonList("load " + view.getId()), js.received);
  }
}
