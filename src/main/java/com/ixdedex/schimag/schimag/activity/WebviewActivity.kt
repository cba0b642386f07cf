/*
 * Sets the web layout, a back arrow that acts like the back key, the title from the extras and the
 * page load.
 */
package com.ixdedex.schimag.schimag.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixdedex.schimag.schimag.R

// Shows extra "title" in the title bar and loads extra "url".
class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.tv_textview)?.text = intent.getStringExtra("title")
        val webView = findViewById<WebView>(R.id.webview)
        // A plain WebViewClient keeps link clicks inside this view instead of passing them to
        // another app.
        webView?.webViewClient = WebViewClient()
        // Without a url extra the view stays blank.
        intent.getStringExtra("url")?.let { webView?.loadUrl(it) }
    }
}
