/*
 * Robolectric tests for the SchoolSession plugin, driven only through the bridge. Open adds a
 * second WebView behind the planner's view and loads the school URL once that view has a size.
 * Page events reach the listener registered for schoolPage. Navigation and dialogs that leave the
 * host are blocked and reported, evaluate returns the page script's JSON to its own session, and
 * close or activity destruction tears the view down. Each test gets a fresh activity and event
 * list, and helpers fake page-load callbacks, the renderer's sizing and WebResourceRequest.
 */
package app.timethread.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJsPromptResult;

@RunWith(RobolectricTestRunner.class)
public class SchoolSessionPluginTest {
  private static final String URL = "https://jwxt.jhun.edu.cn/jwglxt/";
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  /**
   * The planner WebView's parent is where open inserts the school view, so tests count and index
   * its children.
   */
  private final ViewGroup parent = (ViewGroup) activity.getBridge().getWebView().getParent();
  /**
   * Registered before any test opens a session; the listener call stays pending, and every
   * schoolPage event appends its JSON here, so the list reads as the event log.
   */
  private final List<String> events = call("addListener", "eventName", "schoolPage");

  private List<String> call(String method, String... args) {
    return MainActivityTest.call(activity, "SchoolSession", method, args);
  }

  private WebView open(String sessionId) {
    assertEquals(List.of("{}"), call("open", "url", URL, "sessionId", sessionId));
    // Index 0, because the school view goes beneath the planner's view, which stays the last
    // child.
    WebView view = (WebView) parent.getChildAt(0);
    // Fires the client's callbacks for a successful page load, as the view itself would.
    shadowOf(view).performSuccessfulPageLoadClientCallbacks();
    return view;
  }

