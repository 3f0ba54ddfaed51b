/*
 * Manages WebViews by integer handle for native code: native calls create, show, hide, resize,
 * navigate, query and release views, and view events flow back through native callbacks. Handles
 * start at 1 and map to views in m_Handles. A released handle maps to null, so findWebView treats
 * it as invalid, and findHandle does the reverse lookup for callbacks. View work is posted to the
 * OS thread with runOnOSThread. A modal view blocks s3eWebViewCreateModal in a yield loop until
 * the back key, handled in onKey, clears m_ModalHandle and releases the view.
 */
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class s3eWebView implements View.OnKeyListener, View.OnTouchListener {
    static final int S3E_WEBVIEW_WIDTH                = 1;
    static final int S3E_WEBVIEW_HEIGHT               = 2;
    static final int S3E_WEBVIEW_LEFT                 = 3;
    static final int S3E_WEBVIEW_TOP                  = 4;
    static final int S3E_WEBVIEW_SCROLLING            = 11;
    static final int S3E_WEBVIEW_ZOOMING              = 12;
    /**
     * Iterating a synchronized map's key set still needs an explicit lock on the map, so
     * findHandle and the other accesses hold m_Handles while they read or write.
     */
    private   Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
    /**
     * Next handle to hand out; it only increases, so a released handle is never reused.
     */
    private   int                   m_LastHandle = 1;
    /**
     * -1 means no modal view is open. It is volatile so that the yield loop in
     * s3eWebViewCreateModal sees the change made in onKey.
     */
    private   volatile int          m_ModalHandle = -1;
    /**
     * Created on the first sized show and added once as a full-screen overlay; views given a size
     * are placed inside it by margins.
     */
    private   RelativeLayout        m_Container;
    
    // Temporarily clears the InputMethodManager singleton while JavaScript
    // is sent to a view, when AndroidWebViewKeyboardProtect is set.
    private   InputHack             m_InputHack;
    
    private class InputHack {
        /**
         * Off unless the AndroidWebViewKeyboardProtect config value is nonzero; while off, both
         * methods return at once.
         */
        boolean                     m_Enabled = LoaderAPI.s3eConfigGet("AndroidWebViewKeyboardProtect", 0) != 0;        
        private Field               m_Field = null;
        private InputMethodManager  m_InputMethodManager = null;
                
        public void DisableInputHandler() {
            if (!m_Enabled)
                return;
            m_Field = null;
            m_InputMethodManager = null;
            
            try {
                // Reads and nulls the private static mInstance field, keeping the old value so
                // EnableInputHandler can put it back. Any failure is only traced, and the saved
                // fields may then stay null.
                m_Field = InputMethodManager.class.getDeclaredField("mInstance");
                if (m_Field != null)
                    m_Field.setAccessible(true);
                
                m_InputMethodManager = (InputMethodManager)(m_Field.get(null));
                m_Field.set(null, null);
            } catch (Exception e) {
                LoaderAPI.trace("Could not disable InputMethodManager: " + e.getMessage());
            }      
        }
        
        public void EnableInputHandler() {
            if (!m_Enabled)
                return;
            
            // Restores only what DisableInputHandler saved; if either part is missing, the field
            // is left as it is.
            if (m_Field != null && m_InputMethodManager != null) {
                try {
                    m_Field.set(null, m_InputMethodManager);
                } catch (Exception e) {
                    LoaderAPI.trace("Could not restore InputMethodManager: " + e.getMessage());
                }
            } else {
                LoaderAPI.trace("m_Field or m_InputMethodManager was null");
            }
        }
    };

    private String m_UAString;
    
    private class AccessWebClient extends WebViewClient {
        public void onPageFinished(WebView view, String url)
        {
            LoaderAPI.trace("onPageFinished: " + url);
            // Callbacks for views not found in m_Handles, such as released ones, are dropped.
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewLoaded(handle, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean canceled = false;
            LoaderAPI.trace("onPageLoad: " + url);
            // Returning true stops the WebView from loading the URL itself.
            if (url.startsWith("market://"))
            {
                LoaderAPI.trace("Android market request: " + url);
                Context context = view.getContext();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LoaderAPI.trace("No activity for market request: " + url);
                }
                canceled = true; // market request has been handed off to the system, if it has a store app
            }
            else
            {
                int handle = findHandle(view);
                if (handle != -1)
                {
                    boolean s3eHandled = s3eWebViewLoading(handle, url);
                    boolean callbackCanceled = url.startsWith("app://");
                    canceled = s3eHandled || callbackCanceled;
                }
            }
            
            return canceled;
        }

        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            LoaderAPI.trace("onReceivedError: " + failingUrl);
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewFailed(handle, failingUrl);
        }
    };

    private void s3eWebViewCreate_real(final int handle, final boolean transparent)
    {
        LoaderAPI.trace("CreateWebView");
        WebView webView = new WebView(LoaderAPI.getActivity());
        
        // Below API 17, enablePlatformNotifications is called through reflection, so a missing
        // method is only traced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try {
                java.lang.reflect.Method m = WebView.class.getMethod("enablePlatformNotifications");
                m.invoke(webView);
            } catch(Exception e) {
                LoaderAPI.trace("Exception calling enablePlatformNotifications via reflection: "+e.toString());
            }
        }
        
        // Zoom controls default to on; the extra web APIs below default to off.
        boolean zoomControls = LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable", 1) != 0;
        webView.getSettings().setBuiltInZoomControls(zoomControls);        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new AccessWebClient());

        boolean apiAccess = LoaderAPI.s3eConfigGet("AndroidWebViewAPIEnable", 0) != 0;
        if (apiAccess)
        {
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);

            Context context = LoaderAPI.getActivity().getApplicationContext();
            String databasePath = context.getDir("database", Context.MODE_PRIVATE).getPath();
            webView.getSettings().setDatabasePath(databasePath);

            // The default quota is 2*1024*1024 = 2097152 bytes.
            final int dbQuota = LoaderAPI.s3eConfigGet("WebViewSQLDatabaseQuota", 2*1024*1024);

            webView.setWebChromeClient(new s3eWebChromeClient() {
                public void onGeolocationPermissionsShowPrompt(String origin,
                            GeolocationPermissions.Callback callback) {
                        // Every origin is granted geolocation, and the grant is not retained.
                        callback.invoke(origin, true, false);
                    }
                
                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                    // The quota is raised to the configured value, whatever size the page asked
                    // for.
                    quotaUpdater.updateQuota(dbQuota);
                }
            });
        }
        
        if (transparent)
            webView.setBackgroundColor(Color.TRANSPARENT);
        else
            webView.setBackgroundColor(Color.WHITE);

        // Touches are routed through onTouch so the view takes focus.
        webView.setOnTouchListener(this);
        synchronized (m_Handles) {
            m_Handles.put(handle, webView);
        }
        
        // Pages call window.s3e.exec(message), which forwards to s3eWebViewExec with this view's
        // handle. A fresh InputHack is made for each view; it replaces the shared one and rereads
        // its config value.
        WMJavaScriptInterface jsi = new WMJavaScriptInterface(handle);
        m_InputHack = new InputHack();
        webView.addJavascriptInterface(jsi, "s3e");
    }
    
    private native void s3eWebViewFailed(int handle, String url);
    
    // Called from the UI thread:
    private native boolean s3eWebViewLoading(int handle, String url);
    
    // Called from the UI thread:
    private native boolean s3eWebViewLoaded(int handle, String url);
    
    // Called from the JS thread:
    private native void s3eWebViewExec(int handle, String parameters);
    
    private int s3eWebViewCreate(final boolean transparent)
    {
        // The handle is taken on the calling thread, but the view is only stored under it when the
        // runnable runs.
        final int handle = m_LastHandle++;
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                s3eWebViewCreate_real(handle, transparent);
            }
        });

        LoaderAPI.trace("WebView creation complete");
        return handle;
    }

    public int s3eWebViewResize_real(int handle, int x, int y, int w, int h)
    {
        WebView webView = findWebView(handle);
        // Returns 1 for an unknown or hidden view and 0 otherwise. The layout params must be
        // margin params, such as those s3eWebViewShow_real sets for a sized view.
        if (webView == null || !webView.isShown())
            return 1;

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        param.leftMargin = x;
        param.topMargin = y;
        param.width = w;
        param.height = h;

        webView.setLayoutParams(param);
        return 0;
    }

    public int s3eWebViewResize(final int handle, final int x, final int y, final int w, final int h)
    {
        // The runnable writes its result into a one-element array because an anonymous class can
        // only capture final locals; the value is read back once runOnOSThread returns.
        final int [] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                returnValue[0] = s3eWebViewResize_real(handle, x, y, w, h);
            }});
        return returnValue[0];
    }

    public int s3eWebViewShow_real(int handle, int x, int y, int w, int h)
    {
        WebView webView = findWebView(handle);
        if (webView == null)
            return 1;

        // A view already on screen is detached first so it can be added again with the new
        // geometry.
        if (webView.isShown())
            s3eWebViewHide(handle);
        
        // If both w and h are nonzero, the view is placed inside m_Container at x,y with size w by
        // h; (10, 20, 300, 200) gives a 300x200 view with its top-left at 10,20. If either is
        // zero, x and y are ignored and the view fills the activity content, as the modal view
        // does.
        if (w != 0 && h != 0) {
            if (m_Container == null) {
                m_Container = new RelativeLayout(LoaderAPI.getActivity());
                LoaderAPI.getActivity().addContentView(m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            m_Container.addView(webView, params);
        } else {
            LoaderAPI.getActivity().addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        
        return 0;
    }

    public int s3eWebViewShow(final int handle, final int x, final int y, final int w, final int h)
    {
        final int [] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                returnValue[0] = s3eWebViewShow_real(handle, x, y, w, h);
            }});
        return returnValue[0];
    }

    public int s3eWebViewHide(final int handle)
    {
        final WebView webView = findWebView(handle);
        if (webView == null)
            return 1;

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                LoaderAPI.trace("removing WebView");
                
                // The parent is m_Container or the activity content, depending on how the view was
                // shown.
                ViewGroup webViewParent = (ViewGroup)webView.getParent();
                if (webViewParent != null)
                    webViewParent.removeView(webView);
            }});
        
        // Returns 0 once the removal is posted, whether or not the view was visible.
        return 0;
    }

    public int s3eWebViewSendJavaScript(int handle, final String message)
    {
        LoaderAPI.trace("s3eWebViewSendJavaScript: " + message);
        final WebView webView = findWebView(handle);
        if (webView == null)
            return 1;
        
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                // With the hack enabled, the InputMethodManager singleton is absent during loadUrl
                // and is put back afterwards.
                m_InputHack.DisableInputHandler();
                webView.loadUrl("javascript:" + message);
                m_InputHack.EnableInputHandler();
            }});

        return 0;
    }

    public int s3eWebViewGetHandleProperty(int handle, int property)
    {
    	WebView webView = findWebView(handle);
        // Returns -1 for an unknown handle or for any property without a case, including
        // S3E_WEBVIEW_SCROLLING; ZOOMING gives 1 or 0.
        int ret = -1;
        if (webView == null)
            return ret;
        switch (property)
        {
            case S3E_WEBVIEW_LEFT:
                ret = webView.getLeft();
                break;
            case S3E_WEBVIEW_TOP:
                ret = webView.getTop();
                break;
            case S3E_WEBVIEW_WIDTH:
                ret = webView.getWidth();
                break;
            case S3E_WEBVIEW_HEIGHT:
                ret = webView.getHeight();
                break;
            case S3E_WEBVIEW_ZOOMING:
                ret = webView.getSettings().getBuiltInZoomControls() ? 1 : 0;
                break;
        }
        return ret;
    }

    public int s3eWebViewSetHandleProperty(int handle, int property, int value)
    {
        WebView webView = findWebView(handle);
        int ret = -1;
        if (webView == null)
            return ret;
        switch (property)
        {
            // Only zooming can be set. Success returns S3E_WEBVIEW_ZOOMING itself (12) rather than
            // 0, and other properties return -1.
            case S3E_WEBVIEW_ZOOMING:
            	if(value==0){
            		webView.getSettings().setBuiltInZoomControls(false);
            	} else {
            		webView.getSettings().setBuiltInZoomControls(true);
            	}
                ret = S3E_WEBVIEW_ZOOMING;
                break;
        }
        return ret;
    }

    public int s3eWebViewClearCache(final int handle)
    {
        final int [] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                WebView webView = findWebView(handle);
                if (webView == null)
                {
                    returnValue[0] = 1;                    
                }
                else
                {
                    // true also removes the disk-cached files.
                    webView.clearCache(true);
                    returnValue[0] = 0;
                }
            }});
        
        return returnValue[0];
    }
    
    public int s3eWebViewRelease(int handle)
    {
        final WebView webView = findWebView(handle);
        if (webView == null)
            return 1;

        // The view is taken off the screen before destroy is posted.
        s3eWebViewHide(handle);
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                webView.destroy();
            }});
        // Replace with null, as entries can't be removed while the collection is iterated over
        synchronized (m_Handles) {
            m_Handles.put(handle, null);
        }
        return 0;
    }

    public int s3eWebViewCreateModal(String uri)
    {
        // Returns 2 when a modal view is already open, and 1 when the view cannot be found after
        // the show call.
        if (m_ModalHandle != -1)
            return 2;

        m_ModalHandle = s3eWebViewCreate(false);
        s3eWebViewNavigate(m_ModalHandle, uri);
        // Zero width and height make the modal view fill the screen.
        s3eWebViewShow(m_ModalHandle, 0, 0, 0, 0);

        if (findWebView(m_ModalHandle) == null)
            return 1;

        // This object's onKey receives keys while the modal view is open, and the loop yields
        // until onKey resets m_ModalHandle.
        LoaderAPI.pushKeyListener(this);
        while (m_ModalHandle != -1)
            LoaderAPI.s3eDeviceYield(20);
        
        LoaderAPI.popKeyListener();
        return 0;
    }
    
    public int s3eWebViewNavigate(int handle, String uri)
    {
        WebView webView = findWebView(handle);
        if (webView == null)
            return 1;
        
        if (uri.startsWith("rom://"))
            uri = "file:///android_asset/" + uri.substring(6);
        else  if (uri.startsWith("ram://"))
            uri = "file:///data/data/" + LoaderAPI.getActivity().getPackageName() + "/files/" + uri.substring(6);
        
        LoaderAPI.trace("Navigating to: " + uri);
        if (m_UAString != null)
        {
            LoaderAPI.trace("UserAgent:"+m_UAString);
            webView.getSettings().setUserAgentString(m_UAString);
        }
        
        // The URL is rewritten on the calling thread and loaded on the OS thread. Returns 0 once
        // the load is posted, or 1 for an unknown handle.
        final String target = uri;
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                webView.loadUrl(target);
                LoaderAPI.trace("Navigated to: " + target);
            }});
        return 0;
    }

    public boolean s3eWebViewIsVisible(int handle)
    {
        WebView webView = findWebView(handle);
        if (webView == null)
            return false;

        // isShown is true only when the view and all its ancestors are visible and the view is in
        // a window's hierarchy.
        return webView.isShown();
    }

    @Override
    public boolean onKey(View view, int key, KeyEvent event) {
        boolean consumed = false;
        
        // The back key closes the modal web view.
        if (key == KeyEvent.KEYCODE_BACK && m_ModalHandle != -1)
        {
            LoaderAPI.trace("Quitting modal WebView");
            int handle = m_ModalHandle;
            // The handle is cleared before release so the waiting loop in s3eWebViewCreateModal
            // ends. Other keys, and the back key with no modal open, are not consumed.
            m_ModalHandle = -1;
            s3eWebViewRelease(handle);
            consumed = true;
        }
        return consumed;
    }
    
    public class WMJavaScriptInterface
    {
        private int   m_Handle;
        public WMJavaScriptInterface(int handle)
        {
            m_Handle = handle;
        }
            
        /**
         * This annotation is what exposes exec to page scripts on API 17 and later.
         */
        @JavascriptInterface
        public void exec(String message)
        {
            s3eWebViewExec(m_Handle, message);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        switch(motion.getAction()){
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:{
            // Down and up events give the view focus if it lacks it; returning false lets the
            // WebView still handle the touch.
            if(!view.hasFocus())
                view.requestFocus();                
        }
            break;
        default:
            break;
        }
        return false;
    }
    
    private WebView findWebView(int handle){
        WebView webView = null;
        synchronized (m_Handles) {
            // Released handles map to null and so are reported as invalid here as well.
            webView = m_Handles.get(handle);
            if(webView == null)
            {
                LoaderAPI.trace("Invalid handle: " + handle);
            }
        }        
        return webView;
    }
    

    private int findHandle(WebView view)
    {
        int handle = -1;
        synchronized (m_Handles) {
            // Linear scan comparing views by identity; returns -1 when the view is not registered.
            for (Integer viewHandle: m_Handles.keySet()) {
                if(m_Handles.get(viewHandle) == view)
                {
                    handle = viewHandle;
                    break;
                }
            }
        }
        
        return handle;
    }
};
