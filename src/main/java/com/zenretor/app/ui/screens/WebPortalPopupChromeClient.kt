/*
 * When the page asks to close its window, this dismisses the popup dialog and writes cookies to
 * storage, ignoring failures in either step.
 */
package com.zenretor.app.ui.screens

import android.app.Dialog
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebPortalPopupChromeClient(private val popupDialog: Dialog) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        try { popupDialog.dismiss() } catch (_: Throwable) {}
        try { CookieManager.getInstance().flush() } catch (_: Throwable) {}
    }
}
