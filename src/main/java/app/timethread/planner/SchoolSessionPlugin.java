/*
 * Runs a second WebView for one school site beneath the planner's own WebView, and lets the
 * planner's web code drive it through a session id. open checks the URL and id, replaces any
 * earlier view, inserts the new one under the bridge WebView, and loads the page once the view has
 * a size. evaluate runs script in that page and returns the parsed result. close and activity
 * teardown destroy the view. schoolView, sessionId and the pending evaluations are shared state
 * changed on the UI thread, and page events reach the planner as schoolPage events tagged with the
 * current session id.
 */
package app.timethread.planner;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONTokener;

@CapacitorPlugin(name = "SchoolSession")
public class SchoolSessionPlugin extends Plugin {
  private WebView schoolView;
  private String sessionId;
  private final ArrayList<PluginCall> evaluations = new ArrayList<>();

  /**
   * Passes only https URLs on the single school host, on the default port or 443, with no user
   * info. Null, about:, javascript: and other hosts all fail, and so does the same host on port
   * 8443.
   */
  private boolean allowed(String value) {
    if (value == null) return false;
    Uri uri = Uri.parse(value);
    return "https".equals(uri.getScheme())
      && "jwxt.jhun.edu.cn".equals(uri.getHost())
      && (uri.getPort() == -1 || uri.getPort() == 443)
      && uri.getUserInfo() == null;
  }

  /**
   * Events from a view that has been replaced or destroyed are dropped, since an old WebView's
   * callbacks can still fire after schoolView has moved on.
   */
  private void emit(WebView sender, String type, String value) {
    if (sender == schoolView && sessionId != null) {
      JSObject data = new JSObject()
        .put("sessionId", sessionId)
        .put("type", type)
        .put("url", value);
      notifyListeners("schoolPage", data);
    }
  }

