// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a title-bar screen
// that shows the extra "title" and loads the extra "url" in a WebView (JavaScript on; back goes
// back in the page history first).
package cn.kt.baselib.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

open class WebViewActivity : TitleActivity() {
    companion object {
        const val URL = "url"
        const val TITLE = "title"
    }

    lateinit var webView: WebView
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this)
        webView = WebView(this)
        frame.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(frame)
        title = intent.getStringExtra(TITLE) ?: ""
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, t: String?) {
                // the caller's title wins; a page title only fills a blank one
                if (intent.getStringExtra(TITLE).isNullOrEmpty() && !t.isNullOrEmpty()) title = t
            }
        }
        val url = intent.getStringExtra(URL)
        if (!url.isNullOrEmpty()) webView.loadUrl(url)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }
}
