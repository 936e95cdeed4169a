/*
 * Opens the intent's httpUri in a full-screen, JavaScript-enabled WebView, with the keys extra
 * added as a query parameter. A link that starts with any prefix from the newtab extra opens
 * outside the app through ACTION_VIEW. Every other link loads in place.
 */
package com.midazo.juruscasino

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefixes are joined by "##". Empty pieces are dropped, so an empty extra gives no
        // prefixes and every link stays inside.
        val newtab = intent.getStringExtra("newtab").toString().split("##").filter { it.isNotEmpty() }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (newtab.none { url.startsWith(it) }) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }
        setContentView(web)
        val uri = Uri.parse(intent.getStringExtra("httpUri")).buildUpon()
        web.loadUrl(uri.appendQueryParameter("keys", intent.getStringExtra("keys")).build().toString())
    }
}
