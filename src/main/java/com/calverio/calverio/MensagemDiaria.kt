/*
 * Uses a WebView created in code as the whole content view, with no layout file, and points it at
 * the bundled daily message page.
 */
package com.calverio.calverio

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the daily message page from www/Alimento/ in its own screen.
 */
class MensagemDiaria : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl("file:///android_asset/www/Alimento/index.html")
    }
}
