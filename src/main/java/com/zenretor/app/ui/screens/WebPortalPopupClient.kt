/*
 * Decides where links opened inside the popup WebView should load. Schemes other than http, https,
 * about and javascript go to another app. Internal-host URLs containing one of three fixed
 * substrings close the popup and load in the main WebView that was passed in. Every other URL
 * stays in the popup.
 */
package com.zenretor.app.ui.screens

import android.app.Dialog
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zenretor.app.config.AppConfig

class WebPortalPopupClient(
    private val ctx: Context,
    private val popupDialog: Dialog,
    private val webView: WebView?
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean {
        val reqUrl = req?.url?.toString() ?: return false
        val reqHost = req.url?.host?.lowercase() ?: ""
        val scheme = req.url?.scheme?.lowercase() ?: ""

        // A "tel:" link, for example, is handed off here, and the popup never loads it.
        if (scheme != "http" && scheme != "https" && scheme != "about" && scheme != "javascript") {
            openExternalUriSafely(ctx, reqUrl)
            return true
        }

        if (AppConfig.isInternalHost(reqHost)) {
            if (reqUrl.contains("fatura.php") || reqUrl.contains("voucher.php") || reqUrl.contains("bilhete")) {
                try { popupDialog.dismiss() } catch (_: Throwable) {}
                // The dialog is dismissed first. If the main WebView is null, the URL is dropped.
                webView?.loadUrl(reqUrl)
                return true
            }
        }
        return false
    }

    override fun onPageFinished(v: WebView?, url: String?) {
        super.onPageFinished(v, url)
        // Each finished popup page flushes its cookies to storage, so they are kept after the
        // dialog closes.
        try { CookieManager.getInstance().flush() } catch (_: Throwable) {}
    }
}
