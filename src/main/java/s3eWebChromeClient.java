import android.webkit.WebChromeClient;

// The chrome client of the web views that s3eWebView creates with API access.
class s3eWebChromeClient extends WebChromeClient {
}
