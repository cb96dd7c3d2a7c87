/*
 * Drives the main portal WebView and copies its state into Compose state holders shared with the
 * screen. Each link tap goes through YetuNavigationPolicy, whose decision lets the load proceed,
 * hands the URI to another app, loads a fallback route or drops the request. PDF links go to
 * handleFileDownload before the policy is asked. onPageStarted and doUpdateVisitedHistory check
 * the URL again with isForbiddenRoot, because redirects and in-page history changes do not reach
 * shouldOverrideUrlLoading. lastValidInternalUrl is the reload target that other components read.
 */
package com.zenretor.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.zenretor.app.navigation.YetuNavigationPolicy
import com.zenretor.app.notifications.YetuNotificationManager

class WebPortalNavigationClient(
    private val ctx: Context,
    private val currentLoadedUrl: MutableState<String>,
    private val lastValidInternalUrl: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val onRequestNotificationPermission: () -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean {
        // With no URL, returning false lets the WebView load as usual.
        val reqUrl = req?.url?.toString() ?: return false
        
        // Handle direct PDF downloads natively
        if (reqUrl.endsWith(".pdf", ignoreCase = true) || reqUrl.contains(".pdf?")) {
            handleFileDownload(ctx, reqUrl, v?.settings?.userAgentString, null, "application/pdf")
            return true
        }

        // The WebView may have no URL yet, so this falls back to the last URL recorded from page
        // events.
        val currentSourceUrl = v?.url ?: currentLoadedUrl.value
        val decision = YetuNavigationPolicy.evaluateNavigation(
            reqUrl,
            currentSourceUrl,
            YetuNotificationManager.hasSessionCookie()
        )
        
        // Returning true cancels the WebView's own load. Only Allow returns false, and it records
        // the URL as the reload target first.
        when (decision) {
            is YetuNavigationPolicy.NavigationDecision.Allow -> {
                lastValidInternalUrl.value = decision.url
                return false
            }
            is YetuNavigationPolicy.NavigationDecision.OpenExternal -> {
                openExternalUriSafely(ctx, decision.uriString)
                return true
            }
            is YetuNavigationPolicy.NavigationDecision.RedirectToSafeRoute -> {
                // The fallback is stored before loadUrl, so a later reconnect reloads the fallback
                // and not the refused URL.
                lastValidInternalUrl.value = decision.safeUrl
                v?.loadUrl(decision.safeUrl)
                return true
            }
            is YetuNavigationPolicy.NavigationDecision.Block -> {
                return true
            }
        }
    }

    override fun onPageStarted(v: WebView?, url: String?, fav: Bitmap?) {
        val finalUrl = url ?: ""
        if (finalUrl.isNotEmpty() && YetuNavigationPolicy.isForbiddenRoot(finalUrl)) {
            v?.stopLoading()
            val safeUrl = YetuNavigationPolicy.getSafeFallbackUrl(YetuNotificationManager.hasSessionCookie())
            // The load is skipped when the screen already shows an equivalent route, so a
            // forbidden root cannot loop back here. isLoading is left unchanged in this branch.
            if (!YetuNavigationPolicy.areEquivalentInternalRoutes(currentLoadedUrl.value, safeUrl)) {
                lastValidInternalUrl.value = safeUrl
                v?.loadUrl(safeUrl)
            }
        } else {
            isLoading.value = true
            hasError.value = false
            if (finalUrl.isNotEmpty()) {
                currentLoadedUrl.value = finalUrl
                lastValidInternalUrl.value = finalUrl
            }
        }
    }

    override fun doUpdateVisitedHistory(v: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(v, url, isReload)
        val finalUrl = url ?: ""
        if (finalUrl.isNotEmpty() && YetuNavigationPolicy.isForbiddenRoot(finalUrl)) {
            v?.stopLoading()
            val safeUrl = YetuNavigationPolicy.getSafeFallbackUrl(YetuNotificationManager.hasSessionCookie())
            v?.loadUrl(safeUrl)
        } else {
            if (finalUrl.isNotEmpty()) {
                currentLoadedUrl.value = finalUrl
            }
            // Enhancements are injected here as well as in onPageFinished, so route changes that
            // never finish a full page load still get them.
            injectNativeAppEnhancements(v)
        }
    }

    override fun onPageFinished(v: WebView?, url: String?) {
        isLoading.value = false
        val finalUrl = url ?: ""
        if (finalUrl.isNotEmpty()) {
            currentLoadedUrl.value = finalUrl
        }
        
        injectNativeAppEnhancements(v)
        
        // A failed flush is ignored, and cookies are written on a later flush.
        try {
            CookieManager.getInstance().flush()
        } catch (_: Throwable) {}

        // This runs after every finished page, so the permission callback and token sync repeat on
        // each navigation while a session exists.
        if (YetuNotificationManager.hasSessionCookie() && !YetuNavigationPolicy.isAuthRoute(finalUrl)) {
            onRequestNotificationPermission()
            YetuNotificationManager.fetchAndSyncFcmToken(ctx)
        }
    }

    override fun onReceivedError(v: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
        if (req?.isForMainFrame == true) {
            // A missing error maps to 0, which matches none of these codes, so nothing changes.
            // Other codes and subresource failures never show the error state.
            when (err?.errorCode ?: 0) {
                ERROR_HOST_LOOKUP,
                ERROR_CONNECT,
                ERROR_TIMEOUT,
                ERROR_IO,
                ERROR_UNKNOWN -> {
                    hasError.value = true
                    isLoading.value = false
                }
            }
        }
    }
}
