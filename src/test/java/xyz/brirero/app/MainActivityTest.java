/*
 * These Robolectric tests launch MainActivity and check three things: the URL and background it
 * shows, the runtime script it injects at document start, and its cookie flushing across lifecycle
 * steps. A shadowed ServiceWorkerController and a WebView package set before each test let the
 * activity start without a real WebView provider. The static mocks of WebViewCompat,
 * WebViewFeature and CookieManager open inside try-with-resources, so each one closes before the
 * next test runs.
 */
package xyz.brirero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

  /** Robolectric has no WebView provider behind ServiceWorkerController. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void installWebView() {
    // The activity needs a current WebView package to exist before it is built, so this runs
    // before every test.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Test
  public void launchShowsTheAppOriginOnPaper() {
    // Robolectric's WebView lacks document-start scripts: nothing is injected, the app still starts.
    try (MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class)) {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // The static mock records calls instead of running them, so never() shows that injection was
      // not even attempted.
      compat.verify(() -> WebViewCompat.addDocumentStartJavaScript(any(), any(), any()), never());
      WebView webView = activity.getBridge().getWebView();
      assertEquals("https://app.webapp.example", webView.getUrl());
      // The paper colour is checked on the shadow, because the shadow records the value passed to
      // setBackgroundColor.
      assertEquals(Color.parseColor("#FAF8F3"), shadowOf(webView).getBackgroundColor());
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void injectsTheRuntimeIntoAppOriginPages() {
    try (MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
        MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class)) {
      // Support is forced on, so both the bridge and MainActivity take the injection path, while
      // the mocked WebViewCompat only records their calls.
      feature
          .when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
          .thenReturn(true);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      ArgumentCaptor<String> scripts = ArgumentCaptor.forClass(String.class);
      ArgumentCaptor<Set<String>> rules = ArgumentCaptor.forClass(Set.class);
      // Capacitor's bridge adds a document-start script of its own before MainActivity's.
      compat.verify(
          () -> WebViewCompat.addDocumentStartJavaScript(
              eq(activity.getBridge().getWebView()), scripts.capture(), rules.capture()),
          times(2));
      // Index 1 is the second recorded call, which is MainActivity's script.
      String script = scripts.getAllValues().get(1);
      // The allowed-origin rules must hold only the app origin, so the script never runs on other
      // origins.
      assertEquals(Set.of("https://app.webapp.example"), rules.getAllValues().get(1));
      assertTrue(script.contains("window.Capacitor = { DEBUG: false, isLoggingEnabled: true"));
      assertTrue(script.contains("window.WEBVIEW_SERVER_URL = 'https://app.webapp.example';"));
      assertTrue(script.contains("window.__CT_ANDROID_PUSH_ENABLED__ = false;"));
      assertTrue(script.contains("var nativeBridge = (function (exports) {"));
      // The id is the assertion message, so a failure names the plugin whose empty entry is
      // missing.
      for (String id : new String[] {"CapacitorCookies", "CapacitorHttp", "WebView", "SystemBars"}) {
        assertTrue(id, script.contains("p['" + id + "'] = {}"));
      }
      assertFalse(script.contains("p['SplashScreen']"));
      // The tail wires the hide step to run once on the 'brirero:app-ready' event, with a 12000 ms
      // timeout as a fallback.
      assertTrue(script.endsWith(
          "window.addEventListener('brirero:app-ready',hide,{once:true});setTimeout(hide,12000);})();"));
    }
  }

  @Test
  public void flushesCookiesOnPauseStopAndDestroy() {
    // setup() runs create, start and resume before CookieManager is mocked, so no flushes from
    // launch are counted.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    CookieManager cookies = mock(CookieManager.class);
    try (MockedStatic<CookieManager> manager = mockStatic(CookieManager.class)) {
      manager.when(CookieManager::getInstance).thenReturn(cookies);
      // The verify counts are cumulative on one mock, and 1, 2, 3 means each step flushes exactly
      // once.
      controller.pause();
      verify(cookies, times(1)).flush();
      controller.stop();
      verify(cookies, times(2)).flush();
      controller.destroy();
      verify(cookies, times(3)).flush();
    }
  }
}
