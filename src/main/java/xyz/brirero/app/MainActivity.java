/*
 * Runs a Capacitor activity whose web content comes from a remote origin rather than bundled
 * files. On creation it builds one script from Capacitor's global, bridge, plugin and Cordova JS,
 * plus a snippet that hides the splash screen, and registers it to run at document start only on
 * pages from APP_ORIGIN. It then sets the WebView background. The pause, stop and destroy
 * callbacks each write cookies to storage.
 */
package xyz.brirero.app;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSExport;
import com.getcapacitor.PluginHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends BridgeActivity {

  /**
   * Serves as both the injected window.WEBVIEW_SERVER_URL value and the only allowed origin rule,
   * so changing it moves both together.
   */
  private static final String APP_ORIGIN = "https://app.webapp.example";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must run first: both helpers below read bridge and its WebView and return without effect
    // when either is null.
    super.onCreate(savedInstanceState);

    // Inject Capacitor's runtime into every page load from the app origin.
    injectRemoteRuntime();
    paintWebViewPaper();
  }

  private void injectRemoteRuntime() {
    try {
      if (bridge == null || bridge.getWebView() == null) return;
      // On WebViews without document-start scripts the method returns without injecting and
      // without logging.
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;

      StringBuilder script = new StringBuilder();

      // 1. Global JS from config
      script.append(JSExport.getGlobalJS(this, true, false)).append("\n\n");
      script.append("window.WEBVIEW_SERVER_URL = '").append(APP_ORIGIN).append("';\n\n");
      // Emits a literal true or false, so the page can test it directly without parsing.
      script.append("window.__CT_ANDROID_PUSH_ENABLED__ = ")
        .append(hasFirebaseMessagingConfig() ? "true" : "false")
        .append(";\n\n");

      // 2. Bridge JS
      script.append(JSExport.getBridgeJS(this)).append("\n\n");

      // 3. Plugin JS for the plugins registered on the bridge
      List<PluginHandle> pluginHandles = new ArrayList<>();
      // Ids not registered on the bridge come back null and are skipped, so listing an absent
      // plugin does no harm.
      String[] pluginIds = {
        "App",
        "SplashScreen",
        "StatusBar",
        "Keyboard",
        "Haptics",
        "LocalNotifications",
        "PushNotifications",
        "Share",
        "Filesystem",
        "CapacitorCookies",
        "CapacitorHttp",
        "WebView",
        "SystemBars"
      };
      for (String id : pluginIds) {
        PluginHandle h = bridge.getPlugin(id);
        if (h != null) pluginHandles.add(h);
      }
      script.append(JSExport.getPluginJS(pluginHandles)).append("\n\n");

      // 4. Cordova JS shims
      script.append(JSExport.getCordovaJS(this)).append("\n\n");
      script.append(JSExport.getCordovaPluginsFileJS(this)).append("\n\n");
      script.append(JSExport.getCordovaPluginJS(this)).append("\n\n");

      // 5. Hide the native splash once the webapp signals it is ready,
      //    or after 12 seconds at the latest.
      script.append(
          "(function(){"
          + "var done=false;"
          + "function hide(){if(done)return;done=true;"
          + "try{var p=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.SplashScreen;"
          + "if(p&&p.hide)p.hide({fadeOutDuration:280});}catch(e){}}"
          + "window.addEventListener('brirero:app-ready',hide,{once:true});"
          + "setTimeout(hide,12000);"
          + "})();"
      );

      // The script runs only in frames whose origin matches this rule, so navigating elsewhere
      // leaves the page without the bridge.
      HashSet<String> allowedOriginRules = new HashSet<>(
        Collections.singletonList(APP_ORIGIN)
      );
      WebViewCompat.addDocumentStartJavaScript(
        bridge.getWebView(),
        script.toString(),
        allowedOriginRules
      );
    } catch (Throwable t) {
      // Catching Throwable means any failure, errors included, leaves the page without the runtime
      // but keeps the activity alive.
      Log.e("BrireRo", "Failed to inject Capacitor runtime for remote origin", t);
    }
  }

  private boolean hasFirebaseMessagingConfig() {
    try {
      // getIdentifier returns 0 when the resource is absent, so a build without google_app_id
      // yields false without calling getString.
      int id = getResources().getIdentifier("google_app_id", "string", getPackageName());
      return id != 0 && !getString(id).trim().isEmpty();
    } catch (Throwable ignored) {
      return false;
    }
  }

  private void paintWebViewPaper() {
    try {
      if (bridge == null || bridge.getWebView() == null) return;
      bridge.getWebView().setBackgroundColor(Color.parseColor("#FAF8F3"));
    } catch (Throwable t) {
      Log.e("BrireRo", "Failed to set WebView background", t);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    flushCookies();
  }

  @Override
  public void onStop() {
    super.onStop();
    flushCookies();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    flushCookies();
  }

  /**
   * Called from three lifecycle points so cookies reach storage at whichever one comes first.
   */
  private void flushCookies() {
    try {
      CookieManager.getInstance().flush();
    } catch (Throwable ignored) {
      // Best effort; failures are ignored.
    }
  }
}