  /**
   * The fields are cleared before the old view is touched, so callbacks fired during teardown find
   * no session and emit nothing. With no view open, it only resets the fields and returns early.
   */
  private void destroySchool() {
    WebView old = schoolView;
    schoolView = null;
    sessionId = null;
    // Pending evaluate calls are rejected here because their script callbacks may never run once
    // the view is destroyed.
    for (PluginCall call : evaluations) call.reject("School session closed");
    evaluations.clear();
    if (old == null) return;
    old.stopLoading();
    // The view is detached from its parent before destroy, because a destroyed WebView must not
    // stay in the view hierarchy.
    if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
    old.removeAllViews();
    old.destroy();
  }

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url");
    String nextSessionId = call.getString("sessionId");
    // Validation happens before any state changes, so a bad request leaves an existing session
    // open.
    if (!allowed(url) || nextSessionId == null || nextSessionId.isEmpty()) {
      call.reject("Invalid school connection");
      return;
    }
    getActivity().runOnUiThread(() -> {
      // The previous session is closed even if this open then fails on a missing parent, so a
      // failed open leaves no session at all.
      destroySchool();
      ViewGroup parent = (ViewGroup) getBridge().getWebView().getParent();
      if (parent == null) {
        call.reject("Planner is unavailable");
        return;
      }
      WebView view = new WebView(getActivity());
      schoolView = view;
      sessionId = nextSessionId;
      // This is a static, process-wide switch, so it also turns off debugging for the bridge
      // WebView.
      WebView.setWebContentsDebuggingEnabled(false);
      WebSettings settings = view.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setSupportMultipleWindows(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      view.setFocusable(false);
      view.setFocusableInTouchMode(false);
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      view.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
          return true;
        }

        @Override
        public boolean onJsAlert(WebView sender, String url, String message, JsResult result) {
          result.confirm();
          return true;
        }

        @Override
        public boolean onJsConfirm(WebView sender, String url, String message, JsResult result) {
          // Confirm and prompt dialogs are answered as cancelled and reported as a challenge with
          // the page URL; alerts are simply dismissed.
          result.cancel();
          emit(sender, "challenge", url);
          return true;
        }

        @Override
        public boolean onJsPrompt(WebView sender, String url, String message, String value, JsPromptResult result) {
          result.cancel();
          emit(sender, "challenge", url);
          return true;
        }
      });
      view.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView sender, WebResourceRequest request) {
          String next = request.getUrl().toString();
          // Returning false lets the load go ahead. Allowed URLs load in any frame, while blank,
          // srcdoc and javascript targets load only in subframes. Other main-frame targets are
          // blocked and reported as external, and other subframe targets are dropped silently.
          if (allowed(next)) return false;
          if (!request.isForMainFrame() && (
            "about:blank".equals(next) ||
            "about:srcdoc".equals(next) ||
            "javascript".equals(request.getUrl().getScheme())
          )) return false;
          if (request.isForMainFrame()) emit(sender, "external", next);
          return true;
        }

        @Override
        public void onPageStarted(WebView sender, String url, Bitmap icon) {
          // As a second check, any page off the allowed host that reaches page start is stopped
          // and reported as external instead of loadstart.
          if (!allowed(url)) {
            sender.stopLoading();
            emit(sender, "external", url);
            return;
          }
          emit(sender, "loadstart", url);
        }

        @Override
        public void onPageFinished(WebView sender, String url) {
          if (allowed(url)) emit(sender, "loadstop", url);
        }

        @Override
        public void onReceivedError(WebView sender, WebResourceRequest request, WebResourceError error) {
          if (request.isForMainFrame()) emit(sender, "loaderror", request.getUrl().toString());
        }

        @Override
        public void onReceivedHttpError(WebView sender, WebResourceRequest request, WebResourceResponse response) {
          if (request.isForMainFrame()) emit(sender, "loaderror", request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView sender, SslErrorHandler handler, SslError error) {
          // Certificate errors are never bypassed; the load is cancelled and the current URL,
          // which may be null, is reported as a load error.
          handler.cancel();
          emit(sender, "loaderror", sender.getUrl());
        }
      });
      // Index 0 places the school view under the planner's WebView in the same parent, and
      // bringToFront keeps the planner on top.
      parent.addView(view, 0, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      ));
      getBridge().getWebView().bringToFront();
      // loaded is a one-element array so the lambda can change it. The URL is loaded only on the
      // first run after the view has a nonzero size and is still current. For example, if the post
      // runs while the width is 0, it returns, and the later layout change does the load.
      boolean[] loaded = new boolean[] { false };
      Runnable load = () -> {
        if (schoolView != view || loaded[0] || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        loaded[0] = true;
        view.loadUrl(url);
      };
      view.addOnLayoutChangeListener((sender, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> load.run());
      view.post(load);
      // The call resolves before the page loads; load progress arrives only as schoolPage events.
      call.resolve();
    });
  }

  @PluginMethod
  public void evaluate(PluginCall call) {
    String requestedSessionId = call.getString("sessionId");
    String code = call.getString("code");
    if (code == null) {
      call.reject("Missing script");
      return;
    }
    getActivity().runOnUiThread(() -> {
      WebView view = schoolView;
      // A null or stale session id fails this check, as does a view currently showing a page off
      // the allowed host.
      if (view == null || sessionId == null || !sessionId.equals(requestedSessionId) || !allowed(view.getUrl())) {
        call.reject("School session is unavailable");
        return;
      }
      // The call is tracked so that destroySchool can reject it if the view is torn down first.
      evaluations.add(call);
      view.evaluateJavascript(code, raw -> {
        // If remove returns false, destroySchool has already rejected this call, so it must not be
        // settled a second time.
        if (!evaluations.remove(call)) return;
        if (schoolView != view || !requestedSessionId.equals(sessionId)) {
          call.reject("School session changed");
          return;
        }
        try {
          // The script result arrives as JSON text.
          Object value = new JSONTokener(raw).nextValue();
          call.resolve(new JSObject().put("value", value));
        } catch (Exception error) {
          call.reject("Invalid school script result");
        }
      });
    });
  }

  @PluginMethod
  public void close(PluginCall call) {
    String requestedSessionId = call.getString("sessionId");
    getActivity().runOnUiThread(() -> {
      // A missing or stale session id leaves the current session open, and the call still
      // resolves.
      if (requestedSessionId != null && requestedSessionId.equals(sessionId)) destroySchool();
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Destroys the school view together with the activity, which also rejects any pending
    // evaluations.
    getActivity().runOnUiThread(() -> destroySchool());
  }
}
