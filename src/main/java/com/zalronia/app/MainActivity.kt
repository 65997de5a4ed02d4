/*
 * Shows one WebView as the whole screen. It prepares the domain manager and sends an OPENED
 * receipt when started from a notification carrying a delivery id. On Android 13 and later it asks
 * for notification permission, and it loads the web URL only after a config refresh has run.
 */
package com.zalronia.app

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

import com.zalronia.app.Service.FCMServiceEvent
import com.zalronia.app.core.config.LegacyDomainManager

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        LegacyDomainManager.init(this)
        // Opened from a notification
        intent.getStringExtra("delivery_message_id")?.let { FCMServiceEvent.reportStatus(this, it, "OPENED") }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        Thread {
            LegacyDomainManager.refreshBlocking()
            // WebView calls must come from the UI thread, so the load is posted back from the
            // refresh thread.
            runOnUiThread { webView.loadUrl(LegacyDomainManager.webUrl()) }
        }.start()
    }
}