  /** Plays the renderer giving the view its size. */
  private static void size(WebView view) {
    // super_setFrame sets a 320x480 frame directly, as layout would. Idling the main looper then
    // runs whatever the plugin posted in response.
    view.new PrivateAccess().super_setFrame(0, 0, 320, 480);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String event(String sessionId, String type, String url) {
    return new JSObject().put("sessionId", sessionId).put("type", type).put("url", url).toString();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // The proxy answers getUrl with the parsed url and every other method with mainFrame, which is
    // what isForMainFrame needs.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] { WebResourceRequest.class },
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  @Test
  public void openLoadsTheSchoolPageBehindThePlannerOnceSized() {
    WebView view = open("s1");
    assertSame(activity.getBridge().getWebView(), parent.getChildAt(parent.getChildCount() - 1));
    // Before this point, nothing has been loaded; the URL is loaded only once the view has a size.
    size(view);
    assertEquals(URL, shadowOf(view).getLastLoadedUrl());
    assertEquals(List.of(event("s1", "loadstart", URL), event("s1", "loadstop", URL)), events);
  }

  @Test
  public void openRejectsEveryOtherConnection() {
    // Plain http, another host, a non-default port and embedded user info; after these, the
    // correct URL with a blank session id.
    for (String url : new String[] { "http://jwxt.jhun.edu.cn/", "https://jhun.edu.cn/",
        "https://jwxt.jhun.edu.cn:8443/", "https://user@jwxt.jhun.edu.cn/" }) {
      assertEquals(url, List.of("Invalid school connection"), call("open", "url", url, "sessionId", "s1"));
    }
    assertEquals(List.of("Invalid school connection"), call("open", "url", URL, "sessionId", ""));
    // Only the planner's view remains, so none of the rejected opens added a child.
    assertEquals(1, parent.getChildCount());
  }

  @Test
  public void secondOpenReplacesTheFirstView() {
    WebView first = open("s1");
    // Idling without a size still loads nothing, so the load waits for the frame rather than for a
    // queued task.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(first).getLastLoadedUrl());
    WebView second = open("s2");
    assertTrue(shadowOf(first).wasDestroyCalled());
    assertNull(first.getParent());
    // A late callback from the destroyed first view adds no event; only s2's events appear below.
    shadowOf(first).getWebViewClient().onPageFinished(first, URL);
    size(second);
    assertEquals(List.of(event("s2", "loadstart", URL), event("s2", "loadstop", URL)), events);
  }

  @Test
  public void pageGuardBlocksAndReportsWhatLeavesTheHost() {
    WebView view = open("s1");
    WebViewClient client = shadowOf(view).getWebViewClient();
    WebChromeClient chrome = shadowOf(view).getWebChromeClient();
    // A same-host main-frame navigation and an about:srcdoc subframe proceed (false). An off-host
    // subframe and an off-host main-frame jump are both blocked (true), but only the main-frame
    // one is reported, as external.
    assertFalse(client.shouldOverrideUrlLoading(view, request(URL + "next", true)));
    assertFalse(client.shouldOverrideUrlLoading(view, request("about:srcdoc", false)));
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://ads.example/", false)));
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", true)));
    // A page start off the host is reported as external too.
    client.onPageStarted(view, "https://sso.example/login", null);
    JsPromptResult confirm = ShadowJsPromptResult.newInstance();
    JsPromptResult prompt = ShadowJsPromptResult.newInstance();
    // Confirm and prompt dialogs are consumed (true) and cancelled, and each is reported as a
    // challenge carrying the page's URL.
    assertTrue(chrome.onJsConfirm(view, URL, "Sure?", confirm));
    assertTrue(chrome.onJsPrompt(view, URL, "Code?", "", prompt));
    // A subframe error is ignored; only the main-frame error becomes loaderror.
    client.onReceivedError(view, request(URL + "frame", false), null);
    client.onReceivedError(view, request(URL, true), null);
    assertTrue(shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
    assertEquals(List.of(event("s1", "external", "https://example.com/"),
      event("s1", "external", "https://sso.example/login"), event("s1", "challenge", URL),
      event("s1", "challenge", URL), event("s1", "loaderror", URL)), events);
  }

  @Test
  public void evaluateAnswersOnlyItsSessionWithTheScriptsJson() {
    WebView view = open("s1");
    size(view);
    // This list stays empty until the view's evaluation callback fires.
    List<String> answer = call("evaluate", "sessionId", "s1", "code", "document.title");
    assertEquals("document.title", shadowOf(view).getLastEvaluatedJavascript());
    // The raw JSON string that evaluateJavascript hands back is parsed and resolved under value.
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"rows\":[1]}");
    assertEquals(List.of("{\"value\":{\"rows\":[1]}}"), answer);
    List<String> broken = call("evaluate", "sessionId", "s1", "code", "x");
    // Output that does not parse rejects the call instead of resolving it.
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("{");
    assertEquals(List.of("Invalid school script result"), broken);
    // The session id must match the open session, and a call without code is rejected.
    assertEquals(List.of("School session is unavailable"), call("evaluate", "sessionId", "s2", "code", "1"));
    assertEquals(List.of("Missing script"), call("evaluate", "sessionId", "s1"));
    List<String> pending = call("evaluate", "sessionId", "s1", "code", "1");
    // Closing rejects the pending evaluation, and the later callback adds nothing, since the list
    // holds exactly one entry.
    call("close", "sessionId", "s1");
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertEquals(List.of("School session closed"), pending);
  }

  @Test
  public void closeDestroysOnlyTheMatchingSession() {
    WebView view = open("s1");
    // A close with a stale id still resolves, but it leaves the open view alone.
    assertEquals(List.of("{}"), call("close", "sessionId", "stale"));
    assertFalse(shadowOf(view).wasDestroyCalled());
    assertEquals(List.of("{}"), call("close", "sessionId", "s1"));
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertNull(view.getParent());
    // Callbacks from a closed view no longer emit events.
    shadowOf(view).getWebViewClient().onPageStarted(view, URL, null);
    assertEquals(List.of(), events);
  }

  @Test
  public void destroyingTheActivityDestroysTheSchoolView() {
    WebView view = open("s1");
    // Driving the lifecycle to destroy reaches the plugin's teardown through
    // BridgeActivity.onDestroy and Bridge.destroy.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(view).wasDestroyCalled());
  }
}
