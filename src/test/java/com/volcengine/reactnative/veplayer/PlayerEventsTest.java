/*
 * Checks how player callbacks reach JS once the bridge exists. setUp builds the bridge with
 * newApiEngine and keeps its MessageSender, which makes callback proxies through BeanFactory and
 * looks up refs found in sent events. Each event lands in JsHost.received as
 * "VeplayerModule:onEvent" followed by a map printed as key=value pairs, whose data holds the
 * callback id and its arguments. The last test drives a PlayerMultiObserver without the bridge, to
 * show that state changes from another thread wait for the main looper.
 */
package com.volcengine.reactnative.veplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.ttvideoengine.SubInfoCallBack;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.VideoEngineCallback;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.strategy.EngineStrategyListener;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.reactnative.veplayer.events.PlayerMultiObserver;
import com.volcengine.reactnative.veplayer.events.SubInfoSimpleCallBackImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PlayerEventsTest {
  private JsHost js;
  private MessageSender msgClient;

  @Before
  public void setUp() {
    js = new JsHost();
    js.module.newApiEngine();
    // This is the sender that the module's requests use, so refs handed out by js.ref can be
    // looked up here with getObject.
    msgClient = js.module.apiEngine.msgClient;
  }

  @Test
  public void aVideoInfoCallbackForJsSendsFetchedVideoInfo() throws Exception {
    String observer = js.ref("{\"type\":\"new\",\"class\":\"com.volcengine.reactnative.veplayer.events.PlayerMultiObserver\"}");
    // The JSON object in the second argument stands for a JS callback with id cb2. It has no
    // events list, yet onFetchedVideoInfo is still sent.
    js.call("{\"type\":\"call\",\"ref\":\"" + observer + "\",\"method\":\"addObserverForVideoInfo\","
        + "\"args\":[\"js\",{\"callback\":\"cb2\"}]}");
    // The call returns false at once and sends exactly one event, whose VideoModel argument is
    // printed as an empty object, not as a ref.
    assertFalse(((PlayerMultiObserver) msgClient.getObject(observer)).onFetchedVideoInfo(new VideoModel()));
    assertEquals(1, js.received.size());
    assertTrue(js.received.get(0), js.received.get(0).contains("event=onFetchedVideoInfo"));
    assertTrue(js.received.get(0), js.received.get(0).contains("data={\"id\":\"cb2\",\"args\":[{}]}"));

    // For the subtitle callback type, BeanFactory gives an instance of SubInfoSimpleCallBackImpl.
    Object subtitles = BeanFactory.create(msgClient, SubInfoCallBack.class, "cb3", new ArrayList<>());
    assertTrue(subtitles instanceof SubInfoSimpleCallBackImpl);
  }

  @Test
  public void aPreRenderEngineIsConfiguredAndSentToJsWithItsSource() throws Exception {
    EngineStrategyListener listener =
        (EngineStrategyListener) BeanFactory.create(msgClient, EngineStrategyListener.class, "cb4", new ArrayList<>());
    StrategySource source = new StrategySource() {};
    // The proxy returns an engine itself and sends onPreRenderEngineCreated, with refs to that
    // engine and to the source as its args.
    TTVideoEngine engine = listener.createPreRenderEngine(source);

    // The two groups capture the digits of the engine ref and then the source ref.
    Matcher event = Pattern.compile("VeplayerModule:onEvent \\{.*\"id\":\"cb4\",\"args\":\\[\\{\"ref\":\"(\\d+)\"},"
        + "\\{\"ref\":\"(\\d+)\"}]}.*").matcher(js.received.get(0));
    assertTrue(js.received.get(0), event.matches() && js.received.get(0).contains("event=onPreRenderEngineCreated"));
    // Both refs resolve to the very same objects, so the bridge keeps them for later requests.
    assertSame(engine, msgClient.getObject(event.group(1)));
    assertSame(source, msgClient.getObject(event.group(2)));
  }

  @Test
  public void aMultiObserverPassesStateChangesToItsObserversOnTheMainThread() throws Exception {
    TTVideoEngine engine = new TTVideoEngine(js.context);
    PlayerMultiObserver observer = new PlayerMultiObserver();
    // setupPlayer hooks the observer to the engine, and the stub engine reports play as state 1.
    observer.setupPlayer(engine);
    VideoEngineCallback kept = mock(VideoEngineCallback.class);
    VideoEngineCallback removed = mock(VideoEngineCallback.class);
    observer.addObserverForCallback("kept", kept);
    observer.addObserverForCallback("removed", removed);
    // Observers are keyed by the name given when they were added, so "removed" must then see no
    // calls at all.
    observer.removeObserver("removed");

    Thread player = new Thread(engine::play);
    player.start();
    player.join();
    // After join, play has already run on the other thread, yet kept has not been told, because
    // the observer hands the change on through the main looper.
    verify(kept, never()).onPlaybackStateChanged(any(), anyInt());
    // Robolectric runs queued main-looper work only when idled, and that delivers
    // onPlaybackStateChanged(engine, 1).
    shadowOf(Looper.getMainLooper()).idle();
    verify(kept).onPlaybackStateChanged(engine, 1);
    verifyNoInteractions(removed);
  }
}
