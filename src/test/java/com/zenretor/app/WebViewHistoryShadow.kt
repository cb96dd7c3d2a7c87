/*
 * Lets the back-handling tests answer WebView's history checks from entries they push.
 */
package com.zenretor.app

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView answers canGoBackOrForward with false; this one checks its history. */
@Implements(WebView::class)
class WebViewHistoryShadow : ShadowWebView() {
    @Implementation
    protected fun canGoBackOrForward(steps: Int): Boolean {
        val history = copyBackForwardList()
        // Example: with three entries and current index 2, steps -1 gives 1, inside 0..2, so the
        // answer is true; from index 0 it gives -1, so false.
        return history.currentIndex + steps in 0 until history.size
    }
}
