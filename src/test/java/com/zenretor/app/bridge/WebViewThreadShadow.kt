/*
 * Makes WebView.getUrl fail off the main looper, so tests catch bridge code that reads the page
 * URL from a background thread.
 */
package com.zenretor.app.bridge

import android.os.Looper
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Android's WebView throws when getUrl runs off the UI thread; Robolectric's doesn't check. */
@Implements(WebView::class)
class WebViewThreadShadow : ShadowWebView() {
    @Implementation
    override fun getUrl(): String? {
        // The check compares loopers, so any worker thread fails it.
        check(Looper.myLooper() == Looper.getMainLooper()) { "A WebView method was called off the UI thread" }
        return super.getUrl()
    }
}
