/*
 * Drives VeplayerModule through JsHost the way React Native and JS would, with requests as JSON
 * strings of type new, get, call or static. Plain results come back as JSON values, and a new
 * object comes back as a ref. A ref put in args as {"ref":...} hands the kept object back to Java.
 * Other tests cover callApi's deferred reply, callback proxies that forward listened calls to JS
 * as VeplayerModule:onEvent, destroyIns dropping what the bridge keeps, and the listener count.
 */
package com.volcengine.reactnative.veplayer;

import static com.volcengine.reactnative.veplayer.JsHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.volcengine.VolcApiEngine.BeanFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class VeplayerModuleTest {
  private JsHost js;
  private VeplayerModule module;

  @Before
  public void setUp() {
    js = new JsHost();
    module = js.module;
  }

  @Test
  public void packageHandsReactNativeTheModuleAndTheViewManager() {
    // getName gives the names that React Native registers the module and the view under.
    assertEquals("VeplayerModule", module.getName());
    assertEquals("VeplayerView", js.viewManager().getName());
  }

  @Test
  public void newApiEngineBuildsTheBridgeOnceWithTheContext() throws Exception {
    // The first call builds the bridge and answers true, and a second call finds it built and
    // answers false.
    assertTrue(module.newApiEngine());
    assertFalse(module.newApiEngine());
    // The "context" ref names an object the bridge already holds, so TTVideoEngine gets a Context.
    // A failing request throws from callApiSync, so reaching the end is the check.
    js.ref("{\"type\":\"new\",\"class\":\"com.ss.ttvideoengine.TTVideoEngine\",\"args\":[{\"ref\":\"context\"}]}");
  }

  @Test
  public void callApiSyncRunsEachKindOfRequest() throws Exception {
    // The constructor gets three args, and the get below finds the second one, 3, in field x.
    String config = js.ref("{\"type\":\"new\",\"class\":\"com.volcengine.VolcApiEngine.pip.IFloatingWindowHelper$Config\","
        + "\"args\":[1.5,3,4]}");
    assertEquals(3, js.call("{\"type\":\"get\",\"ref\":\"" + config + "\",\"field\":\"x\"}"));
    String builder = js.ref("{\"type\":\"new\",\"class\":\"java.lang.StringBuilder\",\"args\":[\"abcdef\"]}");
    // A "call" answers the method's value directly: substring(2) of "abcdef" is "cdef".
    assertEquals("cdef", js.call("{\"type\":\"call\",\"ref\":\"" + builder + "\",\"method\":\"substring\",\"args\":[2]}"));
    // The ref argument hands valueOf the StringBuilder itself, so the result is its text.
    assertEquals("abcdef", js.call("{\"type\":\"static\",\"class\":\"java.lang.String\",\"method\":\"valueOf\","
        + "\"args\":[{\"ref\":\"" + builder + "\"}]}"));
    // A void method replies with a result of JSON null.
    assertEquals(JSONObject.NULL, js.call("{\"type\":\"call\",\"ref\":\"" + builder + "\",\"method\":\"setLength\",\"args\":[0]}"));
  }

  @Test
  public void badRequestsFailBackToJs() {
    // The four requests are an unknown class, no valueOf overload taking four args, a ref nothing
    // is kept under, and an unknown type.
    for (String bad : new String[]{
        "{\"type\":\"new\",\"class\":\"no.Such\"}",
        "{\"type\":\"static\",\"class\":\"java.lang.String\",\"method\":\"valueOf\",\"args\":[1,2,3,4]}",
        "{\"type\":\"call\",\"ref\":\"404\",\"method\":\"toString\"}",
        "{\"type\":\"drop\"}"}) {
      // callApiSync throws a RuntimeException for each one instead of returning a reply.
      assertThrows(bad, RuntimeException.class, () -> module.callApiSync(request(bad)));
    }
  }

  @Test
  public void callApiRepliesToTheCallbackFromTheMainThread() {
    List<Object> replies = new ArrayList<>();
    // The reply map is collected from the callback's first argument, and 255 gives "ff".
    module.callApi(request("{\"type\":\"static\",\"class\":\"java.lang.Integer\",\"method\":\"toHexString\","
        + "\"args\":[255]}"), args -> replies.add(args[0]));
    // callApi does not answer in place: its reply is queued on the main looper, which Robolectric
    // runs only when idled.
    assertTrue(replies.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[{\"result\":\"ff\"}]", replies.toString());
  }

  @Test
  public void callbackObjectsSendTheirListenedCallsToJs() throws Exception {
    String engine = js.ref("{\"type\":\"new\",\"class\":\"com.ss.ttvideoengine.TTVideoEngine\",\"args\":[{\"ref\":\"context\"}]}");
    String observer = js.ref("{\"type\":\"new\",\"class\":\"com.volcengine.reactnative.veplayer.events.PlayerMultiObserver\"}");
    js.call("{\"type\":\"call\",\"ref\":\"" + observer + "\",\"method\":\"setupPlayer\",\"args\":[{\"ref\":\"" + engine + "\"}]}");
    // In the callback object, cb1 is the id JS knows it by, and events lists the calls it
    // forwards.
    js.call("{\"type\":\"call\",\"ref\":\"" + observer + "\",\"method\":\"addObserverForCallback\",\"args\":[\"js\","
        + "{\"callback\":\"cb1\",\"events\":[\"onPlaybackStateChanged\"]}]}");

    // The stub engine reports state 1 to the observer. The event arrives without idling the
    // looper, because these calls run on the main test thread.
    js.call("{\"type\":\"call\",\"ref\":\"" + engine + "\",\"method\":\"play\"}");
    // onPrepared is not listed in events, so this call adds nothing to received.
    js.call("{\"type\":\"call\",\"ref\":\"" + observer + "\",\"method\":\"onPrepared\",\"args\":[{\"ref\":\"" + engine + "\"}]}");

    assertEquals(1, js.received.size());
    String event = js.received.get(0);
    assertTrue(event, event.startsWith("VeplayerModule:onEvent {"));
    assertTrue(event, event.contains("event=onPlaybackStateChanged"));
    // The engine travels as a ref and the state as the plain number 1.
    assertTrue(event, event.matches(".*data=\\{\"id\":\"cb1\",\"args\":\\[\\{\"ref\":\"\\d+\"},1]}.*"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void callbackProxiesAnswerTheCallsTheyDoNotSend() throws Exception {
    module.newApiEngine();
    // The proxy is built straight from BeanFactory. Listing onCompare does not cover compare, and
    // nothing reaches JS.
    Comparator<Object> proxy = (Comparator<Object>) BeanFactory.create(module.apiEngine.msgClient, Comparator.class,
        "cb1", new ArrayList<>(Collections.singletonList("onCompare")));
    // Calls that are not sent answer their return type's zero value: 0 here, and false for the
    // Predicate below.
    assertEquals(0, proxy.compare("a", "b"));
    // The proxy answers Object methods itself: toString gives the interface name, and equals and
    // hashCode agree well enough for a HashSet to find it again.
    assertEquals(Comparator.class.getName(), proxy.toString());
    assertTrue(proxy.equals(proxy));
    assertTrue(new HashSet<>(Collections.singleton(proxy)).remove(proxy));
    Predicate<Object> predicate = (Predicate<Object>) BeanFactory.create(module.apiEngine.msgClient, Predicate.class,
        "cb2", new ArrayList<>());
    assertFalse(predicate.test("a"));
    assertTrue(js.received.isEmpty());
  }

  @Test
  public void destroyInsDropsTheBridgeAndWhatItKeeps() throws Exception {
    String builder = js.ref("{\"type\":\"new\",\"class\":\"java.lang.StringBuilder\"}");
    // destroyIns drops the bridge together with the objects kept under refs, so the old ref no
    // longer resolves and the call throws.
    module.destroyIns();
    assertThrows(RuntimeException.class,
        () -> js.call("{\"type\":\"call\",\"ref\":\"" + builder + "\",\"method\":\"length\"}"));
    assertFalse(module.newApiEngine());
  }

  @Test
  public void listenerCountFollowsAddAndRemove() throws Exception {
    module.addListener("VeplayerModule:onEvent");
    module.addListener("VeplayerModule:onEvent");
    module.removeListeners(1);
    // listenerCount is private, so it is read by reflection: two adds and removeListeners(1) leave
    // 1.
    java.lang.reflect.Field count = VeplayerModule.class.getDeclaredField("listenerCount");
    count.setAccessible(true);
    assertEquals(1, count.get(module));
  }

  @Test
  public void testBuildsAnEngineWithoutContext() {
    // This test passes if the call does not throw, since nothing is asserted.
    module.test(new JavaOnlyMap());
  }
}
