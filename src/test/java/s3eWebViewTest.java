/*
 * Drives s3eWebView and checks the WebView shadows. The checks cover settings read at creation,
 * address mapping, placement on screen, script sent from another thread, handle properties, cache
 * clearing, release, the modal view and the page events it reports as LoaderAPI trace lines.
 * Settings are Java system properties read through LoaderAPI.s3eConfigGet. Each test has a new
 * s3eWebView whose first handle is 1, and handle 99 is never created, so it serves as an unknown
 * handle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class s3eWebViewTest {
    /**
     * Every setting a test may set; tearDown clears them all so a value does not carry into the
     * next test.
     */
    private static final String[] SETTINGS = { "AndroidWebViewZoomControlsEnable", "AndroidWebViewAPIEnable",
        "WebViewSQLDatabaseQuota", "AndroidWebViewKeyboardProtect" };
    private LoaderActivity activity;
    private s3eWebView web;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        web = new s3eWebView();
    }

    @After
    public void tearDown() {
        for (String name : SETTINGS)
            System.clearProperty(name);
    }

    // The host calls the private s3eWebViewCreate through JNI.
    private int create(boolean transparent) throws Exception {
        Method m = s3eWebView.class.getDeclaredMethod("s3eWebViewCreate", boolean.class);
        m.setAccessible(true);
        // invoke boxes the int handle, hence the Integer cast.
        return (Integer) m.invoke(web, transparent);
    }

    private WebView view(int handle) throws Exception {
        Method m = s3eWebView.class.getDeclaredMethod("findWebView", int.class);
        m.setAccessible(true);
        return (WebView) m.invoke(web, handle);
    }

    private static boolean traced(String line) {
        // True if any line logged under the LoaderAPI tag equals the text exactly.
        return ShadowLog.getLogsForTag("LoaderAPI").stream().anyMatch(item -> item.msg.equals(line));
    }

    @Test
    public void createReadsSettings() throws Exception {
        // Zoom controls are off for the next views, and the transparent flag picks the background.
        // API access stays at its default, so no chrome client is expected.
        System.setProperty("AndroidWebViewZoomControlsEnable", "0");
        WebView clear = view(create(true));
        WebView white = view(create(false));
        assertEquals(Color.TRANSPARENT, shadowOf(clear).getBackgroundColor());
        assertEquals(Color.WHITE, shadowOf(white).getBackgroundColor());
        assertFalse(clear.getSettings().getBuiltInZoomControls());
        assertNull(shadowOf(clear).getWebChromeClient());

        System.setProperty("AndroidWebViewAPIEnable", "1");
        System.setProperty("WebViewSQLDatabaseQuota", "4096");
        // With API access on, the view gets DOM storage and a chrome client that grants
        // geolocation.
        WebView api = view(create(false));
        assertTrue(api.getSettings().getDomStorageEnabled());
        WebChromeClient chrome = shadowOf(api).getWebChromeClient();
        boolean[] granted = new boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("http://a", (origin, allow, retain) -> granted[0] = allow);
        long[] quota = new long[1];
        // Asks for 10 bytes against a quota of 0; the expected answer is the configured 4096,
        // whatever was asked.
        chrome.onExceededDatabaseQuota("http://a", "db", 0, 10, 10, q -> quota[0] = q);
        assertTrue(granted[0]);
        assertEquals(4096, quota[0]);
    }

    @Test
    public void navigateMapsAddresses() throws Exception {
        int handle = create(false);
        web.s3eWebViewNavigate(handle, "rom://a/b.html");
        assertEquals("file:///android_asset/a/b.html", shadowOf(view(handle)).getLastLoadedUrl());
        web.s3eWebViewNavigate(handle, "ram://x.html");
        assertEquals("file:///data/data/" + activity.getPackageName() + "/files/x.html", shadowOf(view(handle)).getLastLoadedUrl());
        web.s3eWebViewNavigate(handle, "http://example.com/");
        assertEquals("http://example.com/", shadowOf(view(handle)).getLastLoadedUrl());
        // An unknown handle gives 1.
        assertEquals(1, web.s3eWebViewNavigate(99, "http://example.com/"));
    }

    @Test
    public void showResizeHide() throws Exception {
        int handle = create(false);
        // Resizing a view that was never shown fails with 1.
        assertEquals(1, web.s3eWebViewResize(handle, 1, 2, 3, 4));
        assertEquals(0, web.s3eWebViewShow(handle, 10, 20, 300, 200));
        // Shown views sit in a RelativeLayout, placed by margins with the given width and height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(handle).getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertTrue(web.s3eWebViewIsVisible(handle));

        assertEquals(0, web.s3eWebViewResize(handle, 5, 6, 70, 80));
        params = (RelativeLayout.LayoutParams) view(handle).getLayoutParams();
        assertEquals(5, params.leftMargin);
        assertEquals(6, params.topMargin);
        assertEquals(70, params.width);
        assertEquals(80, params.height);

        // A zero width and height fill the activity's content view with MATCH_PARENT; a later
        // resize still sets the size.
        assertEquals(0, web.s3eWebViewShow(handle, 0, 0, 0, 0));
        assertEquals(activity.findViewById(android.R.id.content), view(handle).getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view(handle).getLayoutParams().width);
        assertEquals(0, web.s3eWebViewResize(handle, 5, 6, 70, 80));
        assertEquals(70, view(handle).getLayoutParams().width);

        assertEquals(0, web.s3eWebViewHide(handle));
        assertFalse(web.s3eWebViewIsVisible(handle));
        // Hiding takes the view out of its parent.
        assertNull(view(handle).getParent());
    }

    @Test
    public void sendJavaScript() throws Exception {
        int handle = create(false);
        assertEquals(0, web.s3eWebViewSendJavaScript(handle, "go()"));
        // Script is sent as a javascript: URL through loadUrl.
        assertEquals("javascript:go()", shadowOf(view(handle)).getLastLoadedUrl());
        assertEquals(1, web.s3eWebViewSendJavaScript(99, "go()"));

        System.setProperty("AndroidWebViewKeyboardProtect", "1");
        int protectedHandle = create(false);
        // Script still goes through with keyboard protection on.
        assertEquals(0, web.s3eWebViewSendJavaScript(protectedHandle, "stop()"));
        assertEquals("javascript:stop()", shadowOf(view(protectedHandle)).getLastLoadedUrl());

        // The host's loader thread sends it: the view is used on the UI thread only.
        Thread loader = new Thread(() -> web.s3eWebViewSendJavaScript(handle, "later()"));
        loader.start();
        // Waits until the loader thread has posted work to the main looper or ended. Until the
        // looper runs, the view still shows the earlier script.
        while (loader.isAlive() && shadowOf(Looper.getMainLooper()).isIdle())
            Thread.yield();
        assertEquals("javascript:go()", shadowOf(view(handle)).getLastLoadedUrl());
        // Runs main-looper work until the loader's call returns.
        while (loader.isAlive())
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:later()", shadowOf(view(handle)).getLastLoadedUrl());
    }

    @Test
    public void handleProperties() throws Exception {
        System.setProperty("AndroidWebViewZoomControlsEnable", "0");
        int handle = create(false);
        assertEquals(0, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING));
        web.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING, 1);
        assertEquals(1, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING));
        // Scrolling is not supported as a property: get and set both give -1.
        assertEquals(-1, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_SCROLLING));
        assertEquals(-1, web.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_SCROLLING, 1));
        // Unlike the other calls, property calls give -1, not 1, for an unknown handle.
        assertEquals(-1, web.s3eWebViewGetHandleProperty(99, s3eWebView.S3E_WEBVIEW_ZOOMING));
        assertEquals(-1, web.s3eWebViewSetHandleProperty(99, s3eWebView.S3E_WEBVIEW_ZOOMING, 1));
    }

    @Test
    public void clearCache() throws Exception {
        int handle = create(false);
        assertEquals(0, web.s3eWebViewClearCache(handle));
        assertTrue(shadowOf(view(handle)).wasClearCacheCalled());
        assertEquals(1, web.s3eWebViewClearCache(99));
    }

    @Test
    public void release() throws Exception {
        int handle = create(false);
        WebView webView = view(handle);
        web.s3eWebViewShow(handle, 0, 0, 0, 0);
        assertEquals(0, web.s3eWebViewRelease(handle));
        // After release the view is no longer on screen and its handle is gone, so a second
        // release gives 1.
        assertFalse(webView.isShown());
        assertEquals(1, web.s3eWebViewRelease(handle));
    }

    @Test
    public void modalClosesOnBackKey() throws Exception {
        AtomicInteger result = new AtomicInteger(-1);
        // s3eWebViewCreateModal blocks until the modal view is closed, so it runs on a loader
        // thread.
        Thread loader = new Thread(() -> result.set(web.s3eWebViewCreateModal("rom://index.html")));
        loader.start();
        // The modal takes handle 1; idling lets its UI work run until it is visible.
        while (!web.s3eWebViewIsVisible(1))
            shadowOf(Looper.getMainLooper()).idle();
        // While the first modal is open, a second modal call returns 2 on this thread without
        // waiting.
        assertEquals(2, web.s3eWebViewCreateModal("rom://other.html"));

        // LoaderActivity.onKeyDown offers the back key first to the key listener on top of
        // LoaderAPI's stack; the modal is expected to close on it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loader.join(5000);
        // A modal closed by the back key returns 0.
        assertEquals(0, result.get());
        assertFalse(web.s3eWebViewIsVisible(1));
    }

    @Test
    public void pageEventsReachTheHost() throws Exception {
        int handle = create(false);
        WebView webView = view(handle);
        // Page-start and page-finish callbacks run on the next load, and the host sees them as a
        // Loaded trace with handle and URL.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        web.s3eWebViewNavigate(handle, "rom://index.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(traced("s3eWebViewLoaded 1 file:///android_asset/index.html"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A load error is reported with the failing URL.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://nowhere/");
        assertTrue(traced("s3eWebViewFailed 1 http://nowhere/"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=x", market.getDataString());
        // checkActivities(true) makes the start of an activity that nothing resolves throw; the
        // market address must still be reported as handled.
        shadowOf(activity.getApplication()).checkActivities(true); // no store app
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "app://done"));
        assertTrue(traced("s3eWebViewLoading 1 app://done"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/"));

        ((s3eWebView.WMJavaScriptInterface) shadowOf(webView).getJavascriptInterface("s3e")).exec("msg");
        // The page's "s3e" script interface passes exec messages on as Exec trace lines.
        assertTrue(traced("s3eWebViewExec 1 msg"));
    }
}
