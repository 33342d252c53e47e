/*
 * Checks picture-in-picture end to end under Robolectric. setUp binds a spied engine and its own
 * surface to the singleton manager, and open() starts picture-in-picture, then runs the recorded
 * service start by hand as the system would and returns the overlay's root view. The tests drive
 * that view with clicks, taps, drags and pinches and advance the main looper for delayed work.
 * They verify the listener and engine calls and check the window's layout size against the 280x390
 * area.
 */
package com.volcengine.VolcApiEngine.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.ss.ttvideoengine.TTVideoEngine;
import com.volcengine.VolcApiEngine.R;
import com.volcengine.reactnative.veplayer.events.PlayerMultiObserver;
import com.volcengine.reactnative.veplayer.pictureInpicture.PictureInPictureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Runs on Robolectric's default portrait screen of 320x470 px: a window area of 280x390. */
@RunWith(RobolectricTestRunner.class)
public class PictureInPictureTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A spy, so verify can check calls such as play, pause and setSurfaceHolder while the real
   * engine still runs.
   */
  private final TTVideoEngine engine = spy(new TTVideoEngine(app));
  private final SurfaceView ownSurface = new SurfaceView(app);
  private final PictureInPictureManager.Listener listener = mock(PictureInPictureManager.Listener.class);
  private final PictureInPictureManager pip = PictureInPictureManager.getInstance();
  private ServiceController<FloatingWindowService> window;

  @Before
  public void setUp() {
    ShadowSettings.setCanDrawOverlays(true);
    // The helper and the manager are both singletons, so the previous test's window state is
    // destroyed before the player is bound again.
    FloatingWindowHelper.getInstance().destroy();
    pip.setupPlayer(engine, app, "SurfaceView", ownSurface);
    pip.setListener(listener);
  }

  /** Starts picture-in-picture with the permission held; the system then runs the service. */
  private View open() {
    assertTrue(pip.startPictureInPicture());
    // Robolectric only records the service start, so the test builds and starts the service from
    // that intent itself.
    return run(shadowOf(app).getNextStartedService());
  }

  private View run(Intent intent) {
    // startCommand(0, 1) calls onStartCommand with no flags and start id 1; the controller is kept
    // for the later destroy and stop checks.
    window = Robolectric.buildService(FloatingWindowService.class, intent).create().startCommand(0, 1);
    // The root of the surface view is the overlay window view, whose layout params carry its size
    // and position.
    return window.get().getCurrentSurfaceView().getRootView();
  }

  private View openWithRatio(float ratio) {
    // Bypasses the manager and starts the service directly with a ratio and a position of 0,0.
    return run(new Intent(app, FloatingWindowService.class).putExtra("aspect_ratio", ratio)
        .putExtra("x_pos", 0).putExtra("y_pos", 0));
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private static void tap(View view) {
    touch(view, MotionEvent.ACTION_DOWN, 10, 10);
    touch(view, MotionEvent.ACTION_UP, 10, 10);
  }

  private static void idle(int millis) {
    // Advances the paused main looper clock so delayed posts run, such as hiding the controls or
    // the snap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static int[] size(View window) {
    ViewGroup.LayoutParams params = window.getLayoutParams();
    return new int[]{params.width, params.height};
  }

  private ActivityController<FloatingWindowHelper.AssistantActivity> askForPermission() {
    // Without the permission, starting returns false and an assistant activity is launched to ask
    // for it.
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(pip.startPictureInPicture());
    Intent ask = shadowOf(app).getNextStartedActivity();
    assertEquals(FloatingWindowHelper.AssistantActivity.class.getName(), ask.getComponent().getClassName());
    return Robolectric.buildActivity(FloatingWindowHelper.AssistantActivity.class, ask).setup();
  }

  private static void answer(Activity assistant) {
    Intent settings = shadowOf(assistant).getNextStartedActivityForResult().intent;
    // The result is always RESULT_OK; whether the permission counts as granted depends on
    // canDrawOverlays at that moment, and the assistant finishes either way.
    shadowOf(assistant).receiveResult(settings, Activity.RESULT_OK, null);
    assertTrue(assistant.isFinishing());
  }

  @Test
  public void aGrantedPermissionReports4AndOpensTheWindow() {
    Activity assistant = askForPermission().get();
    ShadowSettings.setCanDrawOverlays(true); // the user allows it on the settings screen
    answer(assistant);
    // After a granted answer the overlay service is started.
    assertEquals(FloatingWindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void aRefusedPermissionReports2() {
    answer(askForPermission().get());
    // The permission stayed off, so the listener gets error 2 with no extra data.
    verify(listener).onError(2, null);
  }

  @Test
  public void theOpenWindowTakesThePlayer() {
    open();
    verify(listener).onStartPictureInPicture();
    // The engine now renders into the window's surface rather than its own.
    verify(engine).setSurfaceHolder(window.get().getCurrentSurfaceView().getHolder());
    assertTrue(pip.isPictureInPictureActive());
  }

  @Test
  public void theButtonsReachThePlayerAndCloseGivesItBackItsSurface() {
    View root = open();
    root.findViewById(R.id.play_btn).performClick();
    verify(engine).play();
    root.findViewById(R.id.pause_btn).performClick();
    verify(engine).pause();
    root.findViewById(R.id.close_btn).performClick();
    verify(listener).onClickPictureInPictureCloseBtn(window.get());
    // Two pauses: one from the pause button and one from closing.
    verify(engine, times(2)).pause();
    // Closing stops the service from within.
    assertTrue(shadowOf(window.get()).isStoppedBySelf());

    // Destroying the service is what reports the stop and gives the engine back ownSurface, and
    // forceDraw redraws it there.
    window.destroy();
    verify(listener).onStopPictureInPicture();
    verify(engine).setSurfaceHolder(ownSurface.getHolder());
    verify(engine).forceDraw();
    assertFalse(pip.isPictureInPictureActive());
  }

  @Test
  public void theWindowSizeFollowsTheRatioOr16To9WithinTheMargins() {
    // 16:9 fills the 280 width: 280*9/16 = 157.5, truncated to 157; 9:16 gets half the width, 140,
    // and 140*16/9 = 248.9 gives 248.
    assertEquals("[280, 157]", Arrays.toString(size(openWithRatio(16f / 9f))));
    assertEquals("[140, 248]", Arrays.toString(size(openWithRatio(9f / 16f))));
    window = Robolectric.buildService(FloatingWindowService.class).create();
    // A null intent carries no ratio, so the window falls back to 16:9 at 280x157.
    window.get().onStartCommand(null, 0, 2); // the system restarting the sticky service
    assertEquals("[280, 157]", Arrays.toString(size(window.get().getCurrentSurfaceView().getRootView())));
  }

  @Test
  public void aTapTogglesTheControlsAndADoubleTapResizes() {
    View root = open();
    View controls = root.findViewById(R.id.control_overlay);
    assertEquals(View.GONE, controls.getVisibility());
    tap(root);
    assertEquals(View.VISIBLE, controls.getVisibility());
    verify(listener).onClickPictureInPicture();
    // 3.1 s of idle time is enough for the controls to hide again.
    idle(3100);
    assertEquals(View.GONE, controls.getVisibility());

    tap(root);
    // A tap followed by a second down counts as a double tap and halves the 280x157 window to
    // 140x78, since 140*9/16 = 78.75.
    touch(root, MotionEvent.ACTION_DOWN, 10, 10);
    assertEquals("[140, 78]", Arrays.toString(size(root)));
  }

  @Test
  public void aDragMovesTheWindowAndItSnapsToTheNearerSide() {
    // The 140x248 window starts at 0,0, and the drag moves it 100 px right and 10 px down.
    View root = openWithRatio(9f / 16f);
    touch(root, MotionEvent.ACTION_DOWN, 50, 50);
    touch(root, MotionEvent.ACTION_MOVE, 150, 60);
    touch(root, MotionEvent.ACTION_UP, 150, 60);
    idle(300);
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
    // Nearer the right side after the drag, it snaps there: 160 + 140 = 300, which leaves 20 px of
    // the 320 px screen, the margin implied by the 280 px area.
    assertEquals(160, params.x);
    assertEquals(50, params.y);
  }

  @Test
  public void playerStateAndProgressReachTheWindow() {
    PlayerMultiObserver observer = new PlayerMultiObserver();
    // The observer watches the engine and is handed to the manager so that state and progress
    // reach the window.
    observer.setupPlayer(engine);
    pip.setPlayerObserver(observer);
    View root = open();
    // A tap shows the controls, so the buttons' visibility can be checked.
    tap(root);

    engine.play();
    // An idle of zero still runs the posts already queued on the main looper.
    idle(0);
    assertEquals(View.GONE, root.findViewById(R.id.play_btn).getVisibility());
    assertEquals(View.VISIBLE, root.findViewById(R.id.pause_btn).getVisibility());
    assertEquals(View.VISIBLE, root.findViewById(R.id.progress_container).getVisibility());
    FloatingWindowHelper.getInstance().updateProgress(30, 120);
    idle(0);
    // 30 of 120 is 25 percent.
    assertEquals(25, ((ProgressBar) root.findViewById(R.id.progress_bar)).getProgress());
  }

  @Test
  public void theOpenAppButtonRestoresTheAppInFront() {
    open().findViewById(R.id.new_window_btn).performClick();
    verify(listener).onClickPictureInPictureRestoreBtn(window.get());
    // With the app in front, restore only stops the service.
    assertTrue(shadowOf(window.get()).isStoppedBySelf());
  }

  @Test
  public void theOpenAppButtonLaunchesAnAppInTheBackgroundAndItsStopBroadcastEndsTheWindow() {
    // An empty process list makes the app count as not in front, so restore launches its launcher
    // activity instead.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    ComponentName main = new ComponentName(app, Activity.class);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

    open().findViewById(R.id.new_window_btn).performClick();
    assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    assertFalse(pip.isPictureInPictureActive());
    // Here the service keeps running until ACTION_STOP_PIP_SERVICE is broadcast, though the
    // manager already reports inactive.
    assertFalse(shadowOf(window.get()).isStoppedBySelf());
    app.sendBroadcast(new Intent(FloatingWindowService.ACTION_STOP_PIP_SERVICE));
    idle(0);
    assertTrue(shadowOf(window.get()).isStoppedBySelf());
  }

  @Test
  public void aViewOfAnotherKindIsRefused() {
    // Binding a TextureView kind throws rather than being stored.
    assertThrows(IllegalArgumentException.class, () -> pip.setupPlayer(engine, app, "TextureView", ownSurface));
  }

  @Test
  public void startingAgainWhileOpenMovesThePlayerBackToTheWindow() {
    open();
    assertTrue(pip.startPictureInPicture());
    verify(engine, times(2)).setSurfaceHolder(window.get().getCurrentSurfaceView().getHolder());
    // No second service is started; only the surface is bound again, hence two setSurfaceHolder
    // calls.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void openingAnOpenWindowAppliesANewRatioOrReports3() {
    View root = open();
    Map<String, Object> extra = new HashMap<>();
    FloatingWindowHelper helper = FloatingWindowHelper.getInstance();
    // 1.7777778f is 16/9 as a float, the open window's ratio, so the request reports error 3 with
    // the same extra map.
    helper.openFloatingWindow(app, new IFloatingWindowHelper.Config(1.7777778f, 0, 0), extra);
    verify(listener).onError(3, extra);
    // A different ratio resizes the open window to 140x248 and reports the start again.
    helper.openFloatingWindow(app, new IFloatingWindowHelper.Config(9f / 16f, 0, 0), extra);
    idle(0);
    verify(listener, times(2)).onStartPictureInPicture();
    assertEquals("[140, 248]", Arrays.toString(size(root)));
  }

  private static void pinch(View view, int action, float spread) {
    MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    fingers[1].id = 1;
    // Both fingers sit at y 10, and the second finger is spread px to the right of the first,
    // which is at x 10.
    at[0].x = at[0].y = at[1].y = 10;
    at[1].x = 10 + spread;
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void aPinchResizesTheWindowNoSmallerThanItsMinimum() {
    View root = openWithRatio(16f / 9f);
    touch(root, MotionEvent.ACTION_DOWN, 10, 10);
    // Pointer index 1 is shifted into the action, so this is the second finger going down.
    pinch(root, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
    pinch(root, MotionEvent.ACTION_MOVE, 50);
    // The spread halves from 100 to 50, yet the window stops at 231x129, still 16:9 (231*9/16 =
    // 129.9, truncated), instead of halving to 140x78.
    assertEquals("[231, 129]", Arrays.toString(size(root)));
  }
}
