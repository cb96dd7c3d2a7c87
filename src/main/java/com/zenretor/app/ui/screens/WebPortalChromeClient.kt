/*
 * Connects the portal WebView's browser-level events to Compose state and popup dialogs. Progress
 * writes go to MutableState that the screen observes. File requests go to a launcher the caller
 * supplies. Each popup is built in onCreateWindow and handed back to the opener through the window
 * transport.
 */
package com.zenretor.app.ui.screens

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Message
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Chrome client of the main portal view: page progress for the bar, the file chooser that an
 * <input type=file> opens, and the new windows that setSupportMultipleWindows sends here, each
 * shown in a dialog with its own WebView.
 */
class WebPortalChromeClient(
    private val progressOverall: MutableFloatState,
    private val isLoading: MutableState<Boolean>,
    private val onOpenFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams?) -> Boolean,
    private val context: Context
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The floor of 10 keeps the bar partly visible: 0 and 5 both give 0.10f, 55 gives 0.55f,
        // and 100 gives 1f.
        progressOverall.floatValue = newProgress.coerceIn(10, 100) / 100f
        // Loading ends only at exactly 100, the same point where the bar is full.
        isLoading.value = newProgress < 100
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // With no callback there is nowhere to deliver files, so false tells the WebView no
        // chooser was shown. When the launcher returns true, it must later call onReceiveValue on
        // the callback.
        filePathCallback ?: return false
        return onOpenFileChooser(filePathCallback, fileChooserParams)
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Without a WebViewTransport in the message, the window request is refused by returning
        // false.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val popupDialog = Dialog(context)
        val popupWebView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A null parent view passes null here, which leaves the WebView's default user agent
            // in place.
            settings.userAgentString = view?.settings?.userAgentString
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = WebPortalPopupClient(context, popupDialog, view)
            webChromeClient = WebPortalPopupChromeClient(popupDialog)
        }
        popupDialog.setContentView(popupWebView)
        // Destroying the WebView on dismiss frees it however the dialog is closed.
        popupDialog.setOnDismissListener { popupWebView.destroy() }
        popupDialog.show()
        // The transport must hold the new WebView before sendToTarget passes it back to the
        // opener; returning true confirms the window was created.
        transport.webView = popupWebView
        resultMsg.sendToTarget()
        return true
    }
}
