/*
 * Drives the bridge the way JS would: the view is rendered through the view manager, then each
 * JSON request goes through js.module.callApiSync, and the ref ids read from replies are spliced
 * into later requests, so an engine, the registered view and its surface end up bound together.
 * Picture-in-picture is then started and stopped, with the service run and destroyed by hand as
 * Android would, and the overlay state is printed on each side.
 */
package com.volcengine.reactnative.veplayer;

import static org.robolectric.Shadows.shadowOf;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The README's example, run under Robolectric: an app registers VeplayerPackage and renders
 * {@code <VeplayerView viewId="player1" kind="SurfaceView"/>}, then JS makes its calls. Each
 * request, its reply and each event JS receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
  private final JsHost js = new JsHost();
  /**
   * Index of the first event in js.received not yet printed, so each event is printed once however
   * many requests run.
   */
  private int printed = 0;

  private void printEvents() {
    for (; printed < js.received.size(); printed++) {
      System.out.println("JS event: " + js.received.get(printed));
    }
  }

  private String say(String request) throws Exception {
    System.out.println("JS  -> " + request);
    String reply = js.module.callApiSync(JsHost.request(request));
    System.out.println("    <- " + reply);
    printEvents();
    // Keeps only the id of the reply's ref, e.g. {"result":{"ref":"3"}} gives 3; a reply without a
    // ref does not match, so replaceAll returns it whole.
    return reply.replaceAll(".*\"ref\":\"(\\w+)\".*", "$1");
  }

  @Test
  public void run() throws Exception {
    // Rendered first because the getViewById request below looks the view up by the id player1.
    js.view(js.viewManager(), "player1", "SurfaceView");
    printEvents();
    System.out.println("newApiEngine -> " + js.module.newApiEngine());
    // {"ref":"context"} names the Android context kept under the fixed id context.
    String engine = say("{\"type\":\"new\",\"class\":\"com.ss.ttvideoengine.TTVideoEngine\",\"args\":[{\"ref\":\"context\"}]}");
    String view = say("{\"type\":\"static\",\"class\":\"com.volcengine.VolcApiEngine.view.VolcViewManager\","
        + "\"method\":\"getViewById\",\"args\":[\"player1\"]}");
    // A get request reads the public field subView by reflection and hands it back under a new
    // ref.
    String surface = say("{\"type\":\"get\",\"ref\":\"" + view + "\",\"field\":\"subView\"}");
    say("{\"type\":\"static\",\"class\":\"com.volcengine.reactnative.veplayer.VePlayerHelper\",\"method\":\"engineBindView\","
        + "\"args\":[{\"ref\":\"" + engine + "\"},{\"ref\":\"" + surface + "\"}]}");
    // The callback object becomes a listener whose events arrive tagged with the id player1, with
    // onPlaybackStateChanged as the event JS listens for.
    say("{\"type\":\"call\",\"ref\":\"" + engine + "\",\"method\":\"setVideoEngineCallback\","
        + "\"args\":[{\"callback\":\"player1\",\"events\":[\"onPlaybackStateChanged\"]}]}");
    say("{\"type\":\"call\",\"ref\":\"" + engine + "\",\"method\":\"play\"}");

    ShadowSettings.setCanDrawOverlays(true); // the user has allowed the overlay window
    String pip = say("{\"type\":\"static\",\"class\":\"com.volcengine.reactnative.veplayer.pictureInpicture."
        + "PictureInPictureManager\",\"method\":\"getInstance\"}");
    say("{\"type\":\"call\",\"ref\":\"" + pip + "\",\"method\":\"setupPlayer\",\"args\":[{\"ref\":\"" + engine + "\"},"
        + "{\"ref\":\"context\"},\"SurfaceView\",{\"ref\":\"" + surface + "\"}]}");
    say("{\"type\":\"call\",\"ref\":\"" + pip + "\",\"method\":\"startPictureInPicture\"}");
    // Android runs the service that was started, which opens the window.
    ServiceController<FloatingWindowService> window = Robolectric.buildService(FloatingWindowService.class,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    // Reads whether the service's current surface view is attached, that is, whether the overlay
    // window is showing.
    System.out.println("window open: " + window.get().getCurrentSurfaceView().isAttachedToWindow());
    say("{\"type\":\"call\",\"ref\":\"" + pip + "\",\"method\":\"isPictureInPictureActive\"}");
    say("{\"type\":\"call\",\"ref\":\"" + pip + "\",\"method\":\"stopPictureInPicture\"}");
    window.destroy(); // Android ends the stopped service, which removes the window
    System.out.println("window open: " + window.get().getCurrentSurfaceView().isAttachedToWindow());
    say("{\"type\":\"call\",\"ref\":\"" + pip + "\",\"method\":\"isPictureInPictureActive\"}");
  }
}
